/*
 * Robolectric test of the slider advert. Slot 71 loads campaigns a and b from a local GameServer,
 * MRGSAdvertisingSliderActivity shows them in a RecyclerView, and the test checks which
 * advertising requests the scrolling and tapping produce. The delegate must hear one load and one
 * finished show, and b still appears as the second item even though its images cannot be decoded.
 */
package ru.pelraro.mrgservice.advertising;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import local.gameserver.GameServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGService;

/** Instrumenting the package puts the controller's System.currentTimeMillis on the looper clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "ru.pelraro.mrgservice.advertising")
public class SliderTest {

    /**
     * Up to 50 rounds of waiting on an empty executor task and idling the main looper, stopping
     * early once the condition holds.
     */
    private static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            MRGSThreadUtil.getExecutor().submit(() -> {}).get();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Two seconds of looper time let the smooth scroll settle and also move the clock the tap
     * delay is measured on.
     */
    private static void scrollTo(RecyclerView list, int position) {
        list.smoothScrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Campaign "a" has real images, "b" files that are no image; the slider takes taps after 5 s. */
    @Test
    public void reportsItemsOnceIgnoresEarlyTapAndOpensLink() throws Exception {
        // With invalid image data disallowed, b's one-byte files fail to decode instead of
        // becoming placeholder bitmaps.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Application app = RuntimeEnvironment.getApplication();
        File dir = Files.createTempDirectory("slider").toFile();
        new File(dir, "a").mkdir();
        new File(dir, "b").mkdir();
        for (String name : new String[]{"landscape.png", "portrait.png"}) {
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "a/" + name));
            Files.write(new File(dir, "b/" + name).toPath(), "x".getBytes());
        }
        Files.write(new File(dir, "settings.json").toPath(), "{\"clickInSeconds\":5}".getBytes());
        GameServer server = new GameServer(dir);
        server.start();
        MRGSMap settings = new MRGSMap("serverUrl", server.url());
        settings.put("advertHost", server.filesUrl());
        MRGService.start(app, settings);
        List<String> heard = new Vector<>();
        // Unlike the single adverts, this one is built with true as its third argument, and it is
        // shown in the slider activity.
        MRGSAdvertImpl advert = new MRGSAdvertImpl(app, false, true, 71);
        advert.setLoadDelegate(new MRGSAdvert.LoadDelegate() {
            public void onAdvertisingLoaded() { heard.add("loaded"); }
            public void onAdvertisingLoadingError() { heard.add("error"); }
        });
        advert.setShowDelegate(skipped -> heard.add("finished " + skipped));
        advert.loadContent();
        // Waits for any delegate answer; the final assertion checks that it was "loaded".
        await(() -> !heard.isEmpty());
        advert.showContent();
        MRGSAdvertisingSliderActivity activity = Robolectric.buildActivity(MRGSAdvertisingSliderActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // The list is the first child of the first child of the activity's content view.
        RecyclerView list = (RecyclerView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(0);

        // This tap comes before the five-second delay, so the activity stays open.
        list.getLayoutManager().findViewByPosition(0).performClick();
        assertFalse(activity.isFinishing());
        // Three scrolls of two seconds each pass the five-second delay and show a, then b, then a,
        // then b again. The counts below still expect one advertisingShowRoller and one
        // advertisingBegin and one advertisingComplete per campaign.
        scrollTo(list, 1);
        scrollTo(list, 0);
        scrollTo(list, 1);
        // The tap on b now passes the delay, opens b's link and finishes the activity.
        list.getLayoutManager().findViewByPosition(1).performClick();
        assertEquals("https://game.example/campaign/b", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());

        await(() -> server.actions().contains("advertisingClick"));
        // The show is reported as finished and not skipped.
        assertEquals("[loaded, finished false]", heard.toString());
        List<String> actions = server.actions();
        assertEquals(1, Collections.frequency(actions, "advertisingShowRoller"));
        assertEquals(2, Collections.frequency(actions, "advertisingBegin"));
        assertEquals(2, Collections.frequency(actions, "advertisingComplete"));
        // The first advertisingFailed request the server received is for b.
        assertEquals("b", server.requests().get(actions.indexOf("advertisingFailed")).getJSONObject("POST").getString("campaignId"));
        server.stop();
    }
}
