package ru.pelraro.mrgservice.advertising;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseBooleanArray;

import java.lang.ref.WeakReference;
import java.util.List;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSTransferManager;
import ru.pelraro.mrgservice.advertising.data.MRGSAdvertisingSlider;
import ru.pelraro.mrgservice.advertising.requests.AdvertisingBeginRequest;
import ru.pelraro.mrgservice.advertising.requests.AdvertisingCompleteRequest;
import ru.pelraro.mrgservice.advertising.requests.AdvertisingFailedCampaign;

public class MRGSAdvertisingSliderController implements MRGSAdvertisingSnapHelper.OnSnapListener {

    private final MRGSAdvertisingSlider _slider;
    /**
     * Positions already reported as shown, so swiping back to an item does not send its requests
     * again.
     */
    private final SparseBooleanArray _showed = new SparseBooleanArray();
    private WeakReference<Activity> _context;
    private MRGSAdvertisingCampaign _clickedCampaign;
    private long _disableClicksUntil;

    public MRGSAdvertisingSliderController(Activity context, MRGSAdvertisingSlider slider) {
        _slider = slider;
        _context = new WeakReference<>(context);
        // getClickInSeconds converted to milliseconds; with 3 seconds, clicks within the first
        // 3000 ms after construction are ignored.
        _disableClicksUntil = System.currentTimeMillis() + 1000 * slider.getClickInSeconds();

        // The first item is visible right away without a snap, so it is recorded here.
        onShowSliderAtPosition(0);
    }

    /**
     * Finishes the slider activity and broadcasts the result.
     * If a slider item was clicked, its link is opened as well.
     */
    public void close() {
        Activity activity = _context.get();
        if (activity != null) {
            Intent broadcast = new Intent(MRGSAdvertisingActivity.ACTION_CALLBACK);
            broadcast.putExtra("ru.pelraro.mrgs.advertising.callback.slider", true);

            // The click extras are added before sending so the receiver can tell a click from a
            // plain close.
            if (_clickedCampaign != null) {
                addClickAction(broadcast);

                Uri lnk = Uri.parse(_clickedCampaign.getLink());
                MRGSLog.d("MRGSAdvertisingSliderController link click " + lnk.toString());
                Intent show = new Intent(Intent.ACTION_VIEW, lnk);
                // The link opens before this activity finishes, using the activity as the
                // launching context.
                // An empty link, or one that no installed app opens, still closes the slider as clicked.
                try {
                    activity.startActivity(show);
                } catch (ActivityNotFoundException e) {
                    MRGSLog.error("MRGSAdvertising no app opens link: " + lnk);
                }
            }
            LocalBroadcastManager.getInstance(activity).sendBroadcast(broadcast);
            // Nothing happens if the activity has already been collected, so no broadcast is sent
            // in that case.
            activity.finish();
        }
    }

    private void onShowSliderAtPosition(int position) {
        List<MRGSAdvertisingCampaign> campaigns = _slider.getCampaigns();
        // Positions past the campaign list are ignored rather than indexed.
        if (!_showed.get(position, false) && position < campaigns.size()) {
            _showed.put(position, true);

            MRGSAdvertisingCampaign campaign = campaigns.get(position);
            sendCampaignShowAction(campaign.getId());
        }
    }

    /**
     * Prepares and adds begin and complete requests to the MRGSTransferManager sending buffer.
     * @param id campaign id
     */
    private void sendCampaignShowAction(String id) {
        MRGSMap begin = AdvertisingBeginRequest.createRequest(id);
        MRGSMap end = AdvertisingCompleteRequest.createRequest(id);

        // Both the begin and the complete requests are queued at once when an item is first shown.
        MRGSTransferManager.addToSendingBuffer(begin);
        MRGSTransferManager.addToSendingBuffer(end);
    }


    /**
     * Prepare action for MRGSTransferManager with information of failed campaign
     * @param id campaign id
     * @param error of campaign process
     */
    public void sendCampaignFailed(String id, String error) {
        MRGSMap failedRequest = AdvertisingFailedCampaign
                .createRequest(id, error)
                .setStatus("campaign_failed")
                .build();
        MRGSTransferManager.addToSendingBuffer(failedRequest);
    }

    public void onClickSliderAtPosition(int position) {
        // ignore clicks until the click delay has passed
        if (System.currentTimeMillis() >= _disableClicksUntil) {
            // The position is not range-checked here, unlike in onShowSliderAtPosition.
            _clickedCampaign = _slider.getCampaigns().get(position);
            close();
        }
    }

    @Override
    public void onSnapToPosition(int position) {
        onShowSliderAtPosition(position);
    }

    private void addClickAction(Intent broadcast) {
        broadcast.putExtra(MRGSAdvertisingActivity.CLICKED, true);
        broadcast.putExtra("campaign_id", _clickedCampaign.getId());
    }
}
