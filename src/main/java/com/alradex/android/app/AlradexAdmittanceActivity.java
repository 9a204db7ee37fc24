/*
 * A passcode screen with three modes, chosen by the "requestType" extra. Verify checks an existing
 * four-digit code, new sets a code by entering it twice, and reset verifies the old code and then
 * switches to new-code entry. Digit keys append to inputBuffer and refresh four indicator images;
 * at four digits, PasswordSubmitter is posted to the handler and acts on the current mode, calling
 * updateUi to redraw. The screen reports its start and finish to IntroHelper and registers with
 * AdmittanceManager in onStart.
 */
package com.alradex.android.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alradex.android.Preferences;
import com.alradex.android.R;
import com.alradex.android.util.SecurityUtils;
import com.alradex.android.util.Utils;

import java.util.Locale;

public class AlradexAdmittanceActivity extends AppCompatActivity implements View.OnClickListener {
    public static final int REQUEST_TYPE_VERIFY = 193;
    public static final int REQUEST_TYPE_NEW = 194;
    public static final int REQUEST_TYPE_RESET = 195;

    /**
     * Number of digit keys, whose view ids are looked up by the names "k0" to "k9".
     */
    private static final int digitCount = 10;
    private static final int introStep = IntroLauncher.STEP_ADMITTANCE;
    /**
     * Static, so the map from view id to digit is filled once per process and shared by later
     * instances.
     */
    private static final SparseIntArray digitIds = new SparseIntArray();

    private Handler handler = new Handler();

    private boolean unsetRequested;
    private boolean passwordMismatch;
    private boolean wrongPassword;
    /**
     * In new-code mode, true while waiting for the first of the two entries.
     */
    private boolean isFirstEntry = true;

    private int requestType;
    private String firstPassword;

    private TextView descriptionView;
    private ImageView iconView;

    private final PasswordSubmitter submitTask = new PasswordSubmitter(this);
    /**
     * Holds the digits typed so far. updateUi empties it, so each redraw starts a fresh entry.
     */
    private final StringBuilder inputBuffer = new StringBuilder();

    // ImageView를 SparseArray에 담아서 몇 글자나 입력되었나 간편하게 사용.
    private SparseArray<ImageView> checkViews = new SparseArray<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reports the step's start; finish reports the matching end for the same step.
        IntroHelper.onStart(this, introStep);
        overridePendingTransition(R.anim.short_fade_in, R.anim.short_fade_out);

        setUp();
    }

    private void setUp() {
        // Order matters: updateUi reads requestType, which readIntent sets, and it uses the views
        // that initViews creates.
        readIntent();
        loadDigitIds();
        initViews();
        updateUi();
    }

    private void loadDigitIds() {
        // Filled only while empty. Each entry maps a key's view id to its digit.
        if (digitIds.size() <= 0) {
            for (int id = 0; id < digitCount; id++) {
                digitIds.put(
                    Utils.getResourceId(this, String.format(Locale.US, "k%d", id), "id"),
                    id);
            }
        }
    }

    private void initViews() {
        setContentView(R.layout.activity_admittance);

        descriptionView = findViewById(R.id.description);
        iconView = findViewById(R.id.icon);

        final int checkSideLength = Utils.getPixels(this, R.dimen.admittanceInputCheckWidth);
        LinearLayout checkGroup = findViewById(R.id.check_group);
        ImageView iv;

        // Four indicators, matching the four digits that submitIfComplete waits for.
        for (int i = 0; i < 4; i++) {
            iv = createCheckView(checkSideLength, ViewGroup.LayoutParams.MATCH_PARENT);
            checkGroup.addView(iv);
            checkViews.put(i, iv);
        }
    }

    private ImageView createCheckView(int width, int height) {
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(width, height);

        ImageView iv = new ImageView(this);
        iv.setLayoutParams(params);
        iv.setImageResource(R.drawable.ic_secret_none);

        return iv;
    }

    @Override
    protected void onStart() {
        super.onStart();
        AdmittanceManager.getInstance().onStart(this);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.short_fade_in, R.anim.short_fade_out);
        IntroHelper.onFinish(this, introStep);
    }

    private void readIntent() {
        Intent intent = getIntent();

        if (intent != null) {
            unsetRequested = intent.getBooleanExtra("requestUnset", false);
            // A missing extra gives -1, which matches none of the three types and leads to
            // Utils.finishApp.
            requestType = intent.getIntExtra("requestType", -1);

            if (!isValidRequestType(requestType)) {
                Utils.finishApp(this, true);
            }
        }
    }

    private boolean isValidRequestType(int requestType) {
        switch (requestType) {
            case REQUEST_TYPE_VERIFY:
            case REQUEST_TYPE_NEW:
            case REQUEST_TYPE_RESET:
                return true;
        }

        return false;
    }

    private void updateUi() {
        // Emptying the buffer here means every mode change or failed attempt starts with all
        // indicators blank.
        clearInput(true);

        iconView.setImageResource(R.drawable.ic_secret_lock);
        descriptionView.setTextColor(
            ResourcesCompat.getColor(getResources(), R.color.admittanceDescription, null));

        switch (requestType) {
            case REQUEST_TYPE_VERIFY:
            case REQUEST_TYPE_RESET:
                // wrongPassword is set by PasswordSubmitter after a failed check, and the
                // failed-lock icon and red text show until the next check.
                if (wrongPassword) {
                    iconView.setImageResource(R.drawable.ic_secret_lock_failed);
                    descriptionView.setText(R.string.wrong_password);
                    descriptionView.setTextColor(Color.RED);
                } else {
                    descriptionView.setText(R.string.insert_password);
                }

                break;

            case REQUEST_TYPE_NEW:
                if (isFirstEntry) {
                    // A mismatch returns the user to the first entry, showing a failure message
                    // instead of the new-password prompt.
                    if (passwordMismatch) {
                        descriptionView.setText(R.string.failed_to_authenticate_password);
                    } else {
                        descriptionView.setText(R.string.insert_new_password);
                    }
                } else {
                    descriptionView.setText(R.string.insert_password_once_more);
                }

                break;
        }

        updateCheckIndicators();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // In plain verification without an unset request, Back ends the app through
        // Utils.finishApp instead of returning to the screen below. Other modes use default
        // handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && !unsetRequested
            && requestType == REQUEST_TYPE_VERIFY) {

            Utils.finishApp(this, false);
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    private String digitForView(View view) {
        int digit = digitIds.get(view.getId());
        return digit > -1 ? String.valueOf(digit) : null;
    }

    private void appendDigit(String digit) {
        if (digit != null) {
            inputBuffer.append(digit);
        }
    }

    private void clearInput(boolean all) {
        if (all) {
            inputBuffer.delete(0, inputBuffer.length());
        } else {
            if (inputBuffer.length() > 0) {
                // Removes only the last digit, and does nothing on an empty buffer.
                inputBuffer.delete(inputBuffer.length() - 1, inputBuffer.length());
            }
        }
    }

    private void updateCheckIndicators() {
        ImageView indicator;

        for (int i = 0; i < 4; i++) {
            indicator = checkViews.get(i);

            // For example, with two digits typed, indicators 0 and 1 show the inserted image and 2
            // and 3 show the empty one.
            if (i < inputBuffer.length()) {
                indicator.setImageResource(R.drawable.ic_secret_inserted);
            } else {
                indicator.setImageResource(R.drawable.ic_secret_none);
            }
        }
    }

    private void submitIfComplete() {
        if (inputBuffer.length() >= 4) {
            // Posted to the handler, so the check runs after the current click handling returns.
            handler.post(submitTask);
        }
    }

    @Override
    public void onClick(View triggerView) {
        // The delete key removes one digit and never submits.
        if (triggerView.getId() == R.id.kdelete) {
            clearInput(false);
            updateCheckIndicators();
        } else {
            appendDigit(digitForView(triggerView));
            updateCheckIndicators();
            submitIfComplete();
        }
    }

    private class PasswordSubmitter implements Runnable {
        private final AlradexAdmittanceActivity activity;

        private PasswordSubmitter(AlradexAdmittanceActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            switch (requestType) {
                case REQUEST_TYPE_VERIFY:
                case REQUEST_TYPE_RESET:
                    wrongPassword = !SecurityUtils.verify(activity, inputBuffer.toString());

                    if (wrongPassword) {
                        updateUi();
                    } else {
                        if (requestType == REQUEST_TYPE_VERIFY) {
                            // A successful verify with an unset request also turns the passcode
                            // requirement off before closing.
                            if (unsetRequested) {
                                Preferences.setNeedAdmittance(activity, false);
                            }

                            ActivityCompat.finishAfterTransition(activity);
                        } else {
                            // Reset continues in the same screen as new-code entry. isFirstEntry
                            // is still true, so the first-entry prompt appears.
                            requestType = REQUEST_TYPE_NEW;
                            updateUi();
                        }
                    }

                    break;

                case REQUEST_TYPE_NEW:
                    if (isFirstEntry) {
                        isFirstEntry = false;
                        // For example, typing 1234 stores "1234", and the redraw asks for it once
                        // more.
                        firstPassword = inputBuffer.toString();

                        updateUi();
                    } else {
                        // TextUtils.equals compares characters, so the String "1234" matches a
                        // StringBuilder holding 1234.
                        passwordMismatch = !TextUtils.equals(firstPassword, inputBuffer);

                        if (passwordMismatch) {
                            isFirstEntry = true;
                            firstPassword = null;

                            updateUi();
                        } else {
                            // The code is stored only after both entries match; if storing fails,
                            // the app ends.
                            if (SecurityUtils.update(activity, firstPassword)) {
                                Preferences.setNeedAdmittance(activity, true);

                                ActivityCompat.finishAfterTransition(activity);
                            } else {
                                Utils.finishApp(activity, true);
                            }
                        }
                    }

                    break;
            }
        }
    }
}
