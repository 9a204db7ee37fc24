/*
 * Runs the introduction screens. It fetches image data through ImageHelper under the configured
 * introduction key, keeps the network URLs and pages them in a gallery with an indicator. A 200
 * result with images records the key as consumed in Preferences; any other result clears it and
 * finishes. Page events are debounced through a Handler so the skip and next buttons update 200 ms
 * after paging settles, and finish reports the step to IntroHelper.
 */
package com.alradex.android.app;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.TextView;

import com.alradex.android.Preferences;
import com.alradex.android.R;
import com.alradex.android.block.ui.ImageGalleryBlock;
import com.alradex.android.service.config.Config;
import com.alradex.android.service.config.ConfigManager;
import com.alradex.android.service.image.ImageData;
import com.alradex.android.service.image.ImageHelper;
import com.alradex.android.widget.IntroductionImageIndicator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class AlradexIntroductionActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private TextView skipView, nextView;
    private ImageGalleryBlock imageGallery;
    /**
     * Wraps an IntroHandler, so MSG_SWITCH_PAGE messages posted by scheduleStep reach
     * updateButtons on the thread that created it in onCreate.
     */
    private Handler handler;
    private static final int MSG_SWITCH_PAGE = 1;
    /**
     * Number of network URLs shown, set when the images load; updateButtons and onClick treat
     * pageCount - 1 as the last index, and the value is 0 until loading completes.
     */
    private int pageCount;
    private static final long DELAY_MS = 200;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntroHelper.onStart(this, IntroLauncher.STEP_INTRODUCTION);
        // setupHandler also inflates the layout and finds the views, so it must run before
        // loadIntroImages, which shows the progress bar and later fills imageGallery.
        setupHandler();
        loadIntroImages();
    }

    private void setupHandler() {
        handler = new Handler(new IntroHandler(this));
        initViews();
    }

    private void initViews() {
        setContentView(R.layout.activity_introduction);
        skipView = findViewById(R.id.skip);
        nextView = findViewById(R.id.next);
        imageGallery = findViewById(R.id.images);
        imageGallery.setIndicator(new IntroductionImageIndicator(this), (ViewGroup) findViewById(R.id.indicator));
        imageGallery.addOnPageChangeListener(this);
    }

    private boolean hasImages(ImageData imageData) {
        return imageData != null && imageData.getImageUrls() != null && imageData.getImageUrls().length > 0;
    }

    private void loadIntroImages() {
        showProgress();
        final Config config = ConfigManager.getInstance().getConfig();
        ImageHelper.get(this, config.getIntroductionImageKey(), new ImageHelper.ImageCallback() {
            @Override
            public void onResult(int result, String from, ImageData data) {
                hideProgress();
                // Only a 200 result with at least one URL is accepted; non-network URLs are then
                // dropped, so pageCount can still end up 0.
                if (result == 200 && hasImages(data)) {
                    Preferences.setIntroductionConsumedKey(AlradexIntroductionActivity.this, config.getIntroductionImageKey());
                    List<Uri> uriList = new ArrayList<>();
                    String[] array = data.getImageUrls();
                    if (!ArrayUtils.isEmpty(array)) {
                        for (String one : array) {
                            if (URLUtil.isNetworkUrl(one)) {
                                uriList.add(Uri.parse(one));
                            }
                        }
                    }
                    pageCount = uriList.size();
                    imageGallery.setImageList(uriList);
                } else {
                    // Any other result clears the consumed key and closes the introduction.
                    Preferences.deleteIntroductionConsumedKey(AlradexIntroductionActivity.this);
                    ActivityCompat.finishAfterTransition(AlradexIntroductionActivity.this);
                }
            }
        });
    }

    /**
     * Each call drops the pending message and posts a new one 200 ms later, so only the last
     * position is applied; scroll events at 0, 50 and 100 ms lead to a single update near 300 ms.
     */
    private void scheduleStep(int position) {
        handler.removeMessages(MSG_SWITCH_PAGE);
        final Message message = handler.obtainMessage(MSG_SWITCH_PAGE);
        message.arg1 = position;
        handler.sendMessageDelayed(message, DELAY_MS);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        imageGallery.removeOnPageChangeListener(this);
    }

    @Override
    public void finish() {
        super.finish();
        // Replaces the closing animation with a fade-out, then reports the introduction step as
        // finished to IntroHelper.
        overridePendingTransition(0, android.R.anim.fade_out);
        IntroHelper.onFinish(this, IntroLauncher.STEP_INTRODUCTION);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        scheduleStep(position);
    }

    @Override
    public void onPageSelected(int position) {
        scheduleStep(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Pages before the last show skip and "next"; the last page hides skip but keeps its space and
     * shows "start". With pageCount 3, positions 0 and 1 show next and position 2 shows start.
     */
    private void updateButtons(int position) {
        if (position < pageCount - 1) {
            skipView.setVisibility(View.VISIBLE);
            nextView.setText(R.string.next);
        } else {
            skipView.setVisibility(View.INVISIBLE);
            nextView.setText(R.string.start);
        }
    }

    private void showProgress() {
        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        findViewById(R.id.progress_bar).setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Skip jumps to the last image; next finishes on the last page and advances otherwise.
        if (v.getId() == R.id.skip) {
            imageGallery.moveToLastImage(true);
        } else if (v.getId() == R.id.next) {
            if (imageGallery.getCurrentPosition() == pageCount - 1) {
                ActivityCompat.finishAfterTransition(this);
            } else {
                imageGallery.moveToNextImage(true);
            }
        }
    }

    /**
     * Returns today at 23:59:59 in the default time zone; the millisecond field keeps its current
     * value.
     */
    private long getEndOfDayMillis() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        return calendar.getTimeInMillis();
    }

    /**
     * Built on WeakReferencedHandler with this activity passed in; unknown message codes return
     * false.
     */
    private final class IntroHandler extends WeakReferencedHandler {
        private IntroHandler(Object object) {
            super(object);
        }

        @Override
        public boolean handleMessage(Message msg) {
            boolean handled;
            switch (msg.what) {
                case MSG_SWITCH_PAGE:
                    updateButtons(msg.arg1);
                    handled = true;
                    break;
                default:
                    handled = false;
            }
            return handled;
        }
    }
}
