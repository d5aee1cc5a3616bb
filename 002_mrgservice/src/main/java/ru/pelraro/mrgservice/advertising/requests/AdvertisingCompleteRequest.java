/*
 * Builds the "advertisingComplete" request map, either with only the campaign id or also with
 * whether the show was skipped and a payload string.
 */
package ru.pelraro.mrgservice.advertising.requests;

import ru.pelraro.mrgservice.MRGSMap;

/**
 * Tells the server that a campaign's show completed.
 */
public class AdvertisingCompleteRequest {

    public static MRGSMap createRequest(String campaignId) {
        return AdvertisingRequest.create("advertisingComplete", new MRGSMap("campaignId", campaignId));
    }

    /**
     * Here POST gains skipped and payload next to campaignId.
     */
    public static MRGSMap createRequest(String campaignId, boolean skipped, String payload) {
        MRGSMap post = new MRGSMap("campaignId", campaignId);
        post.put("skipped", skipped);
        post.put("payload", payload);
        return AdvertisingRequest.create("advertisingComplete", post);
    }
}
