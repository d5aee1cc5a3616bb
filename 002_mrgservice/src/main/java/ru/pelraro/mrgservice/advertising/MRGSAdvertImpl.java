/*
 * Manages one advertising slot, identified by id, that asks the server for a campaign or a slider,
 * downloads its files and shows them. loadContent queues a check request through
 * MRGSTransferManager. processContentCheck takes the reply, stores the campaign or slider, and has
 * MRGSAdvertisingLoader download it into the cache directory. The loader's callbacks reach the
 * LoadDelegate on the UI thread. showContent confirms the files are present, registers a local
 * broadcast receiver and starts an activity. That activity's callback broadcast drives click
 * reporting, completion reporting, cache cleanup and the ShowDelegate. A per-slot preference key
 * records a campaign whose show began, and the next load reports it as uncompleted if it is still
 * there.
 */
package ru.pelraro.mrgservice.advertising;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGSTransferManager;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.advertising.data.MRGSAdvertisingSlider;
import ru.pelraro.mrgservice.advertising.requests.AdevertisingShowRollerRequest;
import ru.pelraro.mrgservice.advertising.requests.AdvertisingBeginRequest;
import ru.pelraro.mrgservice.advertising.requests.AdvertisingCheckRequest;
import ru.pelraro.mrgservice.advertising.requests.AdvertisingClickAction;
import ru.pelraro.mrgservice.advertising.requests.AdvertisingCompleteRequest;
import ru.pelraro.mrgservice.advertising.requests.AdvertisingFailedCampaign;
import ru.pelraro.mrgservice.advertising.requests.AdvertisingTestChecktRequest;
import ru.pelraro.mrgservice.advertising.requests.AdvertisingUncompletedRequest;
import ru.pelraro.mrgservice.utils.MRGSPair;

public class MRGSAdvertImpl implements MRGSAdvert, MRGSAdvertisingLoader.MRGSAdvertisingLoadingDelegate {

    /**
     * Downloads, checks and removes the cached files for the current campaign or slider, and calls
     * back into this object as its delegate.
     */
    private MRGSAdvertisingLoader loader;
    private LoadDelegate loadDelegate;
    private ShowDelegate showDelegate;
    /**
     * Held weakly. Every use checks get() and skips the work when the context is gone.
     */
    private WeakReference<Context> context;
    /**
     * Result of the last check reply. When both this and _slider are set, the slider wins in
     * canShowContent and showContent. Each is cleared by its own completion callback.
     */
    private MRGSAdvertisingCampaign _campaign;
    private MRGSAdvertisingSlider _slider;
    private boolean onlyVideo;
    /**
     * Stays empty until the UI-thread task from the constructor runs, so a click reported before
     * then sends "".
     */
    private String userAgentString = "";
    private boolean roller;
    private int contentId;
    private int id;

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(MRGSAdvertisingActivity.ACTION_CALLBACK)) {
                // The slider flag decides whether sliderComplete or campaignComplete runs. A click
                // is reported first and independently, using the campaign_id extra.
                boolean sliderFinished = intent.getBooleanExtra("ru.pelraro.mrgs.advertising.callback.slider", false);
                String campaignId = intent.getStringExtra("campaign_id");

                if (intent.getBooleanExtra(MRGSAdvertisingActivity.CLICKED, false)) {
                    advertisingClicked(campaignId);
                }

                if (sliderFinished) {
                    sliderComplete();
                } else {
                    boolean skipped = intent.getBooleanExtra(MRGSAdvertisingActivity.SKIPPED, false);
                    String payload = intent.getStringExtra(MRGSAdvertisingActivity.PAYLOAD);
                    campaignComplete(skipped, payload);
                }
            }
            // Unregistering after any broadcast means each show gets one callback. The next
            // showContent registers again.
            unRegisterReceiver();
        }
    };

    public MRGSAdvertImpl(final Context ctx, boolean onlyVideo, boolean roller, int id) {
        MRGSLog.vp("MRGSAdvertImpl " + onlyVideo + "id: " + id + "has context: " + (ctx != null ? "yes" : "no"));

        this.loader = new MRGSAdvertisingLoader(this);
        this.context = new WeakReference<Context>(ctx);
        this.onlyVideo = onlyVideo;
        this.id = id;
        this.roller = roller;
        MRGSTransferManager.registerAdvert(id, this);
        // A WebView must be created on the UI thread, so the user agent is captured later. The
        // Runnable holds ctx strongly until it runs.
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                WebView wv = new WebView(ctx);
                userAgentString = wv.getSettings().getUserAgentString();
            }
        });
    }

    @Override
    public void setLoadDelegate(LoadDelegate delegate) {
        this.loadDelegate = delegate;
    }

    @Override
    public void setShowDelegate(ShowDelegate delegate) {
        this.showDelegate = delegate;
    }

    @Override
    public void loadContent() {
        MRGSLog.function();


        MRGSLog.vp("MRGSAdvertImpl.loadContent only video: " + onlyVideo + " id: " + id);

        // A campaign whose show began but never completed, for example because the process died
        // mid-show, is reported once, and its key is then cleared.
        String uncompletedCampaign = getShowCampaign();
        if (uncompletedCampaign != null) {
            reportUncompletedCampaign(uncompletedCampaign);
            resetShowCampaign();
        }


        // The request is only queued here. Its answer arrives later through processContentCheck.
        MRGSMap request = new AdvertisingCheckRequest.Builder()
                .addAdvertisingId(id)
                .enableSlider(roller)
                .checkOnlyVideo(onlyVideo)
                .build();
        MRGSTransferManager.addToSendingBuffer(request);
    }

    /**
     * Overwrites the roller and onlyVideo fields, so later loadContent calls also use these
     * values.
     */
    public void loadContentForceCampaign(int campaignId, boolean roller, boolean onlyVideo) {
        MRGSLog.function();
        this.roller = roller;
        this.onlyVideo = onlyVideo;

        MRGSLog.vp("MRGSAdvertImpl.loadContentForceCampaign: " + campaignId + " roller: " + roller + " only video: " + onlyVideo + " id: " + id);

        String uncompletedCampaign = getShowCampaign();
        if (uncompletedCampaign != null) {
            reportUncompletedCampaign(uncompletedCampaign);
            resetShowCampaign();
        }
        MRGSMap request = new AdvertisingTestChecktRequest.Builder()
                .addAdvertisingId(id)
                .enableSlider(roller)
                .setCampaignId(campaignId)
                .checkOnlyVideo(onlyVideo)
                .build();
        MRGSTransferManager.addToSendingBuffer(request);
    }

    /**
     * Written when a show begins and removed in campaignComplete; sliders never write it. Each
     * slot keeps its own key, so one slot's load does not report another slot's running show.
     */
    private void saveShowCampaign() {
        SharedPreferences preferences = MRGService.getSharedPreferences("MRGSAdvertising");
        SharedPreferences.Editor editor = preferences.edit();
        // For slot 3 the key is "MRGSAdvertisingShowCampaign3". apply writes in the background.
        editor.putString("MRGSAdvertisingShowCampaign" + id, _campaign.getId());
        editor.apply();
    }

    private void resetShowCampaign() {
        SharedPreferences preferences = MRGService.getSharedPreferences("MRGSAdvertising");
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("MRGSAdvertisingShowCampaign" + id);
        editor.apply();
    }

    private String getShowCampaign() {
        SharedPreferences preferences = MRGService.getSharedPreferences("MRGSAdvertising");
        // Null when no show is pending for this slot.
        return preferences.getString("MRGSAdvertisingShowCampaign" + id, null);
    }

    private void reportUncompletedCampaign(String campaignId) {
        MRGSLog.function();
        MRGSMap request = AdvertisingUncompletedRequest.createRequest(campaignId);
        MRGSTransferManager.addToSendingBuffer(request);
    }

    private void sendCampaignShowAction(String campaignId) {
        MRGSLog.function();
        MRGSMap request = AdvertisingBeginRequest.createRequest(campaignId);
        MRGSTransferManager.addToSendingBuffer(request);
    }

    private void sendSliderShowAction(String sliderId) {
        MRGSLog.function();
        MRGSMap request = AdevertisingShowRollerRequest.createRequest(sliderId);
        MRGSTransferManager.addToSendingBuffer(request);
    }

    /**
     * Checks, in order, that the context is alive, that the loader has content, and then that the
     * slider's or campaign's files are still in the cache. Missing files queue a failure report on
     * every call until new content is loaded.
     */
    @Override
    public boolean canShowContent() {
        MRGSLog.function();
        Context ctx = context.get();
        if (ctx == null) {
            return false;
        }
        if (!loader.isContentAvailable()) {
            return false;
        }
        if (_slider != null) {
            if (loader.exists(_slider, ctx.getCacheDir())) {
                return true;
            } else {
                MRGSMap failedRequest = AdvertisingFailedCampaign
                        .createRequest(_slider.getId(), "Error showing slider. Content was loaded, but now there is no files")
                        .setStatus("slider_no_files")
                        .build();
                MRGSTransferManager.addToSendingBuffer(failedRequest);
                return false;
            }
        } else if (_campaign != null) {
            if (loader.exists(_campaign, ctx.getCacheDir())) {
                return true;
            } else {
                MRGSMap failedRequest = AdvertisingFailedCampaign.createRequest(_campaign.getId(), "Error showing campaign. Content was loaded, but now there is no files")
                        .setStatus("campaign_no_files")
                        .build();
                MRGSTransferManager.addToSendingBuffer(failedRequest);
                return false;
            }

        } else {
            // Nothing has been loaded for this slot.
            return false;
        }
    }

    private void showCampaign(Context ctx, int flags, String payload) {
        sendCampaignShowAction(_campaign.getId());

        // The key is saved before the activity starts, so a show that is interrupted is found on
        // the next load.
        saveShowCampaign();
        // bit 1 of flags requests fullscreen
        boolean showInFullScreen = (flags & 1) != 0;
        if (_campaign.getType().equals(MRGSAdvertisingCampaign.ContentType.VIDEO)) {
            MRGSAdvertisingActivity.showVideo(ctx, _campaign, showInFullScreen, payload);
        } else {
            MRGSAdvertisingActivity.showStatic(ctx, _campaign, showInFullScreen, payload);
        }
    }

    private void showSlider(Context context, int flags, String payload) {
        sendSliderShowAction(_slider.getId());
        // Uses the same lowest-bit test as showCampaign: flags 3 shows fullscreen, flags 2 does
        // not.
        boolean showInFullScreen = (flags & 1) != 0;
        MRGSAdvertisingSliderActivity.startActivity(context, _slider, showInFullScreen);
    }

    @Override
    public void showContent() {
        // flags 1 sets the lowest bit, so the default is fullscreen with an empty payload.
        showContent(1, "");
    }

    @Override
    public void showContent(String developerPayload) {
        showContent(1, developerPayload);
    }

    @Override
    public void showContent(int flags, String payload) {
        MRGSLog.function();
        Context ctx = context.get();
        // When content cannot be shown, nothing happens and no delegate is called.
        if (canShowContent()) {
            // The receiver is registered before the activity launches so its callback is not
            // missed. registerReceiver first unregisters, so repeated shows never leave two
            // registrations.
            registerReceiver();
            if (_slider != null) {
                showSlider(ctx, flags, payload);
            } else if (_campaign != null) {
                showCampaign(ctx, flags, payload);
            }
        }
    }

    @Override
    public void onContentLoaded() {
        MRGSLog.vp("MRGSAdvertising content loaded");
        // When the loader reports no available content, the LoadDelegate gets neither callback.
        if (loader.isContentAvailable()) {
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loadDelegate != null) {
                        loadDelegate.onAdvertisingLoaded();
                    }
                }
            });
        }
    }

    @Override
    public void onContentLoadingFailed(FileLoader.LoadingStatus error) {
        MRGSLog.error("MRGSAdvertising can not load content " + error);
        // Posted to the UI thread. loadDelegate is read when the Runnable runs, not when it is
        // posted.
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadDelegate != null) {
                    loadDelegate.onAdvertisingLoadingError();
                }
            }
        });

    }

    private void registerReceiver() {
        Context ctx = context.get();
        if (ctx != null) {
            LocalBroadcastManager.getInstance(ctx).unregisterReceiver(broadcastReceiver);
            IntentFilter filter = new IntentFilter(MRGSAdvertisingActivity.ACTION_CALLBACK);
            LocalBroadcastManager.getInstance(ctx).registerReceiver(broadcastReceiver, filter);
        }
    }

    private void unRegisterReceiver() {
        Context ctx = context.get();
        if (ctx != null) {
            LocalBroadcastManager.getInstance(ctx).unregisterReceiver(broadcastReceiver);
        }
    }


    /**
     * isSlider picks the parser. A map that parses to null is only logged.
     */
    public void processContentCheck(MRGSMap data, boolean isSlider) {
        if (!isSlider) {
            processCampaign(MRGSAdvertisingCampaign.fromMRGSMap(data));
        } else {
            processSlider(MRGSAdvertisingSlider.fromMRGSMap(data));

        }
    }

    public void processCampaign(MRGSAdvertisingCampaign campaign) {
        if (campaign != null) {
            _campaign = campaign;
            // In this method the chosen image and its path serve only the log line. The loader
            // handles the download.
            MRGSPair<String, String> image =
                    MRGSAdvertisingUtils
                            .getSuitableImagePath(_campaign, MRGSDevice.instance().getApplicationWidth(),
                                    MRGSDevice.instance().getApplicationHeight());
            MRGSLog.vp("MRGSAdvertising processContent for campaign: " + image.second
                    + ", id: " + _campaign.getId() + ", url: " + image.first);
            Context ctx = context.get();
            // Without a context the campaign is stored but nothing is downloaded.
            if (ctx != null) {
                File cacheDir = ctx.getCacheDir();
                loader.loadContent(_campaign, cacheDir);
            }
        } else {
            MRGSLog.vp("MRGSAdvertising processContent for campaign: empty or incorrect");
        }
    }

    public void processSlider(MRGSAdvertisingSlider slider) {
        if (slider != null) {
            _slider = slider;
            MRGSLog.vp("MRGSAdvertising processContent for slider id: " + _slider.getId());
            Context ctx = context.get();
            if (ctx != null) {
                File cacheDir = ctx.getCacheDir();
                loader.loadContent(_slider, cacheDir);
            }
        } else {
            MRGSLog.vp("MRGSAdvertising processContent for slider: empty or incorrect");
        }
    }

    /**
     * Deletes the cached files of each campaign in the slider and clears the slider. The
     * ShowDelegate always receives false, even when no slider was set.
     */
    private void sliderComplete() {
        MRGSLog.function();
        if (_slider != null) {
            MRGSLog.vp("MRGSAdvertising sliderComplete id: " + _slider.getId());
            List<MRGSAdvertisingCampaign> campaigns = _slider.getCampaigns();

            for (MRGSAdvertisingCampaign campaign : campaigns) {
                deleteCampaignResources(campaign);
            }
            _slider = null;
        }

        if (showDelegate != null) {
            showDelegate.onAdvertisingFinished(false);
        }
    }

    private void deleteCampaignResources(MRGSAdvertisingCampaign campaign) {
        Context ctx = context.get();
        if (ctx != null) {
            File cacheDir = ctx.getCacheDir();
            loader.removeContent(campaign, cacheDir);
        }
    }

    /**
     * Order: clear the pending-show key, queue the completion report with skipped and payload,
     * delete the cached files, notify, then drop the campaign. With no campaign the ShowDelegate
     * is still told.
     */
    private void campaignComplete(boolean skipped, String payload) {
        if (_campaign != null) {

            resetShowCampaign();

            MRGSLog.vp("MRGSAdvertising campaignComplete id: " + _campaign.getId() + " skipped: " + skipped);
            MRGSMap request = AdvertisingCompleteRequest.createRequest(_campaign.getId(), skipped, payload);

            MRGSTransferManager.addToSendingBuffer(request);
            deleteCampaignResources(_campaign);
            if (showDelegate != null) {
                showDelegate.onAdvertisingFinished(skipped);
            }
            _campaign = null;
        } else if (showDelegate != null) {
            showDelegate.onAdvertisingFinished(skipped);
        }
    }

    private void advertisingClicked(String campaignId) {
        MRGSLog.vp("MRGSAdvertising advertisingClicked id: " + campaignId);
        // Sends the user agent captured in the constructor.
        MRGSMap request = AdvertisingClickAction.createRequest(campaignId, userAgentString);
        MRGSTransferManager.addToSendingBuffer(request);
    }
}
