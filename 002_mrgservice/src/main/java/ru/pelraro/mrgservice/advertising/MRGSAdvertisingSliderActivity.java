/*
 * Shows a slider. startActivity keeps the slider in a static field and launches the activity, and
 * onCreate reads it back, so startActivity must come first. onCreate builds a controller for the
 * slider, a horizontal RecyclerView with one full-size ImageView per campaign, a snap helper that
 * passes settled positions to the controller, and a close button. Taps on images, the close button
 * and Back all go to the controller. The static field is never cleared, so a recreated activity
 * shows the last slider.
 */
package ru.pelraro.mrgservice.advertising;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.List;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.R;
import ru.pelraro.mrgservice.advertising.data.MRGSAdvertisingSlider;

/**
 * Shows the campaign images of one slider side by side, one item per screen, with a close button.
 * Shows, taps and closes go to MRGSAdvertisingSliderController.
 */
public class MRGSAdvertisingSliderActivity extends Activity {

    private static final int CLOSE_BUTTON_SIZE_DP = 30;

    /**
     * The slider has no map form to travel in the intent, so it is held here for the one show.
     */
    private static MRGSAdvertisingSlider _slider;

    private MRGSAdvertisingSliderController _controller;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity start the activity.
     */
    public static void startActivity(Context context, MRGSAdvertisingSlider slider, boolean fullScreen) {
        _slider = slider;
        Intent i = new Intent(context, MRGSAdvertisingSliderActivity.class);
        i.putExtra("fullscreen", fullScreen);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, which runs at the end of
        // onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        boolean fullscreen = getIntent().getBooleanExtra("fullscreen", false);
        // The system UI flags used here exist only from API 16, so older devices get only the
        // window fullscreen flag set above.
        if (fullscreen && Build.VERSION.SDK_INT >= 16) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        // The static is read once, so the controller and the adapter work on the same slider.
        MRGSAdvertisingSlider slider = _slider;
        // The controller is created before any view, because the snap helper, the close button and
        // the item click listeners all refer to it.
        _controller = new MRGSAdvertisingSliderController(this, slider);

        FrameLayout root = new FrameLayout(this);

        RecyclerView list = new RecyclerView(this);
        // With MATCH_PARENT items, the horizontal list shows exactly one campaign per screen
        // width.
        list.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        list.setAdapter(new SliderAdapter(slider.getCampaigns()));
        // The controller serves as the snap listener, so it learns each position the list settles
        // on.
        new MRGSAdvertisingSnapHelper(_controller).attachToRecyclerView(list);
        root.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ImageButton closeButton = new ImageButton(this);
        VectorDrawableCompat closeImage = VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_close, null);
        closeButton.setImageDrawable(closeImage);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _controller.close();
            }
        });
        // Converts dp to pixels: at density 2.0, 30 dp gives 60 px, with any fraction truncated by
        // the cast.
        int size = (int) (CLOSE_BUTTON_SIZE_DP * getResources().getDisplayMetrics().density);
        // Added after the list, so it is drawn above it. END places it on the trailing side in
        // right-to-left layouts.
        root.addView(closeButton, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.END));

        setContentView(root);
    }

    @Override
    public void onBackPressed() {
        _controller.close();
    }

    private class SliderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final List<MRGSAdvertisingCampaign> _campaigns;

        SliderAdapter(List<MRGSAdvertisingCampaign> campaigns) {
            _campaigns = campaigns;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ImageView image = new ImageView(parent.getContext());
            image.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
            final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(image) {
            };
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, so a recycled holder reports the item it
                    // currently shows. It is NO_POSITION (-1) while its item is being changed.
                    _controller.onClickSliderAtPosition(holder.getAdapterPosition());
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            MRGSAdvertisingCampaign campaign = _campaigns.get(position);
            // The path is built from the activity's cache dir and the campaign id, with landscape
            // or portrait chosen by the application's shape.
            String imagePath = MRGSAdvertisingUtils.getImageLocalFilePath(campaign, getCacheDir());
            Bitmap bm = BitmapFactory.decodeFile(imagePath);
            // Binding happens again on each scroll back, so a file that cannot be read is reported
            // every time. The null bitmap is still set, which clears any image left in a recycled
            // view.
            if (bm == null) {
                MRGSLog.error("MRGSAdvertising slider can not read image " + imagePath);
                _controller.sendCampaignFailed(campaign.getId(), "Error showing slider. Can not read image " + imagePath);
            }
            ((ImageView) holder.itemView).setImageBitmap(bm);
        }

        @Override
        public int getItemCount() {
            // An empty campaign list leaves only the close button visible.
            return _campaigns.size();
        }
    }
}
