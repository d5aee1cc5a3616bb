package ru.pelraro.mrgservice.advertising;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.advertising.data.MRGSAdvertisingSlider;
import ru.pelraro.mrgservice.utils.MRGSPair;

/**
 * Loads content files for {@link ru.pelraro.mrgservice.advertising.data.MRGSAdvertisingSlider}
 * campaigns. The image is chosen according to the application size on the device,
 * the video is loaded if the campaign has one.
 */
public class MRGSAdvertisingLoader implements FileLoader.FileLoadingDelegate {

    /**
     * MRGS advertising load status
     */
    interface MRGSAdvertisingLoadingDelegate {

        /**
         * Slider content loaded
         */
        void onContentLoaded();

        /**
         * Slider content failed
         * @param error content loading status explanation
         */
        void onContentLoadingFailed(FileLoader.LoadingStatus error);
    }

    /**
     * Set true when any campaign finishes or is found cached, and cleared only by an invalid
     * request or removeContent; a later campaign failure leaves it true.
     */
    private boolean _contentLoaded;
    /**
     * Set when a download of the current slider or campaign fails, so its content never counts
     * as available; cleared when new content starts loading.
     */
    private boolean _contentFailed;
    private MRGSAdvertisingLoadingDelegate _delegate;
    /**
     * In-flight download tasks keyed by campaign id; an entry is removed when its task reports
     * success or failure, so an empty map means nothing is pending.
     */
    private TreeMap<String, FileLoader.LoadingTask> _tasks;

    MRGSAdvertisingLoader(MRGSAdvertisingLoadingDelegate delegate) {
        _tasks = new TreeMap<>();
        _delegate = delegate;
    }

    /**
     * Loading media resources for slider
     * @param slider slider which need to load content (images and video if exists)
     * @param cacheDir cache folder path for content
     */
    void loadContent(MRGSAdvertisingSlider slider, File cacheDir) {
        _contentFailed = false;
        List<MRGSAdvertisingCampaign> campaigns = slider.getCampaigns();
        for (MRGSAdvertisingCampaign campaign: campaigns) {
            loadCampaign(campaign, cacheDir);
        }
    }

    /**
     * Loading media resources for campaign
     * @param campaign campaign which need to load content (images and video if exists)
     * @param cacheDir cache folder path to store content files
     */
    void loadContent(MRGSAdvertisingCampaign campaign, File cacheDir) {
        _contentFailed = false;
        loadCampaign(campaign, cacheDir);
    }

    /**
     * Loads all resources for campaign object
     * @param campaign for load resources
     * @param cacheDir cache folder path to store content
     */
    void loadCampaign(MRGSAdvertisingCampaign campaign, File cacheDir) {
        if (null == campaign || null == cacheDir) {
            return;
        }

        MRGSPair<String, String> image = MRGSAdvertisingUtils.getSuitableImagePath(
                campaign,
                MRGSDevice.instance().getApplicationWidth(),
                MRGSDevice.instance().getApplicationHeight());
        String imageFileName = MRGSAdvertisingUtils.getImageFileName(campaign, MRGSDevice.instance());
        String videoFileName = MRGSAdvertisingUtils.getVideoFileName(campaign, MRGSDevice.instance());

        if (imageFileName == null) {
            _contentLoaded = false;
            _delegate.onContentLoadingFailed(FileLoader.LoadingStatus.INVALID_REQUEST);
            return;
        }

        // A cached campaign counts as loaded only if every expected file exists and matches its
        // MD5 hash, so a partial or corrupt download is fetched again.
        if (!exists(campaign, cacheDir)) {
            File campaignDir = new File(cacheDir, campaign.getId());
            //noinspection ResultOfMethodCallIgnored
            campaignDir.mkdirs();

            ArrayList<FileLoader.Job> data = new ArrayList<>();
            // image.first is the source URL and image.second the expected hash, for the image
            // variant chosen from the application's current width and height.
            data.add(new FileLoader.Job(image.first, new File(campaignDir, imageFileName),
                    image.second));
            if (videoFileName != null) {
                data.add(new FileLoader.Job(campaign.getVideoUrl(), new File(campaignDir, videoFileName),
                        campaign.getVideoHash()));
            }
            // Reusing a campaign id replaces the earlier task's entry in _tasks, and the first
            // completion for that id removes it.
            FileLoader.LoadingTask task = new FileLoader.LoadingTask(campaign.getId(), data, this);
            _tasks.put(campaign.getId(), task);
            // Runs on the shared MRGS executor; results come back through onContentLoaded(String)
            // or onContentLoadingFailed.
            task.executeOnExecutor(MRGSThreadUtil.getExecutor());
        } else {
            // The delegate is notified once per campaign, so loading a slider of N cached
            // campaigns calls onContentLoaded N times.
            _contentLoaded = true;
            _delegate.onContentLoaded();
        }
    }

    /**
     * Successfully loaded content for campaign
     * @param id campaign id
     */
    @Override
    public void onContentLoaded(String id) {
        _contentLoaded = true;
        _tasks.remove(id);
        _delegate.onContentLoaded();
    }

    /**
     * Loading of content for campaign failed
     * @param id campaign id
     * @param error loading content failed explanation
     */
    @Override
    public void onContentLoadingFailed(String id, FileLoader.LoadingStatus error) {
        _contentFailed = true;
        _tasks.remove(id);
        _delegate.onContentLoadingFailed(error);
    }

    /**
     * Checks loading status for campaigns
     * @return true if content loaded for each campaign
     */
    boolean isContentAvailable() {
        // True only when at least one campaign has loaded, none failed and no download is still
        // running; with three campaigns and one pending this is false.
        return _contentLoaded && !_contentFailed && _tasks.size() == 0;
    }

    /**
     * Checks stored content according to {@link MRGSAdvertisingCampaign}
     * @param slider slider object for content
     * @param cacheDir content directory
     * @return true if content exists in slider's directory at cacheDir
     */
    public boolean exists(MRGSAdvertisingSlider slider, File cacheDir) {
        if (null == slider || null == cacheDir) {
            return false;
        }

        // Starts true, so a slider with no campaigns counts as existing.
        boolean exists = true;
        List<MRGSAdvertisingCampaign> campaigns = slider.getCampaigns();
        for (MRGSAdvertisingCampaign campaign: campaigns) {
            exists &= exists(campaign, cacheDir);
        }
        return exists;
    }

    /**
     * Checks stored content according to {@link MRGSAdvertisingCampaign}
     * @param campaign campaign object for content
     * @param cacheDir content directory
     * @return true if content exists in campaign's directory at cacheDir
     */
    public boolean exists(MRGSAdvertisingCampaign campaign, File cacheDir) {
        File campaignDir = new File(cacheDir, campaign.getId());
        if (!campaignDir.exists()) {
            return false;
        }

        // Stays false when no image file name applies, so a campaign whose only content is video
        // never counts as cached.
        boolean exists = false;
        MRGSPair<String, String> image = MRGSAdvertisingUtils.getSuitableImagePath(
                campaign,
                MRGSDevice.instance().getApplicationWidth(),
                MRGSDevice.instance().getApplicationHeight());
        String imageFileName = MRGSAdvertisingUtils.getImageFileName(campaign, MRGSDevice.instance());
        String videoFileName = MRGSAdvertisingUtils.getVideoFileName(campaign, MRGSDevice.instance());

        if (imageFileName != null) {
            File dataFile = new File(campaignDir, imageFileName);
            // A hash mismatch is treated the same as a missing file.
            exists = dataFile.exists() && image.second.equals(MRGS.md5File(dataFile.getAbsolutePath()));
        }
        if (videoFileName != null) {
            File dataFile = new File(campaignDir, videoFileName);
            exists &= dataFile.exists() && campaign.getVideoHash().equals(MRGS.md5File(dataFile.getAbsolutePath()));
        }
        return exists;
    }

    /**
     * Removes stored content from file system
     * @param campaign campaign object for data
     * @param cacheDir content directory
     */
    public void removeContent(MRGSAdvertisingCampaign campaign, File cacheDir) {
        String imageFilePath = MRGSAdvertisingUtils.getImageLocalFilePath(campaign, cacheDir);
        String videoFilePath = MRGSAdvertisingUtils.getVideoLocalFilePath(campaign, cacheDir);
        if (imageFilePath != null) {
            File imageFile = new File(imageFilePath);
            // Cleared even when the image file is missing, so isContentAvailable reports false
            // after any removal attempt.
            _contentLoaded = false;
            if (imageFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                imageFile.delete();
                MRGSLog.vp("MRGSAdvertising content removed at path " + imageFilePath);

                if (videoFilePath != null) {
                    File videoFile = new File(videoFilePath);
                    if (videoFile.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        videoFile.delete();
                        MRGSLog.vp("MRGSAdvertising content removed at path " + videoFilePath);
                    }
                }
                // Directory deletion only succeeds when it is empty; any other file left inside
                // keeps it in place.
                File campaignDir = new File(MRGSAdvertisingUtils.getCampaignLocalPath(campaign, cacheDir));
                //noinspection ResultOfMethodCallIgnored
                campaignDir.delete();
            } else {
                MRGSLog.error("MRGSAdvertising Can not delete content. No file at path " + imageFilePath);
            }
        }
    }
}
