/*
 * Shows one interstitial full screen from an AdData passed in the Intent. Only after its
 * background image arrives does it reveal the close and ad views, load the button image and report
 * the show. A click anywhere on the root layout is reported and passed to DLClickHandler, while
 * the close button and back key report a close. Every outcome goes to the shared controller's
 * internalListener, and onDestroy always sends a dismissal, so a failed launch produces onError
 * followed by onInterstitialDismissed.
 */
package com.daldato.dl.ad.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.daldato.common.toolbox.R;
import com.daldato.dl.ad.base.AdData;
import com.daldato.dl.utils.DLClickHandler;
import com.daldato.dl.utils.DLReportHelper;
import com.daldato.dl.utils.ImageLoaderHelper;
import com.duapps.ad.AdError;
import com.duapps.ad.base.LogHelper;
import com.duapps.ad.base.s;
import com.duapps.ad.stats.h;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class InterstitialAdActivity extends Activity {
    public static final String TAG = InterstitialAdActivity.class.getSimpleName();

    private Context context;
    private ImageView bgImage;
    private ImageView actionImage;

    private AdData adData;
    private InterstitialControler controler;

    /**
     * Sizes the background view to the bitmap's aspect ratio within the window minus the padding
     * dimension on each side. It uses the display metrics when the decor view has not been laid
     * out yet. Example with a 1000x1600 area: a 500x1000 bitmap has ratio 2.0 > 1.6, so it is
     * bound by height and becomes 800x1600. A 1000x500 bitmap fills the width instead and becomes
     * 1000x500.
     */
    private void fitBackground(Bitmap bgBitmap) {
        int bgWidth = bgBitmap.getWidth();
        int bgHeight = bgBitmap.getHeight();

        int width = 0;
        int height = 0;

        View root = getWindow().getDecorView();
        width = root.getWidth();
        height = root.getHeight();
        if (width == 0 || height == 0) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }

        width = width - s.a(context, R.dimen.dl_is_bg_padding_left_right) * 2;
        height = height - s.a(context, R.dimen.dl_is_bg_padding_top_bottom) * 2;

        int newWidth = 0;
        int newHeight = 0;
        if (1.0f * bgHeight / bgWidth > 1.0f * height / width) {
            newWidth = (int) (1.0f * bgWidth * height / bgHeight);
            newHeight = height;
        } else {
            newWidth = width;
            newHeight = (int) (1.0f * bgHeight * width / bgWidth);
        }

        ViewGroup.LayoutParams lp = bgImage.getLayoutParams();
        lp.width = newWidth;
        lp.height = newHeight;
        bgImage.setLayoutParams(lp);
    }

    /**
     * Grows the action image from half size to 110% over 300 ms, then loops a 500 ms pulse between
     * 100% and 110% that reverses each cycle, both around the view's centre. onPause clears it and
     * onResume starts it again from the first stage.
     */
    private void startPulseAnimation() {
        ScaleAnimation scaleAnimation1 = new ScaleAnimation(0.5f, 1.1f, 0.5f, 1.1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation1.setDuration(300);
        scaleAnimation1.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ScaleAnimation scaleAnimation2 = new ScaleAnimation(1.0f, 1.1f, 1.0f, 1.1f,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                scaleAnimation2.setDuration(500);
                scaleAnimation2.setInterpolator(new DecelerateInterpolator());
                scaleAnimation2.setRepeatMode(ScaleAnimation.REVERSE);
                scaleAnimation2.setRepeatCount(ScaleAnimation.INFINITE);

                // The loop is set as the view's animation so that clearAnimation in onPause stops
                // it.
                actionImage.setAnimation(scaleAnimation2);
                actionImage.startAnimation(actionImage.getAnimation());

            }
        });
        actionImage.startAnimation(scaleAnimation1);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK allows the launch from a non-Activity context such as the one the
     * controller keeps. FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing instance
     * in the task.
     */
    public static void startActivity(Context context, AdData adData) {
        Intent intent = new Intent(context, InterstitialAdActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("ad_data", adData);
        context.startActivity(intent);
    }

    /**
     * 设置全屏
     */
    protected void setFullScreen() {
        // Versions below 19 hide the navigation bar until the next touch; 19 and above use
        // immersive mode so the navigation bar stays hidden.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            window.setAttributes(attributes);
        }
        // SDK 11 and below skip both branches and get only this translucent window background,
        // which shows around the sized background image.
        getWindow().setBackgroundDrawableResource(R.color.translucent);
    }

    @Override
    public void onBackPressed() {
        DLReportHelper.reportClose(context, adData);

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen();
        setContentView(R.layout.dl_is_activity);

        context = this;

        View rootLayout = findViewById(R.id.rl_parent);
        bgImage = findViewById(R.id.iv_is_bg);
        final ImageView closeImage = findViewById(R.id.iv_close);
        final ImageView adImage = findViewById(R.id.iv_ad);

        actionImage = findViewById(R.id.iv_is_action);

        controler = InterstitialControler.getInstance();

        adData = getIntent().getParcelableExtra("ad_data");
        // A missing extra is reported with status 6, with adData still null, and the activity
        // closes before any view listener is attached.
        if (adData == null) {
            controler.internalListener.onError(AdError.INTERNAL_ERROR);

            DLReportHelper.reportShow(context, adData, 6);
            finish();
            return;
        }

        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DLReportHelper.reportClose(context, adData);
                finish();
            }
        });

        // The whole root layout is the click target, so a tap on the background image counts as an
        // ad click. The activity stays open after the click.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DLClickHandler handler = new DLClickHandler(context);
                // The same stats object goes to both the click report and the click handler.
                h adStats = new h(adData.duAdData);
                DLReportHelper.reportClick(context, adStats);

                handler.handleClick(adStats, false);

                controler.internalListener.onAdClicked();

            }
        });

        String imagePath = adData.getBkgImg();

        // The close and ad views are made visible only in onLoadingComplete, so nothing
        // interactive appears until this load finishes.
        ImageLoaderHelper.getInstance(this).displayImage(imagePath, bgImage,
                ImageLoaderHelper.getDefaultOptions(), new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // A failure reports status 4 and closes the activity. Listeners get
                        // onError here and onInterstitialDismissed later from onDestroy.
                        controler.internalListener.onError(AdError.IMAGE_DOWNLOAD_FAIL_ERROR);
                        finish();
                        LogHelper.d(TAG, "report imgFail:" + imageUri + "sid:" + adData.getsId()
                                + "id:" + adData.getId());
                        DLReportHelper.reportShow(context, adData, 4);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        if (loadedImage != null) {
                            // The displayed callback is sent before the views are sized, and the
                            // show is reported with status 0. The button image loads afterwards
                            // without a listener, so its failure goes unreported.
                            controler.internalListener.onInterstitialDisplayed();

                            closeImage.setVisibility(View.VISIBLE);
                            adImage.setVisibility(View.VISIBLE);
                            fitBackground(loadedImage);

                            String imagePath = adData.getButtonImg();
                            ImageLoaderHelper.getInstance(context).displayImage(imagePath,
                                    actionImage, ImageLoaderHelper.getDefaultOptions());

                            DLReportHelper.reportShow(context, adData, 0);

                        } else {
                            // A null bitmap is reported as status 4 but sends no onError, only the
                            // later dismissal.
                            finish();
                            DLReportHelper.reportShow(context, adData, 4);

                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        controler.internalListener.onInterstitialDismissed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        actionImage.clearAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();

        startPulseAnimation();
    }
}
