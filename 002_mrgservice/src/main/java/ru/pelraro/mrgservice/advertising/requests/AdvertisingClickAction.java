/*
 * Builds the "advertisingClick" request map, whose POST carries the clicked campaign's id and the
 * user agent string the caller passes in.
 */
package ru.pelraro.mrgservice.advertising.requests;

import ru.pelraro.mrgservice.MRGSMap;

/**
 * Tells the server that a campaign was clicked.
 */
public class AdvertisingClickAction {

    public static MRGSMap createRequest(String campaignId, String userAgent) {
        MRGSMap post = new MRGSMap();
        post.put("campaignId", campaignId);
        post.put("userAgent", userAgent);
        return AdvertisingRequest.create("advertisingClick", post);
    }
}
