/*
 * Wraps one campaign map from the server. fromMRGSMap accepts the map only when it has a String id
 * and a known type. The getters read single keys from the kept map: a missing or wrongly typed
 * string gives null, and a number gives 0. toMRGSMap hands back a copy of the whole map.
 */
package ru.pelraro.mrgservice.advertising;

import ru.pelraro.mrgservice.MRGSMap;

/**
 * One campaign as the server describes it: a video or a static image, its link and its files.
 */
public class MRGSAdvertisingCampaign {

    public enum ContentType {
        VIDEO,
        STATIC
    }

    /**
     * The whole map is kept, so toMRGSMap also returns keys that no getter reads.
     */
    private final MRGSMap _data;
    private final String _id;
    private final ContentType _type;

    private MRGSAdvertisingCampaign(MRGSMap data, String id, ContentType type) {
        _data = data;
        _id = id;
        _type = type;
    }

    /**
     * Null for a map without an id or with a type other than "video" or "image".
     */
    public static MRGSAdvertisingCampaign fromMRGSMap(MRGSMap data) {
        // A numeric id is rejected, because only a String passes.
        if (data == null || !(data.valueForKey("id") instanceof String)) {
            return null;
        }
        Object type = data.valueForKey("type");
        // Calling equals on the literal also covers a missing type. "video" maps to VIDEO and
        // "image" to STATIC.
        if ("video".equals(type)) {
            return new MRGSAdvertisingCampaign(data, (String) data.valueForKey("id"), ContentType.VIDEO);
        }
        if ("image".equals(type)) {
            return new MRGSAdvertisingCampaign(data, (String) data.valueForKey("id"), ContentType.STATIC);
        }
        return null;
    }

    /**
     * putAll copies only the top level: nested maps and lists are still shared with this campaign.
     */
    public MRGSMap toMRGSMap() {
        MRGSMap map = new MRGSMap();
        map.putAll(_data);
        return map;
    }

    public String getId() {
        return _id;
    }

    public ContentType getType() {
        return _type;
    }

    public String getLink() {
        return getString("link");
    }

    public int getSkipSeconds() {
        return getInt("skipSeconds");
    }

    public int getClickInSeconds() {
        return getInt("clickInSeconds");
    }

    public String getLandscapeImageUrl() {
        return getString("landscapeImageUrl");
    }

    public String getLandscapeImageHash() {
        return getString("landscapeImageHash");
    }

    public String getPortraitImageUrl() {
        return getString("portraitImageUrl");
    }

    public String getPortraitImageHash() {
        return getString("portraitImageHash");
    }

    public String getVideoUrl() {
        return getString("videoUrl");
    }

    public String getVideoHash() {
        return getString("videoHash");
    }

    /**
     * Missing keys and non-string values both give null.
     */
    private String getString(String key) {
        Object value = _data.valueForKey(key);
        return value instanceof String ? (String) value : null;
    }

    /**
     * Any Number is accepted and truncated by intValue: 5.9 gives 5. Missing keys and non-numbers
     * give 0.
     */
    private int getInt(String key) {
        Object value = _data.valueForKey(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }
}
