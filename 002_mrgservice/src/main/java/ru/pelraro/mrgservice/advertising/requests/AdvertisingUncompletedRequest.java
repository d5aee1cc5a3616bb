package ru.pelraro.mrgservice.advertising.requests;

import ru.pelraro.mrgservice.MRGSMap;

/**
 * Tells the server that an earlier show of a campaign never completed.
 */
public class AdvertisingUncompletedRequest {

    public static MRGSMap createRequest(String campaignId) {
        MRGSMap post = new MRGSMap();
        post.put("campaignId", campaignId);
        MRGSMap request = new MRGSMap("GET", new MRGSMap("action", "advertisingUncompleted"));
        request.put("POST", post);
        return request;
    }
}
