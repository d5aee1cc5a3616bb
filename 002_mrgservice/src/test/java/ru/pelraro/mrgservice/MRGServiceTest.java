/*
 * Robolectric tests of the service against a local GameServer. They cover a slot's content check
 * reaching only the advert of that slot, a pending push click sent once an app id is known, JSON
 * parsing and round-trips through MRGSMap, and a request that failed to send staying buffered for
 * the next send. start points the service at the server, and await drives the work executor and
 * the main looper until a condition holds.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import local.gameserver.GameServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.mrgservice.advertising.MRGSAdvertImpl;

@RunWith(RobolectricTestRunner.class)
public class MRGServiceTest {

    /**
     * Each call starts the service again with this server's URL and the given app id.
     */
    private static GameServer start(File adverts, String appId) throws Exception {
        GameServer server = new GameServer(adverts);
        server.start();
        MRGSMap settings = new MRGSMap("serverUrl", server.url());
        settings.put("appId", appId);
        MRGService.start(RuntimeEnvironment.getApplication(), settings);
        return server;
    }

    /**
     * Each round waits for an empty task on the service executor and then idles the main looper,
     * so that work queued on either side can run. After 50 rounds of about 20 ms it returns
     * silently and leaves any failure to the assertions.
     */
    private static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 50; i++) {
            MRGSThreadUtil.getExecutor().submit(() -> {}).get();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
    }

    /**
     * Builds the same GET/POST shape the advertising requests use, with an empty POST.
     */
    private static MRGSMap request(String action) {
        MRGSMap request = new MRGSMap("GET", new MRGSMap("action", action));
        request.put("POST", new MRGSMap());
        return request;
    }

    @Test
    public void checkReachesServerAndItsAnswerTheAdvertOfThatId() throws Exception {
        File dir = Files.createTempDirectory("ads").toFile();
        new File(dir, "c1").mkdir();
        Files.write(new File(dir, "c1/landscape.png").toPath(), new byte[]{1});
        Files.write(new File(dir, "c1/portrait.png").toPath(), new byte[]{2});
        GameServer server = start(dir, "7");
        MRGSMap[] got = new MRGSMap[2];
        // A second advert on slot 4 exists only so the test can check that the answer for slot 5
        // is not delivered to it.
        MRGSAdvertImpl other = new MRGSAdvertImpl(RuntimeEnvironment.getApplication(), false, false, 4) {
            @Override
            public void processContentCheck(MRGSMap data, boolean isSlider) { got[1] = data; }
        };
        MRGSAdvertImpl advert = new MRGSAdvertImpl(RuntimeEnvironment.getApplication(), false, false, 5) {
            @Override
            public void processContentCheck(MRGSMap data, boolean isSlider) { got[0] = data; }
        };
        advert.loadContent();
        await(() -> got[0] != null);
        server.stop();
        // The answer is campaign c1, the only campaign directory created above.
        assertEquals("c1", got[0].valueForKey("id"));
        assertNull(got[1]);
        assertNotNull(other);
    }

    @Test
    public void pendingClickIsSentAtStartWithAppId() throws Exception {
        // The service is started first without an app id, so the click recorded next has to wait.
        MRGService.start(RuntimeEnvironment.getApplication(), new MRGSMap());
        MRGSGCMImpl.trackNotificationReceive(42);
        GameServer server = start(null, "7");
        await(() -> server.actions().contains("clickPushNotification"));
        server.stop();
        int i = server.actions().indexOf("clickPushNotification");
        // The click's POST carries the notification id recorded earlier, and once the click is
        // sent no pending action remains.
        assertEquals(42, server.requests().get(i).getJSONObject("POST").getInt("pushArtikulId"));
        assertFalse(MRGSGCMImpl.hasPendingNotificationAction());
    }

    @Test
    public void jsonBadTextGivesNullAndNestedMapsRoundTrip() {
        // Truncated JSON and a top-level array both give null instead of throwing.
        assertNull(MRGSJson.mapWithString("{\"a\":"));
        assertNull(MRGSJson.mapWithString("[1]"));
        MRGSMap map = new MRGSMap("n", 1);
        map.put("inner", new MRGSMap("list", Arrays.asList("x", true, new MRGSMap("b", 2))));
        assertEquals(map, MRGSJson.mapWithString(map.asJsonString()));
    }

    @Test
    public void requestNotSentStaysForTheNextSend() throws Exception {
        // The server stops at once, so the request buffered next cannot be delivered.
        start(null, "7").stop();
        MRGSTransferManager.addToSendingBuffer(request("kept"));
        // One round gives the failed send its chance to run before a new server starts.
        await(() -> true);
        GameServer server = start(null, "7");
        MRGSTransferManager.addToSendingBuffer(request("next"));
        await(() -> server.actions().contains("next"));
        server.stop();
        int i = server.actions().indexOf("kept");
        // The kept request arrives first, directly followed by the one added later.
        assertEquals(Arrays.asList("kept", "next"), server.actions().subList(i, i + 2));
    }
}
