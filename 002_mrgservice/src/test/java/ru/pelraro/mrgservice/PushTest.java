/*
 * Robolectric tests of push handling. Messages fed to MRGSFirebaseMessagingService become a
 * notification, or, while the app is active, only reach the delegate. Tapping the notification
 * reports to the delegate, opens the launcher activity and sends a clickPushNotification request
 * to the local GameServer. Every test starts the server and records delegate calls in heard;
 * tearDown drains the executor before stopping the server, then resets the active flag and the
 * delegate, which live in static state.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import com.google.firebase.messaging.RemoteMessage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import local.gameserver.GameServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The aps value is single-quoted JSON; the assertions expect its title, alert, badge number
     * and channel id to reach the notification.
     */
    static final String APS = "{'title':'Hi','alert':'Come back','badge':3,'sound':'coin','channelid':'news'}";
    GameServer server = new GameServer(null);
    List<List<Object>> heard = new ArrayList<>();
    NotificationManager m;
    ShadowNotificationManager nm;

    @Before
    public void setUp() throws Exception {
        server.start();
        // Each delegate call is stored as one list of its five arguments, so a whole call can be
        // compared with heard(tap).
        MRGSPushNotificationHandler.setDelegate((id, t, m, p, tap) -> heard.add(Arrays.asList(id, t, m, p, tap)));
        m = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        nm = shadowOf(m);
    }

    @After
    public void tearDown() throws Exception {
        // Waiting on an empty executor task first lets requests queued during the test reach this
        // server before it stops.
        MRGSThreadUtil.getExecutor().submit(() -> {}).get();
        server.stop();
        MRGService.instance()._isAppActive = false;
        MRGSPushNotificationHandler.setDelegate(null);
    }

    /**
     * pushIcon names a drawable of this library, which a later test expects to see as the small
     * icon.
     */
    void start(String appId) {
        MRGSMap s = new MRGSMap("appId", appId);
        s.put("pushIcon", "ic_banner_close");
        s.put("serverUrl", server.url());
        MRGService.start(RuntimeEnvironment.getApplication(), s);
    }

    /**
     * The arguments are key/value pairs put into the message bundle; an odd count throws when kv[i
     * + 1] runs past the end.
     */
    void push(String... kv) {
        Bundle b = new Bundle();
        b.putString("from", "sender");
        for (int i = 0; i < kv.length; i += 2) b.putString(kv[i], kv[i + 1]);
        Robolectric.setupService(MRGSFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(b));
    }

    /**
     * The standard push: ref 7 becomes notification id 7, with the aps above and params {'k':'v'}.
     */
    void push() {
        push("ref", "7", "aps", APS, "params", "{'k':'v'}");
    }

    /**
     * Counts the clickPushNotification requests the server received for notification 7.
     */
    long clicks() {
        return server.requests().stream().filter(r -> r.optJSONObject("GET").optString("action").equals("clickPushNotification")
                && r.optJSONObject("POST").optLong("pushArtikulId") == 7).count();
    }

    /**
     * Polls up to 50 rounds and then demands exactly n clicks, so extra clicks fail the test as
     * well.
     */
    void awaitClicks(int n) throws Exception {
        for (int i = 0; i < 50 && clicks() < n; i++) {
            MRGSThreadUtil.getExecutor().submit(() -> {}).get();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(n, clicks());
    }

    /**
     * Opens MRGSGCMActivity with the intent saved in notification 7's content PendingIntent, as a
     * tap would.
     */
    Activity tap() {
        return Robolectric.buildActivity(MRGSGCMActivity.class, shadowOf(nm.getNotification(7).contentIntent).getSavedIntent()).setup().get();
    }

    List<Object> heard(boolean tap) {
        return Arrays.asList(7, "Hi", "Come back", new MRGSMap("k", "v"), tap);
    }

    @Test
    public void pushWhileInactiveShowsNotification() throws Exception {
        start("app");
        push();
        Notification n = nm.getNotification(7);
        assertEquals("Hi", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", n.extras.getString(Notification.EXTRA_TEXT));
        // The badge value 3 from aps becomes the notification's number.
        assertEquals(3, n.number);
        assertEquals("news", n.getChannelId());
        // The channel created for the push is placed in the MRGS_DEFAULT_CHANNEL_GROUP group.
        assertEquals("MRGS_DEFAULT_CHANNEL_GROUP", m.getNotificationChannel("news").getGroup());
        assertEquals(Arrays.asList(heard(false)), heard);
        // One clickPushNotification request for 7 is expected after the push is shown, even though
        // nothing was tapped.
        awaitClicks(1);
    }

    @Test
    public void pushToNewProcessUsesKeptIcon() {
        start("app");
        // Clearing the icon, the context and the app id mimics a process started by the push
        // alone; the icon kept from the earlier start must still be used.
        MRGService.instance()._pushIcon = null;
        MRGService.setAppContext(null);
        MRGSApplication.instance().setAppId(null);
        push();
        assertEquals(R.drawable.ic_banner_close, nm.getNotification(7).getSmallIcon().getResId());
    }

    @Test
    public void unknownPushedIconFallsBackToAppIcon() {
        // The app icon is set so that the fallback for the unknown icon "nope" has a known
        // resource.
        RuntimeEnvironment.getApplication().getApplicationInfo().icon = android.R.drawable.sym_def_app_icon;
        start("app");
        push("ref", "7", "aps", APS, "params", "{'icon':'nope'}");
        assertEquals(android.R.drawable.sym_def_app_icon, nm.getNotification(7).getSmallIcon().getResId());
    }

    @Test
    public void pushWhileActiveOnlyTellsDelegate() {
        start("app");
        // Marking the app active makes the push reach only the delegate and post no notification.
        MRGService.instance()._isAppActive = true;
        push();
        assertTrue(nm.getAllNotifications().isEmpty());
        assertEquals(Arrays.asList(heard(false)), heard);
    }

    @Test
    public void tapTellsDelegateAndIsTracked() throws Exception {
        start("app");
        push();
        heard.clear();
        Application app = RuntimeEnvironment.getApplication();
        ComponentName game = new ComponentName(app, "Game");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // Registering a launcher activity gives the tap a component to start.
        pm.addActivityIfNotPresent(game);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(game, f);
        Activity a = tap();
        assertEquals(Arrays.asList(heard(true)), heard);
        assertEquals(game, shadowOf(a).getNextStartedActivity().getComponent());
        assertTrue(a.isFinishing());
        // The tap adds a second click request to the one sent when the push was shown.
        awaitClicks(2);

        // After a restart without an app id, the tapped click is expected to stay as pending
        // action 7.
        start(null);
        MRGSGCMImpl.removePendingNotificationAction();
        tap();
        assertEquals(7, MRGSGCMImpl.getPendingNotificationAction());
    }

    @Test
    public void newTokenIsSaved() {
        // Even with no app context, the token is expected to be stored and returned by
        // getPushToken.
        MRGService.setAppContext(null);
        Robolectric.setupService(MRGSFirebaseMessagingService.class).onNewToken("tok");
        assertEquals("tok", MRGSGCMImpl.getPushToken().get());
    }

    @Test
    public void badPushesShowNothing() {
        start("app");
        // A push without aps and a push whose aps is not JSON must both show nothing and never
        // reach the delegate.
        push("ref", "1", "params", "{}");
        push("ref", "2", "aps", "not json");
        assertTrue(nm.getAllNotifications().isEmpty());
        assertTrue(heard.isEmpty());
    }
}
