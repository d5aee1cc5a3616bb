/*
 * Builds the "advertisingCheck" request map through a builder. Each setter puts one POST field and
 * returns the builder so calls can be chained, and build wraps the fields with the action through
 * AdvertisingRequest.create.
 */
package ru.pelraro.mrgservice.advertising.requests;

import ru.pelraro.mrgservice.MRGSMap;

/**
 * Asks the server for a campaign (or a slider) for one advertising slot.
 */
public class AdvertisingCheckRequest {

    public static class Builder {

        private final MRGSMap _post = new MRGSMap();

        public Builder addAdvertisingId(int advertisingId) {
            _post.put("advertisingId", advertisingId);
            return this;
        }

        public Builder enableSlider(boolean slider) {
            _post.put("slider", slider);
            return this;
        }

        public Builder checkOnlyVideo(boolean onlyVideo) {
            _post.put("onlyVideo", onlyVideo);
            return this;
        }

        /**
         * A field whose setter was never called is absent from POST.
         */
        public MRGSMap build() {
            return AdvertisingRequest.create("advertisingCheck", _post);
        }
    }
}
