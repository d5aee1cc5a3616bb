package ru.pelraro.mrgservice;

/**
 * Holds the game's push delegate.
 */
public class MRGSPushNotificationHandler {

    public interface MRGSPushNotificationExDelegate {
        /**
         * @param isClick true when the user tapped the notification, false when the push arrived.
         */
        void receivedNotification(int id, String title, String message, MRGSMap payload, boolean isClick);
    }

    private static MRGSPushNotificationExDelegate _delegate;

    public static void setDelegate(MRGSPushNotificationExDelegate delegate) {
        _delegate = delegate;
    }

    public static MRGSPushNotificationExDelegate getDelegate() {
        return _delegate;
    }
}
