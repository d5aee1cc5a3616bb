package ru.pelraro.mrgservice.advertising.requests;

import ru.pelraro.mrgservice.MRGSMap;

/**
 * Tells the server that a campaign or slider could not be shown, with the reason and a status.
 */
public class AdvertisingFailedCampaign {

    private final MRGSMap _post = new MRGSMap();

    private AdvertisingFailedCampaign(String campaignId, String error) {
        _post.put("campaignId", campaignId);
        _post.put("error", error);
    }

    public static AdvertisingFailedCampaign createRequest(String campaignId, String error) {
        return new AdvertisingFailedCampaign(campaignId, error);
    }

    public AdvertisingFailedCampaign setStatus(String status) {
        _post.put("status", status);
        return this;
    }

    public MRGSMap build() {
        return AdvertisingRequest.create("advertisingFailed", _post);
    }
}
