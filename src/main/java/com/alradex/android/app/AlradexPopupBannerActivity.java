/*
 * Shows a popup banner whose image URL comes from the shared config, loading it with Glide while a
 * progress bar is visible and hiding the bar once the load succeeds or fails. onCreate reports the
 * banner step to IntroHelper, and finish reports its end, so the two calls bracket the screen's
 * life. Clicks close the banner, store a skip-until time for the current banner URL, or pass the
 * banner's link to the app's top activity as a pending open-URL message before closing.
 */
package com.alradex.android.app;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.alradex.android.Preferences;
import com.alradex.android.R;
import com.alradex.android.message.Message;
import com.alradex.android.message.MessageType;
import com.alradex.android.service.config.Config;
import com.alradex.android.service.config.ConfigManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.Calendar;

public class AlradexPopupBannerActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set in initGlide and tied to this activity's lifecycle through Glide.with(this), so loads
     * stop when the activity goes away.
     */
    private RequestManager glideRequestManager;
    private ImageView bannerImage;

    /**
     * Both callbacks return false, so Glide still shows the image or runs its own failure handling
     * in the target. The listener only hides the progress bar.
     */
    private final RequestListener<Drawable> resourceListener = new RequestListener() {
        @Override
        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
            // Casts the raw callback arguments to Drawable and forwards them to the typed helper
            // below.
            return this.handleResourceReady((Drawable)resource, model, target, dataSource, isFirstResource);
        }

        @Override
        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
            AlradexPopupBannerActivity.this.hideProgress();
            return false;
        }

        public boolean handleResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            AlradexPopupBannerActivity.this.hideProgress();
            return false;
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before any later step can call finish, so the banner step is started before it
        // can be ended.
        IntroHelper.onStart(this, IntroLauncher.STEP_BANNER);
        // initGlide also inflates the layout, and loadBanner needs the image view and progress bar
        // that the layout provides.
        initGlide();
        loadBanner();
    }

    private void initGlide() {
        this.glideRequestManager = Glide.with(this);
        this.initViews();
    }

    private void initViews() {
        setContentView(R.layout.activity_default_popup_banner);

        this.bannerImage = this.findViewById(R.id.image);
    }

    private void loadBanner() {
        // Shown before the request starts. Either listener callback hides it again.
        this.showProgress();
        Config config = ConfigManager.getInstance().getConfig();
        this.glideRequestManager.load(config.getPopupBannerUrl())
                .transition(DrawableTransitionOptions.withCrossFade())
                .listener(this.resourceListener)
                .into(this.bannerImage);
    }

    @Override
    public void finish() {
        super.finish();
        // Gives the activity being revealed no enter animation and fades this one out.
        overridePendingTransition(0, android.R.anim.fade_out);
        // Pairs with the IntroHelper.onStart call in onCreate.
        IntroHelper.onFinish(this, IntroLauncher.STEP_BANNER);
    }

    private void showProgress() {
        this.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        this.findViewById(R.id.progress_bar).setVisibility(View.GONE);
    }

    @Override
    public void onClick(View item) {
        if(item.getId() == R.id.close) {
            ActivityCompat.finishAfterTransition(this);
        } else if(item.getId() == R.id.no_more) {
            Config config = ConfigManager.getInstance().getConfig();
            // Skipping needs a network URL to key on. Without one the tap does nothing and the
            // banner stays open.
            if(config != null && URLUtil.isNetworkUrl(config.getPopupBannerUrl())) {
                // Stores the end of today together with the banner URL.
                Preferences.setPopupBannerSkipUntil(this, this.getSkipUntilMillis(), config.getPopupBannerUrl());
                ActivityCompat.finishAfterTransition(this);
            }
        } else if (item.getId() == R.id.image) {
            final Config config = ConfigManager.getInstance().getConfig();
            if (config != null && URLUtil.isNetworkUrl(config.getPopupBannerLinkUrl())) {
                this.openBannerLink(config.getPopupBannerLinkUrl());
                // Runs even when there is no top activity, in which case the link is dropped.
                ActivityCompat.finishAfterTransition(this);
            }
        }
    }

    @Nullable
    private AlradexBaseActivity findTopActivity() {
        return ((AlradexBaseApplication)this.getApplication()).getTopActivity();
    }

    /**
     * Builds a high-priority OPEN_URL message addressed to the top activity's uid and stores it on
     * that activity as pending instead of sending it. It does nothing when no top activity is
     * known.
     */
    private void openBannerLink(String url) {
        AlradexBaseActivity topActivity = this.findTopActivity();
        if (topActivity != null) {
            final Message message = new Message.Builder(topActivity, topActivity.getUid()).type(MessageType.OPEN_URL).addArgument(url).priority(Message.Priority.HIGH).build();
            topActivity.setPendingMessage(message);
        }
    }

    private long getSkipUntilMillis() {
        // Fields 11, 12 and 13 are Calendar.HOUR_OF_DAY, MINUTE and SECOND, so the result is today
        // at 23:59:59 local time.
        Calendar calendar = Calendar.getInstance();
        calendar.set(11, 23);
        calendar.set(12, 59);
        calendar.set(13, 59);
        return calendar.getTimeInMillis();
    }
}
