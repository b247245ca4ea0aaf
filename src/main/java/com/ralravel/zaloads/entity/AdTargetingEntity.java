/*
 * Holds ad audience targeting criteria: location, age ranges, OS and device id lists, gender,
 * sites, frequency capping, tags, phone lists and a custom audience. It moves this data between
 * server JSON, Android Parcels and display strings. fromJson reads the capitalized server keys and
 * toJson writes them back, while fromLowerCaseJson reads only location, age, os and gender from
 * lowercase keys. The Parcel constructor and writeToParcel must list the fields in the same order.
 * The display helpers resolve OS ids through the platform map from ConfigManager and intersect
 * them with the OS list inside an AdCampaign's audience target.
 */
package com.ralravel.zaloads.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.app.AppController;
import com.ralravel.zaloads.cache3.ConfigManager;
import com.ralravel.zaloads.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdTargetingEntity implements Parcelable {

    private static final String logTag = "AdTargetingEntity";

    /**
     * Starts as an empty LocationEntity, so toJson and buildLocationFilter work on a fresh
     * instance. fromJson replaces it only when a Location object is present.
     */
    public LocationEntity location = new LocationEntity();
    public ArrayList<AgeRangeEntity> ageRanges= new ArrayList<>();

    /**
     * Both JSON readers sort this list ascending, and the OS helpers below walk it in order, so
     * their output follows OS id order for freshly parsed data.
     */
    public ArrayList<Integer> os = new ArrayList<>();
    public ArrayList<Integer> manufactures = new ArrayList<>();
    public ArrayList<Integer> networks = new ArrayList<>();
    public ArrayList<Integer> devices = new ArrayList<>();

    public ArrayList<Integer> providers = new ArrayList<>();
    public ArrayList<Integer> zaloAudiences = new ArrayList<>();

    /**
     * -1 is the default here and in both JSON readers when the key is missing. getGenderName uses
     * this value as the lookup key into the campaign's gender items.
     */
    public int gender = -1;
    public ArrayList<SiteEntity> sites = new ArrayList<>();
    public FrequencyCappingEntity frequencyCapping = new FrequencyCappingEntity();

    public ArrayList<String> tags = new ArrayList<>();
    public ArrayList<MediaFolder> phoneList = new ArrayList<>();
    public long customAudienceId = 0;


    public AdTargetingEntity(){
    }

    /**
     * Reads every field in exactly the order writeToParcel writes it, so any change on one side
     * must be mirrored on the other. Each list is created first because readList appends into an
     * existing list.
     */
    protected AdTargetingEntity(Parcel in) {
        this.location = in.readParcelable(LocationEntity.class.getClassLoader());
        this.ageRanges = new ArrayList<>();
        in.readList(ageRanges, AgeRangeEntity.class.getClassLoader());

        this.os = new ArrayList<>();
        in.readList(os, Integer.class.getClassLoader());

        this.manufactures = new ArrayList<>();
        in.readList(manufactures, Integer.class.getClassLoader());
        this.networks = new ArrayList<>();
        in.readList(networks, Integer.class.getClassLoader());
        this.devices = new ArrayList<>();
        in.readList(devices, Integer.class.getClassLoader());

        this.providers = new ArrayList<>();
        in.readList(providers, Integer.class.getClassLoader());
        this.zaloAudiences = new ArrayList<>();
        in.readList(zaloAudiences, Integer.class.getClassLoader());

        this.gender = in.readInt();

        this.sites = new ArrayList<>();
        in.readList(sites, SiteEntity.class.getClassLoader());

        this.frequencyCapping = in.readParcelable(FrequencyCappingEntity.class.getClassLoader());

        // Paired with writeStringList in writeToParcel.
        this.tags = in.createStringArrayList();

        this.phoneList = new ArrayList<>();
        in.readList(phoneList, MediaFolder.class.getClassLoader());

        this.customAudienceId = in.readLong();
    }


    /**
     * Returns null only for a null argument. A key that is absent or not of the expected JSON type
     * leaves its field at the default. If a nested parser throws, the exception is logged and the
     * object built so far is returned.
     */
    public static AdTargetingEntity fromJson(JSONObject json){
        AdTargetingEntity m = null;
        if(json != null){
            try{
                m = new AdTargetingEntity();

                JSONObject locationJson = json.optJSONObject("Location");
                if(locationJson != null) m.location = LocationEntity.fromJson(locationJson);

                JSONArray ageRangeJson = json.optJSONArray("AgeRanges");
                // A present AgeRanges array replaces the default list, even when that array is
                // empty.
                if(ageRangeJson != null) m.ageRanges = AgeRangeEntity.listFromJson(ageRangeJson);

                JSONArray osJson = json.optJSONArray("Os");
                if(osJson != null && osJson.length() != 0){
                    for(int i=0; i<osJson.length(); i++){
                        // optInt gives 0 for elements that are not numbers, so [2, "x"] yields 2
                        // and 0.
                        m.os.add(osJson.optInt(i));
                    }
                    if(m.os != null && m.os.size() != 0){
                        // Only the OS list is sorted; the other id lists keep server order. For
                        // example, [3, 1, 2] becomes [1, 2, 3].
                        Collections.sort(m.os);
                    }
                }

                JSONArray manufacturesJson = json.optJSONArray("Manufactures");
                if(manufacturesJson != null && manufacturesJson.length() != 0){
                    for(int i=0; i<manufacturesJson.length(); i++){
                        m.manufactures.add(manufacturesJson.optInt(i));
                    }
                }

                JSONArray networksJson = json.optJSONArray("Networks");
                if(networksJson != null && networksJson.length() != 0){
                    for(int i=0; i<networksJson.length(); i++){
                        m.networks.add(networksJson.optInt(i));
                    }
                }

                JSONArray devicesJson = json.optJSONArray("Devices");
                if(devicesJson != null && devicesJson.length() != 0){
                    for(int i=0; i<devicesJson.length(); i++){
                        m.devices.add(devicesJson.optInt(i));
                    }
                }

                JSONArray providersJson = json.optJSONArray("Providers");
                if(providersJson != null && providersJson.length() != 0){
                    for(int i=0; i<providersJson.length(); i++){
                        m.providers.add(providersJson.optInt(i));
                    }
                }

                JSONArray audiencesJson = json.optJSONArray("ZaloAudiences");
                if(audiencesJson != null && audiencesJson.length() != 0){
                    for(int i=0; i<audiencesJson.length(); i++){
                        m.zaloAudiences.add(audiencesJson.optInt(i));
                    }
                }

                m.gender =  json.optInt("Gender", -1);

                JSONArray sitesJson = json.optJSONArray("Sites");
                // An empty Sites array leaves the default empty list and SiteEntity.fromJsonArray
                // is not called.
                if(sitesJson != null && sitesJson.length() != 0) m.sites = SiteEntity.fromJsonArray(sitesJson);

                JSONObject cappingJson = json.optJSONObject("FrequencyCapping");
                if(cappingJson != null) m.frequencyCapping = FrequencyCappingEntity.fromJson(cappingJson);

                JSONArray tagsJson = json.optJSONArray("TagList");
                if(tagsJson != null && tagsJson.length() != 0){
                    for(int i=0; i<tagsJson.length(); i++){
                        // Numbers or booleans in the array are stored in their string form by
                        // optString.
                        m.tags.add(tagsJson.optString(i, ""));
                    }
                }

                JSONArray phonesJson = json.optJSONArray("PhoneList");
                if(phonesJson != null && phonesJson.length() != 0) m.phoneList = MediaFolder.fromJsonArray(phonesJson);

                m.customAudienceId = json.optLong("CustomAudienceId", 0);

            } catch (Exception e){
                Logger.log(logTag, e);
            }
        }

        return m;
    }


    /**
     * Reads the lowercase variant with the keys location, age, os and gender; all other fields
     * keep their constructor defaults. Age ranges go through AgeRangeEntity.listFromLowerCaseJson,
     * while location uses the same LocationEntity.fromJson as the capitalized reader.
     */
    public static AdTargetingEntity fromLowerCaseJson(JSONObject json){
        AdTargetingEntity m = null;
        if(json != null){
            try{
                m = new AdTargetingEntity();

                JSONObject locationJson = json.optJSONObject("location");
                if(locationJson != null) m.location = LocationEntity.fromJson(locationJson);

                JSONArray ageRangeJson = json.optJSONArray("age");
                if(ageRangeJson != null) m.ageRanges = AgeRangeEntity.listFromLowerCaseJson(ageRangeJson);

                JSONArray osJson = json.optJSONArray("os");
                if(osJson != null && osJson.length() != 0){
                    for(int i=0; i<osJson.length(); i++){
                        m.os.add(osJson.optInt(i));
                    }
                    if(m.os != null && m.os.size() != 0){
                        Collections.sort(m.os);
                    }
                }
                m.gender =  json.optInt("gender", -1);
            } catch (Exception e){
                Logger.log(logTag, e);
            }
        }

        return m;
    }

    /**
     * Joins the id field of each resolved platform record with "," and returns "" rather than null
     * when nothing is built. The separator is added before the lookup, so os [1, 9, 2], where 9 is
     * not in the platform map, gives "1,,2". An unresolved first id adds neither a value nor a
     * separator.
     */
    public String getOsNames(){
        String re = null;
        try{
            if(os != null && os.size() != 0){
                StringBuilder sbNames = new StringBuilder();
                HashMap<Integer,IdNameRecord> osMap = ConfigManager.getInstance().getTargetPlatformMap();
                if(osMap != null){
                    for(int i=0; i<os.size(); i++){
                        if(sbNames.length() != 0) sbNames.append(",");
                        IdNameRecord plattform = osMap.get(os.get(i));
                        if(plattform != null) sbNames.append(plattform.id);
                    }
                    re = sbNames.toString();
                }
            }
        } catch (Exception e) {
            Logger.log(logTag, e);
        }

        return (re != null) ? re : "";
    }


    /**
     * Returns the platform names of OS ids present both here and in the campaign's audience
     * targeting OS list, joined with ", " in the order of this list. A duplicate id in the
     * campaign list repeats the name; for example, this.os [1, 2] and campaign [2, 2] give the
     * name for 2 twice. Returns null when any link in the campaign chain is null, this list is
     * empty or the platform map is missing. Returns "" when nothing matches.
     */
    public String getMatchingOsNames(AdCampaign bid){
        String re = null;
        try{
            if(os != null && os.size() != 0 && bid != null && bid.audienceTarget != null && bid.audienceTarget.targeting != null && bid.audienceTarget.targeting.targeting != null && bid.audienceTarget.targeting.targeting.os != null){
                StringBuilder sbNames = new StringBuilder();

                HashMap<Integer,IdNameRecord> osMap = ConfigManager.getInstance().getTargetPlatformMap();
                if(osMap != null){
                    for(int i=0; i<os.size(); i++){
                        IdNameRecord plattform = osMap.get(os.get(i));
                        if(plattform != null) {
                            for(int j=0; j<bid.audienceTarget.targeting.targeting.os.size(); j++){
                                if(bid.audienceTarget.targeting.targeting.os.get(j).intValue() == plattform.id){
                                    if(sbNames.length() != 0) sbNames.append(", ");
                                    sbNames.append(plattform.name);
                                }
                            }
                        }
                    }
                    re = sbNames.toString();
                }

            }
        } catch (Exception e) {
            Logger.log(logTag, e);
        }


        return re;
    }



    /**
     * Builds a display string such as "18 - 24, 30". Returns null when there are no ranges.
     */
    public String getAgeRangeText(){
        String re = null;
        try{
            if(ageRanges != null && ageRanges.size() != 0){
                StringBuilder sbNames = new StringBuilder();
                for(int i=0; i<ageRanges.size(); i++){
                    if(sbNames.length() != 0) sbNames.append(", ");

                    AgeRangeEntity range = ageRanges.get(i);
                    // 13 - 65 spans every age, shown as "all"
                    if(range.from == 13 && range.to == 65){
                        sbNames.append(AppController.getInstance().getString(R.string.zad__tv_all));
                        // The loop stops at the first 13 - 65 range, so later ranges are dropped
                        // while earlier ones stay: [18-24, 13-65, 30-30] gives "18 - 24, all".
                        break;
                    } else {
                        if(range.from == range.to){
                            sbNames.append(range.from);
                        } else {
                            sbNames.append(range.from);
                            sbNames.append(" - ");
                            sbNames.append(range.to);
                        }
                    }
                }
                re = sbNames.toString();
            }
        } catch (Exception e){
            Logger.log(logTag, e);
        }

        return re;
    }


    /**
     * Returns the platform records themselves, matched the same way as getMatchingOsNames and with
     * the same repetition for duplicate ids. Returns null when the preconditions fail, but an
     * empty list when the platform map is null or nothing matches.
     */
    public ArrayList<IdNameRecord> getMatchingOses(AdCampaign bid){
        ArrayList<IdNameRecord> re = null;

        try{
            if(os != null && os.size() != 0 && bid != null && bid.audienceTarget != null && bid.audienceTarget.targeting != null && bid.audienceTarget.targeting.targeting != null && bid.audienceTarget.targeting.targeting.os != null) {
                re = new ArrayList<>();
                HashMap<Integer, IdNameRecord> osMap = ConfigManager.getInstance().getTargetPlatformMap();
                if (osMap != null) {

                    for (int i = 0; i < os.size(); i++) {
                        IdNameRecord plattform = osMap.get(os.get(i));
                        if (plattform != null) {
                            for (int j = 0; j < bid.audienceTarget.targeting.targeting.os.size(); j++) {
                                if (bid.audienceTarget.targeting.targeting.os.get(j).intValue() == plattform.id) {
                                    re.add(plattform);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(logTag, e);
        }

        return re;
    }



    /**
     * Builds the age string in value form: ranges are separated by ", " and the two bounds of one
     * range by ",", so [18-24, 30-30] gives "18,24, 30". With no ranges it returns "13,65", the
     * same span getAgeRangeText shows as all. Returns null only if an exception is thrown.
     */
    public String getAgeRangeValues(){
        String re = null;
        try{
            if(ageRanges != null && ageRanges.size() != 0){
                StringBuilder sbNames = new StringBuilder();
                for(int i=0; i<ageRanges.size(); i++){
                    if(sbNames.length() != 0) sbNames.append(", ");

                    AgeRangeEntity range = ageRanges.get(i);
                    if(range.from == range.to){
                        sbNames.append(range.from);
                    } else {
                        sbNames.append(range.from);
                        sbNames.append(",");
                        sbNames.append(range.to);
                    }
                }
                re = sbNames.toString();
            } else {
                re = "13,65";
            }
        } catch (Exception e){
            Logger.log(logTag, e);
        }

        return re;
    }


    /**
     * Looks up the campaign's gender items using the gender field as the key. Returns null when
     * the campaign or its items are missing, when no entry is found, or when the lookup throws,
     * which is logged.
     */
    public String getGenderName(AdCampaign bid){
        String re = null;
        try{
            if(bid != null && bid.gender != null && bid.gender.items != null){
                IdNameEntry genderEntity = bid.gender.items.get(gender);

                if(genderEntity != null) re = genderEntity.name;
            }
        } catch (Exception e){
            Logger.log(logTag, e);
        }

        return re;
    }


    /**
     * Wraps the location object itself rather than a copy, so edits made through the returned
     * filter change this object's location. isLocationTarget is true when no provinces are set,
     * that is, when the provinces list is null or empty.
     */
    public TargetLocation buildLocationFilter(){
        TargetLocation re = null;
        if(location != null){
            re = new TargetLocation();

            re.locations = location;
            re.isLocationTarget = (re.locations.provinces == null || re.locations.provinces.size() == 0);
        }
        return re;
    }


    public static final Creator<AdTargetingEntity> CREATOR = new Creator<AdTargetingEntity>() {
        @Override
        public AdTargetingEntity createFromParcel(Parcel in) {
            return new AdTargetingEntity(in);
        }

        @Override
        public AdTargetingEntity[] newArray(int size) {
            return new AdTargetingEntity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the same capitalized keys fromJson reads. A list key is written only when its list is
     * non-null, and an empty list gives an empty array. If any step throws, the exception is
     * logged and the partly filled object is returned, so keys after the failing step are absent.
     */
    public JSONObject toJson(){
        JSONObject re = null;
        try {
            re = new JSONObject();

            // Requires a non-null location; otherwise the NullPointerException is caught below and
            // the result has no keys.
            re.put("Location", location.toJson());

            JSONArray ageRangesJson = new JSONArray();
            if (ageRanges != null) {
                for (int i = 0; i < ageRanges.size(); i++) {
                    ageRangesJson.put(ageRanges.get(i).toJson());
                }
                re.put("AgeRanges", ageRangesJson);
            }


            JSONArray osJson = new JSONArray();
            if (os != null) {
                for (int i = 0; i < os.size(); i++) {
                    osJson.put(os.get(i));
                }
                re.put("Os", osJson);
            }

            JSONArray manufacturesJson = new JSONArray();
            if (manufactures != null) {
                for (int i = 0; i < manufactures.size(); i++) {
                    // Manufacturer ids are written as strings, while the other id lists are
                    // written as numbers.
                    manufacturesJson.put((String.valueOf(manufactures.get(i))));
                }
                re.put("Manufactures", manufacturesJson);
            }

            JSONArray networksJson = new JSONArray();
            if (networks != null) {
                for (int i = 0; i < this.networks.size(); i++) {
                    networksJson.put(networks.get(i));
                }
                re.put("Networks", networksJson);
            }

            JSONArray devicesJson = new JSONArray();
            if (devices != null) {
                for (int i = 0; i < devices.size(); i++) {
                    devicesJson.put(devices.get(i));
                }
                re.put("Devices", devicesJson);
            }

            JSONArray providersJson = new JSONArray();
            if (providers != null) {
                for (int i = 0; i < providers.size(); i++) {
                    providersJson.put(providers.get(i));
                }
                re.put("Providers", providersJson);
            }

            JSONArray zaloAudienceJson = new JSONArray();
            if (zaloAudiences != null) {
                for (int i = 0; i < zaloAudiences.size(); i++) {
                    zaloAudienceJson.put(zaloAudiences.get(i));
                }
                re.put("ZaloAudiences", zaloAudienceJson);
            }

            re.put("Gender", this.gender);


            JSONArray sitesJson = new JSONArray();
            if (sites != null) {
                for (int i = 0; i < sites.size(); i++) {
                    sitesJson.put(sites.get(i).toJson());
                }
                re.put("Sites", sitesJson);
            }

            // Requires a non-null frequencyCapping. A null value throws here, and the keys
            // TagList, PhoneList and CustomAudienceId are then missing from the result.
            re.put("FrequencyCapping", frequencyCapping.toJson());


            JSONArray tagsJson = new JSONArray();
            if (tags != null) {
                for (int i = 0; i < tags.size(); i++) {
                    tagsJson.put(tags.get(i));
                }
                re.put("TagList", tagsJson);
            }


            JSONArray phonesJson = new JSONArray();
            if (phoneList != null) {
                for (int i = 0; i < phoneList.size(); i++) {
                    phonesJson.put(phoneList.get(i).toJson());
                }
                re.put("PhoneList", phonesJson);
            }

            re.put("CustomAudienceId", customAudienceId);
        } catch (Exception e) {
            Logger.log(logTag, "to json", e);
        }
        return re;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here defines the Parcel layout that the Parcel constructor reads, so keep both
        // in step when adding a field.
        dest.writeParcelable(location, flags);
        dest.writeList(ageRanges);
        dest.writeList(os);
        dest.writeList(manufactures);

        dest.writeList(networks);
        dest.writeList(devices);

        dest.writeList(providers);
        dest.writeList(zaloAudiences);
        dest.writeInt(this.gender);

        dest.writeList(sites);
        dest.writeParcelable(frequencyCapping, flags);
        dest.writeStringList(tags);

        dest.writeList(phoneList);
        dest.writeLong(customAudienceId);
    }
}
