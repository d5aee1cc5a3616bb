package ru.pelraro.mrgservice.advertising.requests;

import ru.pelraro.mrgservice.MRGSMap;

/**
 * Tells the server that an earlier show of a campaign never completed.
 */
public class AdvertisingUncompletedRequest {

    public static MRGSMap createRequest(String campaignId) {
        return AdvertisingRequest.create("advertisingUncompleted", new MRGSMap("campaignId", campaignId));
    }
}
