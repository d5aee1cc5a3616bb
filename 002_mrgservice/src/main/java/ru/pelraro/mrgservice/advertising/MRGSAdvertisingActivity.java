/*
 * Shows one advertising campaign full screen, either a video that ends on its image or a static
 * image, and reports how it ended through a local broadcast. The static launchers put the campaign
 * as a JSON string, the fullscreen flag and a payload into the intent, and onCreate rebuilds the
 * campaign from them, locks the current orientation and loads the cached files whose paths
 * MRGSAdvertisingUtils gives. Each content view is scaled to fit the screen minus a border of two
 * button widths and is centred, with the close and mute buttons placed just outside its top
 * corners. Taps open the campaign link once the click lockout has passed, and the close button
 * appears after the skip delay or when the video completes. Every exit goes through closeActivity,
 * which restores the volume, broadcasts the result and finishes; its closing flag stops onStop
 * from reporting a second time.
 */
package ru.pelraro.mrgservice.advertising;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AppCompatDelegate;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.R;
import ru.pelraro.mrgservice.utils.MRGSImageUtils;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public class MRGSAdvertisingActivity extends Activity {

    /**
     * Action of the local broadcast sent by closeActivity; CLICKED, PAYLOAD and SKIPPED are the
     * extra keys it carries, next to the plain "campaign_id" key.
     */
    public static final String ACTION_CALLBACK = "ru.pelraro.mrgs.advertising.callback";
    public static final String CLICKED = "ru.pelraro.mrgs.advertising.callback.clicked";
    public static final String PAYLOAD = "ru.pelraro.mrgs.advertising.callback.payload";
    public static final String SKIPPED = "ru.pelraro.mrgs.advertising.callback.skipped";

    /**
     * Size of the close button in dp; the centred content also keeps a border of twice this size
     * on each axis, so the buttons fit outside its corners.
     */
    private static final int CLOSE_BUTTON_SIZE_DP = 30;
    private static final int MUTE_BUTTON_SIZE_DP = 30;
    /**
     * Radius in dp; it is multiplied by the display density before it is applied.
     */
    private static final int ROUND_CORNER_RADIUS = 10;

    private boolean _muted;

    private AudioManager _am;
    /**
     * Music stream level saved by initAudio and again by each muteAudio call; unMuteAudio writes
     * it back.
     */
    private int _volume;

    private CountDownTimer _timer;

    private MRGSAdvertisingCampaign campaign;
    private int _skipSeconds;
    /**
     * Wall-clock time in ms before which taps on the ad are ignored; for example, clickInSeconds 3
     * read at time T gives T + 3000.
     */
    private long _disableClicksUntil;

    /**
     * Video position in ms saved by onPause; zero means onResume starts without seeking.
     */
    private int stopPosition = 0;

    static {
        // Lets the support library use vector drawables from resources, which supply the close and
        // mute icons.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private String _url;
    private String _payload;

    /**
     * True for a video from onCreate until it plays to the end, so that a close before completion
     * is reported as skipped; it stays false for static ads.
     */
    private boolean skipped;
    /**
     * Set by closeActivity so that the onStop that follows finish() does not send a second
     * callback.
     */
    private boolean closing;
    private MediaPlayer _mediaPlayer;

    @Nullable
    private VideoView videoView;
    @Nullable
    private ImageView imageView;

    private ImageButton closeButton;
    private ImageButton muteButton;

    /**
     * Launches the activity as a video ad; the campaign is sent as a JSON string and rebuilt in
     * onCreate, and FLAG_ACTIVITY_NEW_TASK allows a context that is not an Activity to start it.
     */
    public static void showVideo(Context context, MRGSAdvertisingCampaign campaign, boolean fullScreen, String payload) {
        Intent i = new Intent(context, MRGSAdvertisingActivity.class);
        i.putExtra("video", true);
        i.putExtra("fullscreen", fullScreen);
        i.putExtra("campaign", campaign.toMRGSMap().asJsonString());
        i.putExtra("payload", payload);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }


    /**
     * Same as showVideo, except that the "video" extra is false, so onCreate builds only the image
     * layout.
     */
    public static void showStatic(Context context, MRGSAdvertisingCampaign campaign, boolean fullScreen, String payload) {
        Intent i = new Intent(context, MRGSAdvertisingActivity.class);
        i.putExtra("video", false);
        i.putExtra("fullscreen", fullScreen);
        i.putExtra("campaign", campaign.toMRGSMap().asJsonString());
        i.putExtra("payload", payload);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Removing Title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Lock Screen Orientation
        lockScreenOrientation();

        Intent i = getIntent();

        String campaignJson = i.getStringExtra("campaign");
        MRGSMap campaignData = MRGSJson.mapWithString(campaignJson);
        this.campaign = MRGSAdvertisingCampaign.fromMRGSMap(campaignData);
        this._payload = i.getStringExtra("payload");
        this._url = this.campaign.getLink();
        this._skipSeconds = this.campaign.getSkipSeconds();
        int clickInSeconds = this.campaign.getClickInSeconds();
        // clickInSeconds is converted to ms and added to the current time to give the lockout
        // deadline used by both tap handlers.
        this._disableClicksUntil = System.currentTimeMillis() + clickInSeconds * 1000;
        this.closing = false;

        boolean fullscreen = i.getBooleanExtra("fullscreen", false);
        // The system UI visibility flags need API level 16, so older devices get only the window
        // fullscreen flag set above.
        if ( fullscreen && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            View decorView = getWindow().getDecorView();

            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        // Both kinds of ad resolve the image path, because a video shows this image after it
        // completes.
        String imagePath = MRGSAdvertisingUtils.getImageLocalFilePath(this.campaign, getCacheDir());

        boolean videoAd = i.getBooleanExtra("video", false);
        if (videoAd) {
            this.skipped = true;
            String videoPath = MRGSAdvertisingUtils.getVideoLocalFilePath(this.campaign, getCacheDir());
            MRGSLog.vp("MRGSAdvertising show video campaign id: " + this.campaign.getId() +
                    " content at path: " + imagePath +
                    " video path: " + videoPath);
            setContentView(R.layout.video_activity);
            // Audio is set up first because initVideoView can already call closeActivity, whose
            // unMuteAudio needs _am and the saved level.
            initAudio();
            initVideoView(videoPath);
            // The image is decoded now but kept hidden until onCompletion swaps it in for the
            // video.
            initImageView(imagePath);
            if (this.imageView != null) {
                this.imageView.setVisibility(View.GONE);
            }
        } else {
            MRGSLog.vp("MRGSAdvertising show static campaign id: " + this.campaign.getId() +
                    " content at path: " + imagePath);
            setContentView(R.layout.image_activity);
            initImageView(imagePath);
        }

        closeButton = findViewById(R.id.close_button);
        VectorDrawableCompat closeImage = VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_close, null);
        closeButton.setImageDrawable(closeImage);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity(false);
            }
        });

        // On a video the close button waits for the skip timer or for completion; a static ad
        // shows it at once at the image's top-right corner.
        if (videoAd) {
            closeButton.setVisibility(View.GONE);
        } else {
            positionCloseButtonInView(imageView, closeButton);
        }
    }

    private void initVideoView(String videoPath) {
        videoView = findViewById(R.id.video);

        muteButton = findViewById(R.id.mute_button);
        VectorDrawableCompat unmuteDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_sound_on, null);
        muteButton.setImageDrawable(unmuteDrawable);

        videoView.setVideoPath(videoPath);
        // Playback of a new video path starts from the beginning, so any earlier pause position is
        // dropped.
        stopPosition = 0;

        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // ACTION_DOWN is consumed even during the lockout, so one press gives at most one
                // close; other actions return false and are not handled.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    if (System.currentTimeMillis() >= _disableClicksUntil) {
                        closeActivity(true);
                    }
                    return true;
                }
                return false;
            }
        });

        // When playback ends, the ad counts as watched and the end image replaces the video, with
        // the close button at the image's corner.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                skipped = false;
                // The skip timer would otherwise move the close button back to the hidden video.
                if (_timer != null) {
                    _timer.cancel();
                }
                if (imageView != null) {
                    videoView.setVisibility(View.GONE);
                    muteButton.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                    positionCloseButtonInView(imageView, closeButton);
                } else {
                    // Without an image view the button stays at the corner of the finished video.
                    positionCloseButtonInView(videoView, closeButton);
                }
                closeButton.setVisibility(View.VISIBLE);
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                _mediaPlayer = mp;

            }
        });

        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_muted) {
                    unMuteAudio();
                } else {
                    muteAudio();
                }
            }
        });

        if (_skipSeconds > 0) {
            // The interval equals the total time, so only onFinish does any work; for example,
            // _skipSeconds 5 shows the close button 5000 ms after the view is set up, whatever the
            // playback position.
            _timer = new CountDownTimer(_skipSeconds * 1000, _skipSeconds * 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    positionCloseButtonInView(videoView, closeButton);
                    closeButton.setVisibility(View.VISIBLE);
                }
            };
            _timer.start();
        }

        // The size comes from a decoded frame; if no frame can be read, the ad closes as not
        // clicked before it is shown.
        Rect videoSize = getVideoSize(videoPath);

        if (videoSize != null) {
            positionViewInCenterOfRootView(videoView, videoSize.width(), videoSize.height());
            positionMuteButtonInView(videoView, muteButton);
        } else {
            closeActivity(false);
        }
    }


    private void initImageView(String imagePath) {
        imageView = findViewById(R.id.image);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored during the click lockout, as on the video.
                if (System.currentTimeMillis() >= _disableClicksUntil) {
                    closeActivity(true);
                }
            }
        });

        // Reads only the image header; a missing or unreadable file gives a size that is zero or
        // below, so the branch below logs the problem and leaves the view empty.
        Rect bitmapSize = getBitmapSize(imagePath);
        if (bitmapSize.width() > 0 && bitmapSize.height() > 0) {
            Rect viewSize = positionViewInCenterOfRootView(imageView, bitmapSize.width(), bitmapSize.height());

            Bitmap bm = null;
            Runtime rt = Runtime.getRuntime();
            long maxMemory = rt.maxMemory();
            try {
                // The factor from MRGSImageUtils is cut down to an int, so any value below 2
                // counts as a full-size decode.
                int scaleFactor = (int) MRGSImageUtils.getScaleFactor(bitmapSize.width(), bitmapSize.height(),
                        viewSize.width(), viewSize.height());
                // A full decode followed by an exact resize to the view is used only when the heap
                // limit is at least 68000000 bytes and the image is less than twice the view size;
                // otherwise the file is subsampled while it is decoded.
                if (maxMemory >= 68000000 && scaleFactor < 2) {
                    bm = getBitmap(imagePath);
                    if (bm != null) {
                        bm = MRGSImageUtils.scaleBitmap(bm, viewSize.width(), viewSize.height());
                    }
                } else {
                    bm = getScaledBitmap(imagePath, scaleFactor);
                }

                if (bm != null) {

                    RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(getResources(), bm);
                    // The dp radius is converted to pixels, so 10 dp at density 3 gives a 30 px
                    // corner.
                    dr.setCornerRadius(ROUND_CORNER_RADIUS * getResources().getDisplayMetrics().density);

                    imageView.setImageDrawable(dr);
                }
            } catch (OutOfMemoryError ignored) {
                // If memory runs out, the view is left without a picture and a garbage collection
                // is requested.
                System.gc();
            }
        } else {
            MRGSLog.error("MRGSAdvertising: bitmap is null!!! " + imagePath);
        }
    }

    private void initAudio() {
        _am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Keeps the music stream level at the start, so unMuteAudio can restore it even if the
        // user never mutes.
        _volume = _am.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private void muteAudio() {
        _muted = true;

        if (muteButton != null) {
            VectorDrawableCompat muteDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_sound_off, null);
            muteButton.setImageDrawable(muteDrawable);
        }

        if (_am != null) {
            // The current level is saved before the stream is set to zero, so unmuting returns to
            // the level just before this mute.
            _volume = _am.getStreamVolume(AudioManager.STREAM_MUSIC);
            _am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }
    }

    /**
     * closeActivity also calls this; on a static ad both muteButton and _am are null, so only the
     * flag changes.
     */
    private void unMuteAudio() {
        _muted = false;

        if (muteButton != null) {
            VectorDrawableCompat unmuteDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_sound_on, null);
            muteButton.setImageDrawable(unmuteDrawable);
        }

        if (_am != null) {
            _am.setStreamVolume(AudioManager.STREAM_MUSIC, _volume, 0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (videoView != null) {
            // Saves the position before pausing, because the video view may not keep its place
            // while the activity is in the background.
            stopPosition = videoView.getCurrentPosition();
            videoView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first onResume after onCreate also starts playback; the seek runs only when a pause
        // has saved a position.
        if (videoView != null) {
            if (stopPosition != 0) {
                videoView.seekTo(stopPosition);
            }
            videoView.start();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer stops onFinish from touching the views of a destroyed activity.
        if (_timer != null) {
            _timer.cancel();
        }
        super.onDestroy();
    }

    private Rect getBitmapSize(String path) {
        if (path != null) {
            File f = new File(path);
            if (f.exists()) {
                try {
                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                    // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight
                    // and no pixels are loaded.
                    bmOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, bmOptions);

                    int width = bmOptions.outWidth;
                    int height = bmOptions.outHeight;
                    return new Rect(0, 0, width, height);
                } catch (Throwable ignored) {
                }
            }
        }
        return new Rect(0, 0, 0, 0);
    }

    private Bitmap getScaledBitmap(String path, int scaleFactor) {
        if (path != null) {
            File f = new File(path);
            if (f.exists()) {
                try {
                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                    bmOptions.inJustDecodeBounds = false;
                    // inSampleSize asks the decoder to shrink each side by about this factor while
                    // decoding; on versions before Lollipop inPurgeable is also set on the bitmap.
                    bmOptions.inSampleSize = scaleFactor;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        bmOptions.inPurgeable = true;
                    }

                    return BitmapFactory.decodeFile(path, bmOptions);
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Decodes the whole file at its native size; it returns null when the path is null or the file
     * is missing, and after an IOException.
     */
    private Bitmap getBitmap(String path) {
        if (path != null) {
            File f = new File(path);
            if (f.exists()) {
                try {
                    InputStream is = new BufferedInputStream(new FileInputStream(f));
                    Bitmap bm = BitmapFactory.decodeStream(is);
                    is.close();
                    return bm;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                MRGSLog.error("MRGSAdvertising can not open bitmap file. File is not exists");
            }
        }
        return null;
    }

    private void closeActivity(boolean clicked) {
        closing = true;
        Intent broadcast = new Intent(ACTION_CALLBACK);
        if (!MRGSStringUtils.isEmpty(_payload)) {
            broadcast.putExtra(PAYLOAD, _payload);
        }
        broadcast.putExtra(CLICKED, clicked);
        // SKIPPED is true only for a video closed without a click before it ended: a close button,
        // back or onStop during playback gives true, a tap gives false.
        broadcast.putExtra(SKIPPED, (!clicked && skipped));
        broadcast.putExtra("campaign_id", this.campaign.getId());

        // The link is opened before finish() so that the viewer app starts from this activity.
        if (clicked && _url != null) {
            Intent show = new Intent(Intent.ACTION_VIEW, Uri.parse(_url));
            // An empty link, or one that no installed app opens, still closes the ad as clicked.
            try {
                startActivity(show);
            } catch (ActivityNotFoundException e) {
                MRGSLog.error("MRGSAdvertising no app opens link: " + _url);
            }
        }

        // Restores the music volume that may have been muted, before the ad goes away.
        unMuteAudio();

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);

        // finish() makes onStop run later, and by then closing is already true.
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Leaving the ad in any other way, such as a home press, is reported as a close without a
        // click.
        if (!closing) {
            closeActivity(false);
        }
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while the close button is hidden, so a video cannot be left this way
        // before the skip delay or its end.
        if (closeButton.getVisibility() == View.VISIBLE) {
            closeActivity(false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Gets the video dimensions from a representative frame; it returns null if the file cannot be
     * opened, no frame is returned or anything throws.
     */
    private Rect getVideoSize(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);

            Bitmap frame = retriever.getFrameAtTime();
            if (frame == null) {
                return null;
            }
            return new Rect(0, 0, frame.getWidth(), frame.getHeight());
        } catch (Throwable e) {
            return null;
        } finally {
            try {
                // The retriever is always released, and errors during release are ignored so the
                // size result is still returned.
                retriever.release();
            } catch (Throwable ignored) {
            }
        }
    }

    private Rect getRootViewRect() {

        // Uses the full display metrics as the root size, not the measured size of the layout.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        Rect r = new Rect(0, 0, dm.widthPixels, dm.heightPixels);

        MRGSLog.d("MRGSAdvertising root rect size: w - " + dm.widthPixels + " h - " +  dm.heightPixels);

        return r;
    }

    /**
     * Scales the content uniformly into the screen minus a 2 × 30 dp border, then centres it by
     * margins: on 1080×1920 at density 3 the limit is 900×1740, a 1200×800 image gets s =
     * min(0.75, 2.175) = 0.75, so it becomes 900×600 with margins 90 and 660.
     */
    private Rect positionViewInCenterOfRootView(View v, float width, float height) {
        MRGSLog.d("MRGSAdvertising positionViewInCenterOfRootView : w - " + width + " h - " +  height);

        Rect rootRect = getRootViewRect();
        float density = getResources().getDisplayMetrics().density;

        float maxWidth = rootRect.right - rootRect.left - 2 * CLOSE_BUTTON_SIZE_DP * density;
        float maxHeight = rootRect.bottom - rootRect.top - 2 * CLOSE_BUTTON_SIZE_DP * density;

        float sx = maxWidth / width;
        float sy = maxHeight / height;
        float s = Math.min(sx, sy);

        int viewWidth = (int) (width * s);
        int viewHeight = (int) (height * s);

        Rect viewSize = new Rect(0, 0, viewWidth, viewHeight);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(viewWidth, viewHeight);
        // rootRect.left and top are zero, so right and bottom are the full width and height.
        params.leftMargin = (rootRect.right - viewWidth) / 2;
        params.topMargin = (rootRect.bottom - viewHeight) / 2;

        MRGSLog.d("MRGSAdvertising frameParams : lmargin - " + params.leftMargin + " tmargin - " + params.topMargin);

        v.setLayoutParams(params);
        return viewSize;
    }

    /**
     * Puts the button just right of the view's right edge and just above its top; in the 900×600
     * example the 90 px button gets left 990 and top 570.
     */
    private void positionCloseButtonInView(View v, View closeButton) {
        FrameLayout.LayoutParams viewParams = (FrameLayout.LayoutParams) v.getLayoutParams();

        float density = getResources().getDisplayMetrics().density;
        int size = (int) (CLOSE_BUTTON_SIZE_DP * density);

        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(size, size);
        buttonParams.leftMargin = viewParams.width + viewParams.leftMargin;
        buttonParams.topMargin = viewParams.topMargin - size;

        MRGSLog.d("MRGSAdvertising buttonParasm : lmargin - " + buttonParams.leftMargin + " tmargin - " + buttonParams.topMargin);

        closeButton.setLayoutParams(buttonParams);
    }

    /**
     * Mirrors the close button on the left: in the same example the mute button gets left 90 − 90
     * = 0 and top 570.
     */
    private void positionMuteButtonInView(View v, View button) {
        FrameLayout.LayoutParams viewParams = (FrameLayout.LayoutParams) v.getLayoutParams();

        float density = getResources().getDisplayMetrics().density;
        int size = (int) (MUTE_BUTTON_SIZE_DP * density);

        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(size, size);
        buttonParams.leftMargin = viewParams.leftMargin - size;
        buttonParams.topMargin = viewParams.topMargin - size;

        button.setLayoutParams(buttonParams);
    }

    /**
     * Works out the device's natural orientation from the current configuration and rotation, then
     * fixes the requested orientation to the one on screen now, so the ad does not rotate.
     */
    public void lockScreenOrientation() {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Configuration configuration = getResources().getConfiguration();
        int rotation = windowManager.getDefaultDisplay().getRotation();

        // Search for the natural position of the device
        if ((configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) ||
                (configuration.orientation == Configuration.ORIENTATION_PORTRAIT
                        && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270))) {
            // Natural position is Landscape
            switch (rotation) {
                // On a landscape-natural device, rotation 0 is plain landscape and each quarter
                // turn moves on to the next fixed orientation.
                case Surface.ROTATION_0:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case Surface.ROTATION_90:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;
                case Surface.ROTATION_180:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
                case Surface.ROTATION_270:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                default:
                    break;
            }
        } else {
            // Natural position is Portrait
            switch (rotation) {
                case Surface.ROTATION_0:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                // On a portrait-natural phone turned a quarter (rotation 90), the reported
                // configuration is landscape, so landscape is locked.
                case Surface.ROTATION_90:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case Surface.ROTATION_180:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;
                case Surface.ROTATION_270:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
                default:
                    break;
            }
        }
    }
}
