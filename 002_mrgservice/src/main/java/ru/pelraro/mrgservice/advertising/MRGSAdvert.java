package ru.pelraro.mrgservice.advertising;

/**
 * One advertising slot as the game uses it: load content, then show it when it can be shown.
 */
public interface MRGSAdvert {

    interface LoadDelegate {
        void onAdvertisingLoaded();

        void onAdvertisingLoadingError();
    }

    interface ShowDelegate {
        void onAdvertisingFinished(boolean skipped);
    }

    void setLoadDelegate(LoadDelegate delegate);

    void setShowDelegate(ShowDelegate delegate);

    void loadContent();

    boolean canShowContent();

    void showContent();

    void showContent(String developerPayload);

    void showContent(int flags, String payload);
}
