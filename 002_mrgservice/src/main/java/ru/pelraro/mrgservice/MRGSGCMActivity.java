/*
 * Reads the notification id, title, message and developer payload from the launching intent and
 * records the tap. It passes them to the game's delegate with isClick true, then starts the
 * package's launch activity and finishes. MRGService's app context is set first, ahead of the
 * tracking and delegate calls.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened by a tap on a push notification: tracks the tap, tells the game's delegate and brings up
 * the game's launch activity.
 */
public class MRGSGCMActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MRGService.setAppContext(getApplicationContext());

        Intent intent = getIntent();
        // A missing id reads as 0.
        int id = intent.getIntExtra("MRGSNotificationId", 0);
        String title = intent.getStringExtra("MRGSNotificationTitle");
        String message = intent.getStringExtra("MRGSNotificationMessage");
        MRGSMap payload = MRGSJson.mapWithString(intent.getStringExtra("MRGSNotificationDeveloperPayload"));

        MRGSGCMImpl.trackNotificationReceive(id);
        MRGSPushNotificationHandler.MRGSPushNotificationExDelegate delegate = MRGSPushNotificationHandler.getDelegate();
        if (delegate != null) {
            delegate.receivedNotification(id, title, message, payload, true);
        }

        // getLaunchIntentForPackage returns null when the package has no launcher activity; then
        // nothing is started and this activity only finishes.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            startActivity(launch);
        }
        // Reached on every path, so this activity always closes after handling the tap.
        finish();
    }
}
