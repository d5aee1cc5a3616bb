/*
 * Robolectric tests of MRGSAdvertImpl against a local GameServer that serves campaign directories.
 * They cover loading into the cache dir, rejecting a campaign whose files fail their check,
 * showing an image and a skippable video in MRGSAdvertisingActivity, delayed clicks, and the
 * advertising requests sent along the way. advert writes the campaigns and points the service at
 * the server. load and await drive the executor and the main looper until the delegate reports,
 * and post reads the last POST the server received for an action.
 */
package ru.pelraro.mrgservice.advertising;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import local.gameserver.GameServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.R;

@RunWith(RobolectricTestRunner.class)
public class AdvertTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new Vector<>();
    private GameServer server;

    /** Campaigns "1" (image), "2" (video, skip after 1 s), "3" (image whose hashes are wrong) and "4" (image, no link, click after 1 s). */
    private MRGSAdvertImpl advert(boolean onlyVideo, int id) throws Exception {
        // The files are written again on every call, but the server is created only once per test,
        // so it keeps serving that test's first directory.
        File dir = Files.createTempDirectory("ads").toFile();
        for (String c : new String[]{"1", "2", "3", "4"}) {
            new File(dir, c).mkdir();
            write(dir, c + "/landscape.png", "L" + c);
            write(dir, c + "/portrait.png", "P" + c);
        }
        write(dir, "2/video.mp4", "V");
        write(dir, "2/settings.json", "{\"skipSeconds\":1}");
        write(dir, "3/settings.json", "{\"portraitImageHash\":\"0\",\"landscapeImageHash\":\"0\"}");
        write(dir, "4/settings.json", "{\"link\":\"\",\"clickInSeconds\":1}");
        if (server == null) {
            server = new GameServer(dir);
            server.start();
        }
        MRGSMap settings = new MRGSMap("serverUrl", server.url());
        // advertHost points file downloads at the server's file URL, which is separate from the
        // request URL.
        settings.put("advertHost", server.filesUrl());
        MRGService.start(app, settings);
        // The last argument is the slot id, and each test uses a different one.
        MRGSAdvertImpl advert = new MRGSAdvertImpl(app, onlyVideo, false, id);
        advert.setLoadDelegate(new MRGSAdvert.LoadDelegate() {
            public void onAdvertisingLoaded() { heard.add("loaded"); }
            public void onAdvertisingLoadingError() { heard.add("error"); }
        });
        advert.setShowDelegate(skipped -> heard.add("finished " + skipped));
        return advert;
    }

    private static void write(File dir, String name, String text) throws Exception {
        Files.write(new File(dir, name).toPath(), text.getBytes());
    }

    private void load(MRGSAdvertImpl advert) throws Exception {
        // heard is cleared first so that a "loaded" from an earlier load cannot end the wait at
        // once.
        heard.clear();
        advert.loadContent();
        await(() -> heard.contains("loaded"));
    }

    private static void await(BooleanSupplier done) throws Exception {
        // After 50 rounds it gives up silently; the caller's assertions then fail.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            MRGSThreadUtil.getExecutor().submit(() -> {}).get();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** POST of the last request the server got with this action. */
    private JSONObject post(String action) throws Exception {
        await(() -> server.actions().contains(action));
        // The last matching request is taken because one action can be sent several times within a
        // test.
        return server.requests().get(server.actions().lastIndexOf(action)).getJSONObject("POST");
    }

    private MRGSAdvertisingActivity launch() {
        // Builds the activity from the next intent the application started, which showContent is
        // expected to have queued.
        return Robolectric.buildActivity(MRGSAdvertisingActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    @After
    public void stop() throws Exception {
        // what the last step queued reaches this server, not the next test's
        shadowOf(Looper.getMainLooper()).idle();
        MRGSThreadUtil.getExecutor().submit(() -> {}).get();
        server.stop();
    }

    @Test
    public void loadsCampaignAndRejectsBrokenFile() throws Exception {
        MRGSAdvertImpl advert = advert(false, 51);
        load(advert);
        assertTrue(advert.canShowContent());
        // Loaded files land in the cache dir under the campaign id.
        assertTrue(new File(app.getCacheDir(), "1/portrait.png").exists());

        heard.clear();
        // Forcing campaign 3 sends advertisingTestCheck with that id; its files fail their check,
        // so the only report is an error.
        advert.loadContentForceCampaign(3, false, false);
        await(() -> heard.contains("error"));
        assertEquals("[error]", heard.toString());
        assertEquals(3, post("advertisingTestCheck").getInt("campaignId"));
    }

    @Test
    public void showsStaticThenVideo() throws Exception {
        MRGSAdvertImpl advert = advert(false, 52);
        load(advert);
        advert.showContent();
        // Closing the image counts as a completed show, not a skipped one, and the campaign's
        // cached directory is removed afterwards.
        launch().findViewById(R.id.close_button).performClick();
        await(() -> heard.contains("finished false"));
        assertEquals("1", post("advertisingComplete").getString("campaignId"));
        assertFalse(post("advertisingComplete").getBoolean("skipped"));
        assertFalse(new File(app.getCacheDir(), "1").exists());

        load(advert);
        advert.showContent();
        // Tapping the image starts a view intent for the campaign link and reports
        // advertisingClick.
        launch().findViewById(R.id.image).performClick();
        Intent link = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://game.example/campaign/1", link.getDataString());
        assertEquals("1", post("advertisingClick").getString("campaignId"));

        MRGSAdvertImpl video = advert(true, 53);
        load(video);
        // Registers a frame for the cached video's path with the media metadata shadow before the
        // video is shown.
        ShadowMediaMetadataRetriever.addFrame(new File(app.getCacheDir(), "2/video.mp4").getAbsolutePath(), 1,
                Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));
        heard.clear();
        video.showContent();
        MRGSAdvertisingActivity shown = launch();
        View close = shown.findViewById(R.id.close_button);
        assertFalse(shown.isFinishing());
        // The close button stays hidden until the one second of skipSeconds has passed on the
        // looper clock; closing after that counts as skipped.
        assertEquals(View.GONE, close.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        await(() -> heard.contains("finished true"));
        assertTrue(post("advertisingComplete").getBoolean("skipped"));
    }

    @Test
    public void staticClickWaitsForDelayAndSurvivesMissingBrowser() throws Exception {
        MRGSAdvertImpl advert = advert(false, 55);
        advert.loadContentForceCampaign(4, false, false);
        await(() -> heard.contains("loaded"));
        advert.showContent();
        MRGSAdvertisingActivity shown = launch();
        // With activity checking on, starting an activity that has no handler throws; the click
        // must survive this, because campaign 4 has an empty link.
        shadowOf(app).checkActivities(true);
        View image = shown.findViewById(R.id.image);
        // A tap before the one second of clickInSeconds is ignored. After a real one-second sleep,
        // the second tap finishes the activity and reports the click.
        image.performClick();
        assertFalse(shown.isFinishing());
        Thread.sleep(1000);
        image.performClick();
        assertTrue(shown.isFinishing());
        assertEquals("4", post("advertisingClick").getString("campaignId"));
        await(() -> heard.contains("finished false"));
    }

    @Test
    public void reportsVanishedFilesAndUnfinishedShow() throws Exception {
        MRGSAdvertImpl advert = advert(false, 54);
        load(advert);
        // Deleting a cached file turns canShowContent false and reports advertisingFailed with
        // status campaign_no_files.
        new File(app.getCacheDir(), "1/portrait.png").delete();
        assertFalse(advert.canShowContent());
        assertEquals("campaign_no_files", post("advertisingFailed").getString("status"));

        load(advert);
        advert.showContent();
        // Loading again while a show is still open reports that show as advertisingUncompleted;
        // the close below ends the activity that is still open.
        advert.loadContent();
        assertEquals("1", post("advertisingUncompleted").getString("campaignId"));
        launch().findViewById(R.id.close_button).performClick();
    }
}
