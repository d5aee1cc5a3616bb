package ru.pelraro.mrgservice;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * The push host's listener: hands each message to MRGSGCMImpl and saves each new token.
 */
public class MRGSFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        new MRGSGCMImpl(this).onMessageReceived(remoteMessage.getFrom(), remoteMessage.getData());
    }

    @Override
    public void onNewToken(String token) {
        MRGService.setAppContext(getApplicationContext());
        MRGSGCMImpl.savePushToken(token);
    }
}
