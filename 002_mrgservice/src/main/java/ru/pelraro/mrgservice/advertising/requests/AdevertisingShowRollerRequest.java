package ru.pelraro.mrgservice.advertising.requests;

import ru.pelraro.mrgservice.MRGSMap;

/**
 * Tells the server that a slider's show began.
 */
public class AdevertisingShowRollerRequest {

    public static MRGSMap createRequest(String sliderId) {
        return AdvertisingRequest.create("advertisingShowRoller", new MRGSMap("sliderId", sliderId));
    }
}
