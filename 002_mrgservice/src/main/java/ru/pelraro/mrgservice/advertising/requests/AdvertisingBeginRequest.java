package ru.pelraro.mrgservice.advertising.requests;

import ru.pelraro.mrgservice.MRGSMap;

/**
 * Tells the server that a campaign's show began.
 */
public class AdvertisingBeginRequest {

    public static MRGSMap createRequest(String campaignId) {
        MRGSMap post = new MRGSMap();
        post.put("campaignId", campaignId);
        MRGSMap request = new MRGSMap("GET", new MRGSMap("action", "advertisingBegin"));
        request.put("POST", post);
        return request;
    }
}
