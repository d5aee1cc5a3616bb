package ru.pelraro.mrgservice.advertising;

import java.io.File;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

/**
 * Names and local paths of a campaign's files: they live under {@code <cacheDir>/<campaign id>/}.
 */
public class MRGSAdvertisingUtils {

    /**
     * Link (first) and md5 (second) of the image variant for the application's shape: landscape
     * when it is wider than high, else portrait.
     */
    public static MRGSPair<String, String> getSuitableImagePath(MRGSAdvertisingCampaign campaign, int width, int height) {
        if (width > height) {
            return new MRGSPair<>(campaign.getLandscapeImageUrl(), campaign.getLandscapeImageHash());
        }
        return new MRGSPair<>(campaign.getPortraitImageUrl(), campaign.getPortraitImageHash());
    }

    /**
     * Null when the campaign has no image for the application's shape.
     */
    public static String getImageFileName(MRGSAdvertisingCampaign campaign, MRGSDevice device) {
        return fileName(getSuitableImagePath(campaign, device.getApplicationWidth(), device.getApplicationHeight()).first);
    }

    /**
     * Null when the campaign has no video.
     */
    public static String getVideoFileName(MRGSAdvertisingCampaign campaign, MRGSDevice device) {
        return fileName(campaign.getVideoUrl());
    }

    public static String getCampaignLocalPath(MRGSAdvertisingCampaign campaign, File cacheDir) {
        return new File(cacheDir, campaign.getId()).getAbsolutePath();
    }

    public static String getImageLocalFilePath(MRGSAdvertisingCampaign campaign, File cacheDir) {
        return localPath(campaign, cacheDir, getImageFileName(campaign, MRGSDevice.instance()));
    }

    public static String getVideoLocalFilePath(MRGSAdvertisingCampaign campaign, File cacheDir) {
        return localPath(campaign, cacheDir, getVideoFileName(campaign, MRGSDevice.instance()));
    }

    private static String localPath(MRGSAdvertisingCampaign campaign, File cacheDir, String fileName) {
        return fileName == null ? null : new File(getCampaignLocalPath(campaign, cacheDir), fileName).getAbsolutePath();
    }

    private static String fileName(String url) {
        if (MRGSStringUtils.isEmpty(url)) {
            return null;
        }
        return url.substring(url.lastIndexOf('/') + 1);
    }
}
