package ru.pelraro.mrgservice.advertising.requests;

import ru.pelraro.mrgservice.MRGSMap;

/**
 * Tells the server that a slider's show began.
 */
public class AdevertisingShowRollerRequest {

    public static MRGSMap createRequest(String sliderId) {
        MRGSMap post = new MRGSMap();
        post.put("sliderId", sliderId);
        MRGSMap request = new MRGSMap("GET", new MRGSMap("action", "advertisingShowRoller"));
        request.put("POST", post);
        return request;
    }
}
