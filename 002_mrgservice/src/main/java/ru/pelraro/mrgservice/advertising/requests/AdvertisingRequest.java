package ru.pelraro.mrgservice.advertising.requests;

import ru.pelraro.mrgservice.MRGSMap;

/**
 * The request map every advertising request builds: "GET" holds the action, "POST" the fields.
 */
class AdvertisingRequest {

    static MRGSMap create(String action, MRGSMap post) {
        MRGSMap request = new MRGSMap("GET", new MRGSMap("action", action));
        request.put("POST", post);
        return request;
    }
}
