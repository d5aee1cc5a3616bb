/*
 * Runs the library as a game would under Robolectric, against a local GameServer serving a
 * temporary adverts folder. It starts MRGService with settings that point at the server and
 * delivers a push through MRGSFirebaseMessagingService. It then loads and shows an advert, closes
 * it with the close button, stops the server, and prints the server's requests and the delegates'
 * lines. Work runs on MRGSThreadUtil's executor and the main looper, so heard is a Vector and
 * await waits for each expected line.
 */
package ru.pelraro.mrgservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import local.gameserver.GameServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.mrgservice.advertising.MRGSAdvert;
import ru.pelraro.mrgservice.advertising.MRGSAdvertImpl;
import ru.pelraro.mrgservice.advertising.MRGSAdvertisingActivity;

/**
 * The library as a game uses it, against the game server's stand-in: start, a push arrives, an
 * advert is loaded, shown and closed.
 */
@RunWith(RobolectricTestRunner.class)
public class MRGServiceExample {

    private final List<String> heard = new Vector<>();

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File adverts = Files.createTempDirectory("adverts").toFile();
        new File(adverts, "1").mkdir();
        // Sizes of 64x36 and 36x64 give advert 1 one wide and one tall image.
        png(new File(adverts, "1/landscape.png"), 64, 36);
        png(new File(adverts, "1/portrait.png"), 36, 64);
        GameServer server = new GameServer(adverts);
        server.start();

        MRGSMap settings = new MRGSMap("appId", "7");
        settings.put("pushIcon", "ic_banner_close");
        settings.put("serverUrl", server.url());
        settings.put("advertHost", server.filesUrl());
        MRGService.start(app, settings);

        // Set before the push arrives, because this delegate is what records the push in heard.
        MRGSPushNotificationHandler.setDelegate((id, title, message, payload, isClick) ->
                heard.add("push " + id + " \"" + title + "\": " + message + " " + payload));
        Bundle push = new Bundle();
        push.putString("from", "sender");
        push.putString("aps", "{\"alert\": \"Your crops are ready\"}");
        push.putString("params", "{\"field\": 3}");
        push.putString("ref", "17");
        // The bundle becomes the RemoteMessage, so its string entries reach onMessageReceived as
        // the sender and the data map.
        Robolectric.setupService(MRGSFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(push));

        MRGSAdvertImpl advert = new MRGSAdvertImpl(app, false, false, 1);
        advert.setLoadDelegate(new MRGSAdvert.LoadDelegate() {
            public void onAdvertisingLoaded() { heard.add("advert loaded"); }
            public void onAdvertisingLoadingError() { heard.add("advert loading error"); }
        });
        advert.setShowDelegate(skipped -> heard.add("advert finished, skipped: " + skipped));
        // Loading does not finish within this call, so await waits for the load delegate's line.
        advert.loadContent();
        await("advert loaded");
        advert.showContent();
        // showContent only records the activity start in Robolectric, so the activity is built
        // from that recorded intent and set up here.
        MRGSAdvertisingActivity shown = Robolectric.buildActivity(MRGSAdvertisingActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // Closing the shown advert through its button is expected to end it with skipped false.
        shown.findViewById(R.id.close_button).performClick();
        await("advert finished, skipped: false");
        // Stops the server once the flow is done; its recorded requests are still read afterwards.
        server.stop();

        System.out.println("The server received:");
        for (Object request : server.requests()) {
            System.out.println("  " + request);
        }
        System.out.println("The game's delegates heard:");
        for (String line : heard) {
            System.out.println("  " + line);
        }
    }

    /**
     * Tries up to 50 rounds, returning early once the line is heard. Each round blocks until an
     * empty task submitted to MRGSThreadUtil's executor has run, idles the main looper and sleeps
     * 20 ms. If the line never appears it returns after the last round without failing.
     */
    private void await(String line) throws Exception {
        for (int i = 0; i < 50 && !heard.contains(line); i++) {
            MRGSThreadUtil.getExecutor().submit(() -> {}).get();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Writes a solid green PNG of the given size. The quality of 100 does not matter, since PNG is
     * lossless.
     */
    private static void png(File file, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 160, 70));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
