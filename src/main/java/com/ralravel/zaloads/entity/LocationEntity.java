/*
 * Groups a list of ProvinceEntity and a list of AddressEntity, read from and written to JSON under
 * "Cities" and "Addresses", and passed through Parcels as two typed lists. describe picks between
 * describeProvinces and describeAddresses, each of which renders its list as "- " lines joined by
 * newlines. Every method catches and logs its own exceptions, returning what it built so far: "",
 * a partly filled entity, or null.
 */
package com.ralravel.zaloads.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import com.ralravel.zaloads.util.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class LocationEntity implements Parcelable {
    private static final String TAG = LocationEntity.class.getSimpleName();

    public ArrayList<ProvinceEntity> provinces;
    public ArrayList<AddressEntity> addresses;

    /**
     * Both lists start empty rather than null, which the describe methods and toJson rely on.
     */
    public LocationEntity() {
        provinces = new ArrayList<>();
        addresses = new ArrayList<>();
    }

    protected LocationEntity(Parcel in) {
        provinces = in.createTypedArrayList(ProvinceEntity.CREATOR);
        addresses = in.createTypedArrayList(AddressEntity.CREATOR);
    }

    public static final Creator<LocationEntity> CREATOR = new Creator<LocationEntity>() {
        @Override
        public LocationEntity createFromParcel(Parcel in) {
            return new LocationEntity(in);
        }

        @Override
        public LocationEntity[] newArray(int size) {
            return new LocationEntity[size];
        }
    };

    public static LocationEntity fromJson(JSONObject object) {
        LocationEntity location = null;

        try {
            if (object == null) {
                return location;
            }

            location = new LocationEntity();

            // The "Cities" key fills the provinces list.
            JSONArray provincesArr = object.optJSONArray("Cities");
            if (provincesArr != null && provincesArr.length() != 0) {
                for (int i = 0; i < provincesArr.length(); i++) {
                    // Each pass parses the whole Cities array through
                    // ProvinceEntity.fromJsonArray; a null or empty result leaves the current
                    // provinces list unchanged.
                    ArrayList<ProvinceEntity> provinces = ProvinceEntity.fromJsonArray(provincesArr);
                    if (provinces == null || provinces.size() == 0 || location.addresses == null) {
                        continue;
                    }

                    location.provinces = provinces;
                }
            }

            JSONArray addressArr = object.optJSONArray("Addresses");
            if (addressArr != null && addressArr.length() != 0) {
                // A null or empty parse result returns early, keeping the empty default addresses
                // list.
                ArrayList<AddressEntity> addresses = AddressEntity.listFromJson(addressArr);
                if (addresses == null || addresses.size() == 0 || location.addresses == null) {
                    return location;
                }

                location.addresses = addresses;
            }
        } catch (Exception e) {
            Logger.exception(TAG, e);
        }

        return location;
    }

    /**
     * Chooses by which list is empty: with no addresses it describes provinces, with addresses but
     * no provinces it describes addresses, and when both hold items it logs an error and returns
     * "".
     */
    public String describe() {
        String address = "";
        try {
            if (addresses != null && addresses.size() == 0) {
                address = describeProvinces();
            } else if (provinces != null && provinces.size() == 0) {
                address = describeAddresses();
            } else {
                Logger.error(TAG, "Location data null");
            }
        } catch (Exception e) {
            Logger.exception(TAG, e);
        }

        return address;
    }

    /**
     * Each address becomes "- name", plus " + radius km" when the radius is nonzero. A radius
     * equal to its int cast drops the fraction, so 5.0 gives "- Park + 5 km" while 2.5 gives "-
     * Park + 2.5 km". A null or empty list gives "".
     */
    public String describeAddresses() {
        String address = "";
        try {
            if (addresses == null || addresses.size() == 0) {
                return address;
            }

            StringBuilder description = new StringBuilder();

            for (int i = 0; i < addresses.size(); i++) {
                // A newline goes before every entry but the first, so the result has no trailing
                // newline.
                if (description.length() != 0) {
                    description.append("\n");
                }

                AddressEntity addressEntity = addresses.get(i);
                description.append("- " + addressEntity.name);
                if (addressEntity.radius != 0) {
                    if (addressEntity.radius == (int) addressEntity.radius) {
                        description.append(" + " + (int) addressEntity.radius + " km");
                    } else {
                        description.append(" + " + addressEntity.radius + " km");
                    }
                }
            }

            address = description.toString();
        } catch (Exception e) {
            Logger.exception(TAG, e);
        }

        return address;
    }

    /**
     * Renders each province as "- provinceName" on its own line; provinces A and B give "- A\n-
     * B". A null or empty list gives "".
     */
    public String describeProvinces() {
        String address = "";
        try {
            if (provinces == null || provinces.size() == 0) {
                return address;
            }

            StringBuilder description = new StringBuilder();

            for (int i = 0; i < provinces.size(); i++) {
                if (description.length() != 0) {
                    description.append("\n");
                }
                description.append("- " + provinces.get(i).provinceName);
            }

            address = description.toString();
        } catch (Exception e) {
            Logger.exception(TAG, e);
        }

        return address;
    }

    /**
     * Skips null list entries. If either list itself is null, the exception is caught and null is
     * returned, since locationJson is assigned only after both arrays are built.
     */
    public JSONObject toJson() {
        JSONObject locationJson = null;

        try {
            JSONArray addressJsons = new JSONArray();
            for (int i = 0; i < addresses.size(); i++) {
                AddressEntity addressEntity = addresses.get(i);
                if (addressEntity != null) {
                    addressJsons.put(addressEntity.toJson());
                }
            }

            JSONArray provinceJsons = new JSONArray();
            for (int i = 0; i < provinces.size(); i++) {
                ProvinceEntity provinceEntity = provinces.get(i);
                if (provinceEntity != null) {
                    provinceJsons.put(provinceEntity.toJson());
                }
            }

            locationJson = new JSONObject();
            // These keys match the ones fromJson reads, so the output parses back into the same
            // two lists.
            locationJson.put("Cities", provinceJsons);
            locationJson.put("Addresses", addressJsons);
        } catch (Exception e) {
            Logger.errorWithCause(TAG, "to json" , e);
        }


        return locationJson;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The Parcel constructor's createTypedArrayList calls must read these two lists in this
        // same order.
        parcel.writeTypedList(provinces);
        parcel.writeTypedList(addresses);
    }
}
