/*
 * Runs a timed splash screen on a Handler. An optional network image is fetched in the background
 * while the layout shows, then delayed messages step the screen through a logo fade-in, a
 * cross-fade to the fetched image, and finish. The "paid" intent extra skips the logo step.
 * splashBitmap is the only state shared between the Glide callback and the handler: if it is still
 * null when the cross-fade is due, the screen finishes without showing the image. Back presses are
 * swallowed for the whole run.
 */
package com.alradex.android.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.alradex.android.R;
import com.alradex.android.service.config.Config;
import com.alradex.android.service.config.ConfigManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

public class AlradexSplashActivity extends AppCompatActivity {

    /**
     * Message codes posted to handler; each step posts the next one, so the order is logo, then
     * image transition, then finish.
     */
    private static final int MSG_START_LOGO_ANIMATION = 1;
    private static final int MSG_START_IMAGE_TRANSITION = 2;
    private static final int MSG_FINISH = 3;

    /**
     * Timing for the free path: start 600, logo fade 200+600 ending at 1400, image step at 1800,
     * logo fade-out 600 plus image fade-in 600 ending at 3000, finish message at 3400 ms.
     */
    private static final long ANIMATION_DURATION_MS = 600L;
    private static final long MESSAGE_DELAY_MS = 400L;
    private static final long FINISH_DELAY_MS = 400L;
    private static final long IMAGE_ANIMATION_DURATION_MS = 600L;
    private static final long LOGO_START_DELAY_MS = 200L;

    private ImageView imageView;

    private ImageView subtitleView;

    private ImageView logoView;

    /**
     * Written only by the Glide callback and read by the handler; stays null when there is no
     * network URL or the load has not completed.
     */
    private Bitmap splashBitmap;

    private RequestManager glideRequestManager;

    /**
     * Created at the end of onCreate; onStart posts to it, so it must exist before the first
     * start.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with IntroHelper.onFinish in finish(), so both calls mark the same splash step.
        IntroHelper.onStart(this, IntroLauncher.STEP_SPLASH);

        glideRequestManager = Glide.with(this);

        // Only starts the asynchronous fetch; the bitmap arrives later through the Glide target.
        loadSplashImage();

        setContentView(R.layout.activity_default_splash);

        logoView = findViewById(R.id.logo);
        subtitleView = findViewById(R.id.subtitle);
        imageView = findViewById(R.id.image);

        handler = new Handler(new SplashHandler(this));
    }

    /**
     * 是否是已经付款过的用户
     */
    private boolean isPaid() {
        // Defaults to false when the extra is absent, which sends the launch through the logo
        // animation first.
        return getIntent().getBooleanExtra("paid", false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Picks the first step after a 600 ms delay: paid users go straight to the image
        // transition.
        handler.sendEmptyMessageDelayed(isPaid() ? MSG_START_IMAGE_TRANSITION : MSG_START_LOGO_ANIMATION,
                ANIMATION_DURATION_MS);
    }

    @Override
    public void finish() {
        super.finish();
        // Applied after super.finish() so the fade replaces the default exit animation.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        IntroHelper.onFinish(this, IntroLauncher.STEP_SPLASH);
    }

    // ***** 加载闪屏背景启动图 ***** //
    private void loadSplashImage() {
        String splashUrl = resolveSplashUrl();
        // URLUtil.isNetworkUrl returns false for null, so a missing URL skips the fetch and
        // splashBitmap stays null.
        if (URLUtil.isNetworkUrl(splashUrl)) {
            assert splashUrl != null;
            loadSplashBitmap(splashUrl);
        }
    }

    /**
     * The config URL wins only when it is a network URL. Otherwise the application's URL is
     * returned unchecked, and null if the application is not a AlradexBaseApplication.
     */
    private String resolveSplashUrl() {
        Config config = ConfigManager.getInstance().getConfig();
        if (config != null && URLUtil.isNetworkUrl(config.getSplashUrl())) {
            return config.getSplashUrl();
        } else if (getApplication() instanceof AlradexBaseApplication) {
            return ((AlradexBaseApplication) getApplication()).getSplashImageUrl();
        }
        return null;
    }

    private void loadSplashBitmap(@NonNull String imageUrl) {
        glideRequestManager
                .asBitmap()
                .load(Uri.parse(imageUrl))
                .into(
                        new SimpleTarget() {
                            @Override
                            public void onResourceReady(Object resource, Transition transition) {
                                // The raw SimpleTarget hands over an Object, cast here because the
                                // request was built with asBitmap().
                                setSplashBitmap((Bitmap) resource, transition);
                            }

                            // Only stores the bitmap; the transition argument is ignored.
                            public void setSplashBitmap(Bitmap resource, Transition<? super Bitmap> glideAnimation) {
                                splashBitmap = resource;
                            }
                        }
                );
    }

    private final class SplashHandler extends WeakReferencedHandler {

        private SplashHandler(Object ref) {
            super(ref);
        }

        @Override
        public boolean handleMessage(Message msg) {
            // Returns true for the three known codes and false for any other, which the Handler
            // treats as not handled.
            boolean handled = true;
            switch (msg.what) {
                case MSG_START_LOGO_ANIMATION:
                    startLogoAnimation();
                    break;
                case MSG_START_IMAGE_TRANSITION:
                    // When the bitmap is missing there is no break, so control falls into
                    // MSG_FINISH and the screen closes at once.
                    if (splashBitmap != null) {
                        startImageTransition();
                        break;
                    }
                case MSG_FINISH:
                    ActivityCompat.finishAfterTransition(AlradexSplashActivity.this);
                    break;
                default:
                    handled = false;
                    break;
            }
            return handled;
        }
    }

    private void startLogoAnimation() {
        // The subtitle becomes fully visible immediately with zero duration, while the logo fades
        // in after a 200 ms delay.
        subtitleView.setAlpha(0f);
        subtitleView.animate()
                .alpha(1f)
                .setDuration(0)
                .start();

        logoView.setAlpha(0f);
        logoView.animate()
                .alpha(1f)
                .setStartDelay(LOGO_START_DELAY_MS)
                .setDuration(ANIMATION_DURATION_MS)
                .setListener(new AnimatorListenerAdapter() {
                    // Cancel and end post the same step, so the sequence continues even if the
                    // fade is interrupted.
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        handler.sendEmptyMessageDelayed(MSG_START_IMAGE_TRANSITION,
                                MESSAGE_DELAY_MS);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        handler.sendEmptyMessageDelayed(MSG_START_IMAGE_TRANSITION,
                                MESSAGE_DELAY_MS);
                    }
                })
                .start();
    }

    private void startImageTransition() {
        final AnimatorSet logoAnimatorSet = new AnimatorSet();
        logoAnimatorSet.setDuration(ANIMATION_DURATION_MS);
        // The logo and subtitle fade out only when the logo is exactly fully opaque; otherwise
        // this set is left with no child animators.
        if (Float.compare(logoView.getAlpha(), 1.0f) == 0) {
            ObjectAnimator logoAlphaAnimator = ObjectAnimator.ofFloat(logoView, "alpha", 1f, 0f);
            ObjectAnimator logoTextAlphaAnimator = ObjectAnimator.ofFloat(subtitleView, "alpha", 1f, 0f);
            logoAnimatorSet.playTogether(logoAlphaAnimator, logoTextAlphaAnimator);
        }

        // The image is made visible at alpha 0 before the set starts, so it does not flash at full
        // opacity.
        imageView.setImageBitmap(splashBitmap);
        imageView.setAlpha(0f);
        imageView.setVisibility(View.VISIBLE);

        final AnimatorSet imageAnimatorSet = new AnimatorSet();
        imageAnimatorSet.setDuration(IMAGE_ANIMATION_DURATION_MS);
        ObjectAnimator imageAlphaAnimator = ObjectAnimator.ofFloat(imageView, "alpha", 0f, 1f);
        imageAnimatorSet.play(imageAlphaAnimator);

        AnimatorSet set = new AnimatorSet();
        // Sequential play means the image fades in only after the logo fade-out: 600 ms plus 600
        // ms.
        set.playSequentially(logoAnimatorSet, imageAnimatorSet);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                handler.sendEmptyMessageDelayed(MSG_FINISH, FINISH_DELAY_MS);
            }

            // Cancelling the animation still closes the splash after the usual 400 ms.
            @Override
            public void onAnimationCancel(Animator animation) {
                handler.sendEmptyMessageDelayed(MSG_FINISH, FINISH_DELAY_MS);
            }
        });
        set.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes Back so the user cannot leave the splash early; other keys go to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
