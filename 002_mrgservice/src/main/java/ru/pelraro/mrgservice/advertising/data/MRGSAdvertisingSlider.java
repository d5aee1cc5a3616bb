/*
 * Builds a slider from a server map and holds its id, its click delay and its usable campaigns.
 * fromMRGSMap requires a String id and a list of campaigns. Each entry of the list is parsed with
 * MRGSAdvertisingCampaign.fromMRGSMap and kept only if that parse succeeds.
 */
package ru.pelraro.mrgservice.advertising.data;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.advertising.MRGSAdvertisingCampaign;

/**
 * A slider: several campaigns shown one after another in one screen.
 */
public class MRGSAdvertisingSlider {

    private final String _id;
    private final int _clickInSeconds;
    private final List<MRGSAdvertisingCampaign> _campaigns;

    private MRGSAdvertisingSlider(String id, int clickInSeconds, List<MRGSAdvertisingCampaign> campaigns) {
        _id = id;
        _clickInSeconds = clickInSeconds;
        _campaigns = campaigns;
    }

    /**
     * Null without an id or a campaign list; campaigns the list cannot use are left out.
     */
    public static MRGSAdvertisingSlider fromMRGSMap(MRGSMap data) {
        // An empty campaign list passes, which gives a slider with no campaigns.
        if (data == null || !(data.valueForKey("id") instanceof String)
                || !(data.valueForKey("campaigns") instanceof List)) {
            return null;
        }
        List<MRGSAdvertisingCampaign> campaigns = new ArrayList<>();
        for (Object item : (List<?>) data.valueForKey("campaigns")) {
            // Entries that are not maps or not valid campaigns are skipped: [video map, "x", map
            // of type "gif"] gives one campaign.
            MRGSAdvertisingCampaign campaign = item instanceof MRGSMap ? MRGSAdvertisingCampaign.fromMRGSMap((MRGSMap) item) : null;
            if (campaign != null) {
                campaigns.add(campaign);
            }
        }
        // Defaults to 0 when missing or not a number. 2.7 becomes 2.
        Object clickInSeconds = data.valueForKey("clickInSeconds");
        return new MRGSAdvertisingSlider((String) data.valueForKey("id"),
                clickInSeconds instanceof Number ? ((Number) clickInSeconds).intValue() : 0, campaigns);
    }

    public String getId() {
        return _id;
    }

    /**
     * Returns the held list itself, so changes made by a caller show up in this slider.
     */
    public List<MRGSAdvertisingCampaign> getCampaigns() {
        return _campaigns;
    }

    public int getClickInSeconds() {
        return _clickInSeconds;
    }
}
