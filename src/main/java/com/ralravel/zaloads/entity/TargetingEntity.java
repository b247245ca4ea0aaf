/*
 * Turns a targeting JSON object into display strings, one per targeting dimension, plus a phone
 * list, and carries the result across a Parcel. fromJson walks the dimensions in a fixed order and
 * joins each one's values into text. It looks up platform and gender ids through ConfigManager,
 * and takes the all label and the address format from app string resources. The location part
 * shares one StringBuilder between cities and addresses, while each later dimension starts a fresh
 * one. fromJson never sets regionText or ageGroupText; they only travel through the Parcel.
 */
package com.ralravel.zaloads.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.app.AppController;
import com.ralravel.zaloads.cache3.ConfigManager;
import com.ralravel.zaloads.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TargetingEntity implements Parcelable {
    public static final String TAG = TargetingEntity.class.getSimpleName();

    //region MEMBER
    public String locationText = "";
    public String ageRangeText = "";
    public String osText = "";
    public String manufacturerText = "";
    public String networkText = "";
    public String deviceText = "";
    public String providerText = "";
    public String audienceText = "";
    public String genderText = "";
    public String regionText = "";
    public String ageGroupText = "";
    public String tagListText = "";

    /**
     * Replaced by the result of MediaFile.fromJsonArray when PhoneList is present.
     */
    public ArrayList<MediaFile> phoneList = new ArrayList<>(); // phone list
    //endregion

    //region >>>>>>>>>>>>>>> FACTORY <<<<<<<<<<<<<<<<<<<
    public static TargetingEntity fromJson(JSONObject json) {
        // Returns null only for a null object; a dimension whose key is missing or empty keeps its
        // empty default.
        TargetingEntity obj = null;
        try {
            if (json != null) {
                obj = new TargetingEntity();

                StringBuilder b = new StringBuilder();

                // location
                JSONObject j = json.optJSONObject("Location");
                // locationText stays empty when Location is absent; when Location is present but
                // yields no text, it becomes the all label.
                if (j != null) {
                    // cities
                    JSONArray j1 = j.optJSONArray("Cities");
                    if (j1 != null && j1.length() != 0) {
                        ArrayList<ProvinceEntity> cities = ProvinceEntity.fromJsonArray(j1);
                        if (cities != null && cities.size() != 0) {
                            for (int i = 0; i < cities.size(); i++) {
                                if (b.length() != 0) {
                                    b.append("\n");
                                }

                                ProvinceEntity m = cities.get(i);

                                if (m != null) {
                                    // Cities are separated by newlines and each one is prefixed
                                    // with " - ", so cities A and B give " - A\n - B".
                                    b.append(" - " + m.provinceName);
                                }
                            }
                        }

                        String listCities = b.toString();
                        // Only non-blank text is stored, so a Cities array that yields no names
                        // leaves locationText unset at this point.
                        if (listCities != null && listCities.trim().length() != 0) {
                            obj.locationText = listCities;
                        }
                    }

                    // addresses
                    j1 = j.optJSONArray("Addresses");
                    if (j1 != null && j1.length() != 0) {
                        ArrayList<AddressEntity> addresses = AddressEntity.listFromJson(j1);
                        if (addresses != null && addresses.size() != 0) {
                            for (int i = 0; i < addresses.size(); i++) {
                                // b still holds the cities, so addresses are appended after them
                                // with a comma and a newline; city A and address X give " - A,\n"
                                // followed by X's formatted text.
                                if (b.length() != 0) {
                                    b.append(",\n");
                                }

                                AddressEntity m = addresses.get(i);
                                if (m != null) {
                                    // The radius is cast to int before it is turned into text, and
                                    // the format string receives the name first and the radius
                                    // second.
                                    b.append(String.format(AppController.getInstance().getString(R.string.zad__location_format), m.name, String.valueOf((int) m.radius)));
                                }
                            }
                        }

                        String listAddress = b.toString();
                        if (listAddress != null && listAddress.trim().length() != 0) {
                            // This replaces the cities-only text with the combined text, since b
                            // holds both.
                            obj.locationText = b.toString();
                        }
                    }

                    // Reached with an empty builder only when neither cities nor addresses added
                    // any text.
                    if (b.length() == 0) {
                        obj.locationText = AppController.getInstance().getString(R.string.zad__tv_all);
                    }

                }

                //AGES
                JSONArray j2 = json.optJSONArray("AgeRanges");
                if (j2 != null && j2.length() != 0) {
                    // A fresh builder keeps location text out of the age list, and each later
                    // dimension starts its own builder the same way.
                    b = new StringBuilder();
                    JSONObject v; // value
                    for (int i = 0; i < j2.length(); i++) {
                        if (b.length() != 0) {
                            b.append(", ");
                        }

                        v = j2.optJSONObject(i);
                        String min = v.optString("From");
                        String max = v.optString("To");

                        // A range of exactly 13 to 65 appends the all label and stops reading
                        // further ranges, but ranges before it stay, so [18-24, 13-65] gives "18 -
                        // 24, " followed by the label.
                        if (min.equals("13") && max.equals("65")) {
                            b.append(AppController.getInstance().getString(R.string.zad__tv_all));
                            break;
                        } else {
                            // A range whose ends match after trimming shows one value, so From 30
                            // To 30 gives "30"; otherwise the two ends are joined with " - ".
                            if (min.trim().equalsIgnoreCase(max.trim())) {
                                b.append(min);
                            } else {
                                b.append(min).append(" - ").append(v.optString("To"));
                            }
                        }
                    }

                    obj.ageRangeText = b.toString();
                }

                // OS
                JSONArray j1 = json.optJSONArray("Os");
                if (j1 != null && j1.length() != 0) {
                    b = new StringBuilder();
                    // Each OS id is looked up in the platform map from ConfigManager; if that map
                    // is null, osText keeps its empty default.
                    HashMap<Integer, IdNameRecord> map = ConfigManager.getInstance().getTargetPlatformMap();

                    if (map != null) {
                        for (int i = 0; i < j1.length(); i++) {
                            if (b.length() != 0) {
                                b.append(", ");
                            }

                            IdNameRecord r = map.get(j1.optInt(i));

                            if (r != null) {
                                b.append(r.name);
                            }
                        }

                        obj.osText = b.toString();
                    }
                }

                //manufacture
                j1 = json.optJSONArray("Manufactures");
                if (j1 != null && j1.length() != 0) {
                    b = new StringBuilder();
                    for (int i = 0; i < j1.length(); i++) {
                        if (b.length() != 0) {
                            b.append(", ");
                        }
                        // optString turns non-string elements into text, so numbers are joined as
                        // written.
                        b.append(j1.optString(i));
                    }

                    obj.manufacturerText = b.toString();
                }

                // network
                j1 = json.optJSONArray("Networks");
                if (j1 != null && j1.length() != 0) {
                    b = new StringBuilder();
                    for (int i = 0; i < j1.length(); i++) {
                        if (b.length() != 0) {
                            b.append(", ");
                        }

                        String v = "";
                        // Network codes 0 to 4 map to fixed names, and any other code appends an
                        // empty string that still follows its separator. For example, [2, 0] gives
                        // the case 2 name, then ", ", then the case 0 name.
                        switch (j1.optInt(i)) {
                            case 0:
                                v = "Vina";
                                break;
                            case 1:
                                v = "Mobi";
                                break;
                            case 2:
                                v = "Viettel";
                                break;
                            case 3:
                                v = "Vietnammobile";
                                break;
                            case 4:
                                v = "G-Mobile";
                                break;
                        }

                        b.append(v);
                    }

                    obj.networkText = b.toString();
                }

                // devices
                j1 = json.optJSONArray("Devices");
                if (j1 != null && j1.length() != 0) {
                    b = new StringBuilder();
                    for (int i = 0; i < j1.length(); i++) {
                        if (b.length() != 0) {
                            b.append(", ");
                        }

                        // Devices, providers, audiences and tags are all joined the same way, with
                        // ", " between the raw element strings.
                        b.append(j1.optString(i));
                    }

                    obj.deviceText = b.toString();
                }

                // providers
                j1 = json.optJSONArray("Providers");
                if (j1 != null && j1.length() != 0) {
                    b = new StringBuilder();
                    for (int i = 0; i < j1.length(); i++) {
                        if (b.length() != 0) {
                            b.append(", ");
                        }

                        b.append(j1.optString(i));
                    }

                    obj.providerText = b.toString();
                }

                // ZALO AUDIENCE
                j1 = json.optJSONArray("ZaloAudiences");
                if (j1 != null && j1.length() != 0) {
                    b = new StringBuilder();
                    for (int i = 0; i < j1.length(); i++) {
                        if (b.length() != 0) {
                            b.append(", ");
                        }

                        b.append(j1.optString(i));
                    }

                    obj.audienceText = b.toString();
                }

                // gender
                IdNameEntry m = ConfigManager.getInstance().getTargetGenderMap().get(json.optInt("Gender"));

                // A missing Gender key reads as 0 and is looked up like any other id; an id with
                // no entry leaves genderText empty.
                if (m != null) {
                    obj.genderText = m.name;
                }

                // tag list
                j1 = json.optJSONArray("TagList");
                if (j1 != null && j1.length() != 0) {
                    b = new StringBuilder();
                    for (int i = 0; i < j1.length(); i++) {
                        if (b.length() != 0) {
                            b.append(", ");
                        }

                        b.append(j1.optString(i));
                    }

                    obj.tagListText = b.toString();
                }

                // phonelist
                j1 = json.optJSONArray("PhoneList");
                if (j1 != null && j1.length() != 0) {
                    // The whole list is replaced, not appended to, so the empty default list is
                    // dropped.
                    obj.phoneList = MediaFile.fromJsonArray(j1);
                }
            }
        } catch (Exception ex) {
            // An exception is logged and the partly filled object is returned, since obj was
            // assigned before parsing began. For example, a failure in the OS lookup leaves every
            // later field at its default.
            Logger.logError(TAG, ex);
        }


        return obj;
    }

    //endregion


    public TargetingEntity() {
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The twelve strings, then the phone list, must be written in the same order the Parcel
        // constructor reads them.
        dest.writeString(this.locationText);
        dest.writeString(this.ageRangeText);
        dest.writeString(this.osText);
        dest.writeString(this.manufacturerText);
        dest.writeString(this.networkText);
        dest.writeString(this.deviceText);
        dest.writeString(this.providerText);
        dest.writeString(this.audienceText);
        dest.writeString(this.genderText);
        dest.writeString(this.regionText);
        dest.writeString(this.ageGroupText);
        dest.writeString(this.tagListText);
        dest.writeList(this.phoneList);
    }

    protected TargetingEntity(Parcel in) {
        this.locationText = in.readString();
        this.ageRangeText = in.readString();
        this.osText = in.readString();
        this.manufacturerText = in.readString();
        this.networkText = in.readString();
        this.deviceText = in.readString();
        this.providerText = in.readString();
        this.audienceText = in.readString();
        this.genderText = in.readString();
        this.regionText = in.readString();
        this.ageGroupText = in.readString();
        this.tagListText = in.readString();
        this.phoneList = new ArrayList<MediaFile>();
        // readList fills the fresh list in place, using MediaFile's class loader to rebuild each
        // element.
        in.readList(this.phoneList, MediaFile.class.getClassLoader());
    }

    /**
     * The framework reads this CREATOR field to rebuild instances and typed arrays from a Parcel.
     */
    public static final Parcelable.Creator<TargetingEntity> CREATOR = new Parcelable.Creator<TargetingEntity>() {
        @Override
        public TargetingEntity createFromParcel(Parcel source) {
            return new TargetingEntity(source);
        }

        @Override
        public TargetingEntity[] newArray(int size) {
            return new TargetingEntity[size];
        }
    };
}
