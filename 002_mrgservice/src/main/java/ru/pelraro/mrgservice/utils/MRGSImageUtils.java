package ru.pelraro.mrgservice.utils;

import android.graphics.Bitmap;

public class MRGSImageUtils {

    /**
     * How many times the image is larger than the view, on the side that is larger by more.
     */
    public static float getScaleFactor(int width, int height, int viewWidth, int viewHeight) {
        return Math.max((float) width / viewWidth, (float) height / viewHeight);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
