package ru.pelraro.mrgservice.advertising.requests;

import ru.pelraro.mrgservice.MRGSMap;

/**
 * Tells the server that a campaign's show began.
 */
public class AdvertisingBeginRequest {

    public static MRGSMap createRequest(String campaignId) {
        return AdvertisingRequest.create("advertisingBegin", new MRGSMap("campaignId", campaignId));
    }
}
