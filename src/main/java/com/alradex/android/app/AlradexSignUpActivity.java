/*
 * Registers a new account from username, email, password and confirmation fields, each checked on
 * every keystroke by its own TextWatcher. Each watcher keeps at most one message in pendingErrors,
 * keyed by itself, and the error line is rebuilt from all stored messages after every change, so
 * several problems can show at once. Password rules are checked through
 * AuthUtils.validatePassword, whose callback sets passwordValid, a flag that isFormValid also
 * requires. A valid form runs SignUpTask on the thread pool. On success the form crossfades to an
 * inflated completion layout, and signUpCompleted lets back leave without the cancel prompt.
 */
package com.alradex.android.app;

import android.accounts.AccountManager;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alradex.android.R;
import com.alradex.android.block.ui.ImageBlock;
import com.alradex.android.constants.ActivityConstants;
import com.alradex.android.task.BaseTask;
import com.alradex.android.task.BlurTask;
import com.alradex.android.task.SignUpTask;
import com.alradex.android.util.AuthUtils;
import com.alradex.android.util.PasswordValidatorCallback;
import com.alradex.android.util.ToastUtils;
import com.alradex.android.util.Utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.passay.PasswordValidator;
import org.passay.Rule;
import org.passay.RuleResult;

public class AlradexSignUpActivity extends AlradexBaseActivity implements View.OnClickListener,
        TextView.OnEditorActionListener, BaseTask.TaskListener {
    /**
     * Shorter usernames get an error; isFormValid accepts lengths of MIN_USERNAME_LENGTH and
     * above.
     */
    private static final int MIN_USERNAME_LENGTH = 4;

    private TextView errorView;
    private Button doneButton;
    private EditText usernameField;
    private EditText passwordField;
    private EditText emailField;
    private EditText confirmField;
    private String authType;
    private String accountType;
    /**
     * Written only in PasswordRuleWatcher.onValidated and read by isFormValid; volatile so a write
     * from the validation callback is visible to the UI thread whichever thread makes it.
     */
    private volatile boolean passwordValid;
    /**
     * Set true after a successful sign-up; onBackPressed then skips the cancel dialog.
     */
    private boolean signUpCompleted;
    /**
     * One message per field, keyed by the field's watcher instance, so a new error from the same
     * field replaces its old one instead of adding a line.
     */
    private Map<TextWatcher, String> pendingErrors = new HashMap<>();

    @Override
    protected int getContentViewResourceId() {
        return R.layout.activity_sign_up;
    }

    @Override
    protected void onPreInitialized(Bundle savedInstanceState) {
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onToolbarInitialized(@NonNull Toolbar toolbar) {
        ViewGroup.LayoutParams lp = toolbar.getLayoutParams();
        if (lp != null && lp instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams)lp).topMargin = getStatusBarHeight();
        }
        toolbar.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected boolean preventColorizeForUser() {
        return true;
    }

    @Override
    protected void onPostInitialized(Bundle savedInstanceState) {
        setTranslucentStatus(true);
        initViews();
        readIntentExtras();
        applyBlurBackground();
    }

    private void applyBlurBackground () {
        // Blurs bg_signing on the thread pool and sets the result on the ImageBlock background;
        // skipped when that view is missing or of another type.
        final View background = findViewById(R.id.background);
        if (background != null && background instanceof ImageBlock) {
            Bitmap origin = BitmapFactory.decodeResource(getResources(), R.drawable.bg_signing);
            BlurTask blur = new BlurTask(this) {
                @Override
                public void onTaskFinished(@Nullable Bitmap result) {
                    ((ImageBlock)background).setImageBitmap(result);
                }
            };
            blur.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, origin);
        }
    }

    private void initViews() {
        errorView = findViewById(R.id.error);
        doneButton = findViewById(R.id.done);
        ViewCompat.setBackgroundTintList(doneButton,
                ResourcesCompat.getColorStateList(getResources(), R.color.signinBackgroundColor, null));

        // Each field gets its own watcher, and that instance is its key in pendingErrors. Password
        // and confirm also take editor actions, for moving focus and for submitting.
        usernameField = findViewById(R.id.username);
        usernameField.addTextChangedListener(usernameWatcher);

        emailField = findViewById(R.id.email);
        emailField.addTextChangedListener(emailWatcher);

        passwordField = findViewById(R.id.password);
        passwordField.addTextChangedListener(passwordWatcher);
        passwordField.setOnEditorActionListener(this);

        confirmField = findViewById(R.id.confirm);
        confirmField.addTextChangedListener(confirmWatcher);
        confirmField.setOnEditorActionListener(this);
        AppIconHelper.setAppIcon(this);
    }

    /**
     * authType defaults to "Full access" and accountType to the AuthUtils value. The accountName
     * and accountUserName extras prefill email and username, which runs their watchers.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        authType = intent.getStringExtra("authType");
        if (TextUtils.isEmpty(authType)) {
            authType = "Full access";
        }
        final String email = intent.getStringExtra("accountName");
        if (!TextUtils.isEmpty(email)) {
            emailField.setText(email);
        }
        final String username = intent.getStringExtra("accountUserName");
        if (!TextUtils.isEmpty(username)) {
            usernameField.setText(username);
        }
        accountType = intent.getStringExtra("accountType");
        if (TextUtils.isEmpty(accountType)) {
            accountType = AuthUtils.getAccountType(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.done) {
            submit(v);
        } else if (v.getId() == R.id.sign_in) {
            setResult(RESULT_OK);
            ActivityCompat.finishAfterTransition(this);
        }
    }

    private void submit(View view) {
        // The keyboard is hidden before the task starts or the toast appears.
        Utils.hideKeyboard(this, view.getWindowToken());

        if (isFormValid()) {
            String username = usernameField.getText().toString();
            String account = emailField.getText().toString();
            String password = passwordField.getText().toString();
            String confirmed = confirmField.getText().toString();
            // The task gets the username, email, password and both auth strings; the confirmation
            // is only compared in isFormValid, never sent.
            SignUpTask task = new SignUpTask(
                    this,
                    this,
                    username,
                    account,
                    password,
                    accountType,
                    authType,
                    this
            );
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            ToastUtils.showToast(this, R.string.check_sign_up_info);
        }
    }

    /**
     * All conditions must hold: the last validation reported the password valid, the password is
     * non-empty and equals the confirmation, the email is valid, and the username is long enough.
     * StringUtils.length counts null as 0. For example, "abc" has length 3, which is not greater
     * than 3, so it fails; "abcd" passes.
     */
    private boolean isFormValid() {
        String username = usernameField.getText().toString();
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();
        String confirmed = confirmField.getText().toString();

        return passwordValid &&
                !TextUtils.isEmpty(password) &&
                TextUtils.equals(password, confirmed) &&
                Utils.isValidEmail(email) &&
                StringUtils.length(username) > MIN_USERNAME_LENGTH - 1;
    }

    @Override
    public void onBackPressed() {
        // Back goes straight through after a completed sign-up or when all four fields are empty;
        // otherwise it asks first.
        if (!signUpCompleted && !isFormEmpty()) {
            showCancelDialog();
        } else {
            super.onBackPressed();
        }
    }

    private boolean isFormEmpty() {
        return TextUtils.isEmpty(emailField.getText())
                && TextUtils.isEmpty(passwordField.getText())
                && TextUtils.isEmpty(usernameField.getText())
                && TextUtils.isEmpty(confirmField.getText());
    }

    private void showCancelDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.confirm_cancel_sign_in)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_CANCELED);
                        ActivityCompat.finishAfterTransition(AlradexSignUpActivity.this);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void onBeginRequest(BaseTask task) {
        // Stored field messages are dropped as the request starts, so later rebuilds do not merge
        // errors from before the request.
        pendingErrors.clear();
        requestShowProgressBar(ActivityConstants.ProgressBar.PROGRESS_BAR_DIALOG, R.string.sign_up, R.string.signing_up);
    }

    @Override
    public void onEndRequest(BaseTask task, Object result) {
        // On failure the KEY_ERROR_MESSAGE text replaces the error line and the form stays usable.
        // On success no result intent is set. Instead the completion stub is inflated, given the
        // app icon, and crossfaded in over 200 ms while the form fades out.
        Intent intent = (Intent) result;
        if (intent.hasExtra(AccountManager.KEY_ERROR_MESSAGE)) {
            requestDismissProgressBar(false);
            showError(intent.getStringExtra(AccountManager.KEY_ERROR_MESSAGE));
            signUpCompleted = false;
        } else {
            requestDismissProgressBar(true);
            showError(null);
            signUpCompleted = true;
            final View signUpGroup = findViewById(R.id.sign_up_group);
            final View completedView = ((ViewStub)findViewById(R.id.sign_up_completed_layout)).inflate();
            Drawable icon = getPackageManager().getApplicationIcon(getApplicationInfo());
            if (icon != null) {
                ((ImageView)completedView.findViewById(R.id.done_icon)).setImageDrawable(icon);
            }

            AnimatorSet as = new AnimatorSet();
            as.setDuration(200);
            as.playTogether(
                    ObjectAnimator.ofFloat(signUpGroup, "alpha", 1.0F, 0.0F),
                    ObjectAnimator.ofFloat(completedView, "alpha", 0.0F, 1.0F)
            );
            as.start();
            // After the fade the form is set GONE; a view with zero alpha would still take touches
            // and focus.
            as.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    signUpGroup.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    private final TextWatcher usernameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // An empty field has length 0, so it is also reported as too short. The message is
            // formatted with the minimum length.
            if (StringUtils.length(s) < MIN_USERNAME_LENGTH) {
                addError(this, getString(R.string.username_too_short_format, MIN_USERNAME_LENGTH));
            } else {
                removeError(this);
            }
            updateDoneButton();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    private final TextWatcher emailWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // An invalid address keeps the email message in pendingErrors until the text becomes
            // valid.
            if (Utils.isValidEmail(s)) {
                removeError(this);
            } else {
                addError(this, getString(R.string.uiblock_edittextblock_error_email_error));
            }
            updateDoneButton();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    private final TextWatcher passwordWatcher = new PasswordRuleWatcher();
    private final TextWatcher confirmWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Passes only when the confirmation is non-empty and equals the current password text.
            // isFormValid compares both fields again, so Done still reflects a later password
            // change.
            if (!TextUtils.isEmpty(s) && TextUtils.equals(passwordField.getText().toString(), s.toString())) {
                removeError(this);
            } else {
                addError(this, getString(R.string.password_not_equal));
            }
            updateDoneButton();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private final class PasswordRuleWatcher implements TextWatcher, PasswordValidatorCallback {
        /**
         * Passwords must be 6 to 25 characters with no whitespace; the rule list is built once per
         * watcher.
         */
        private List<Rule> passwordRules = new AuthUtils.RuleBuilder()
                .lengthBetween(6, 25)
                .nonWhitespace()
                .build();

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Clearing the password drops its message without validating, but only when the error
            // line currently has text; otherwise even empty text goes to validatePassword.
            if (TextUtils.isEmpty(s) && !TextUtils.isEmpty(errorView.getText())) {
                removeError(this);
            } else {
                AuthUtils.validatePassword(AlradexSignUpActivity.this, s.toString(), passwordRules, this);
            }
            updateDoneButton();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void onValidated(boolean isValid, PasswordValidator validator, RuleResult result) {
            passwordValid = isValid;
            if (isValid) {
                removeError(this);
            } else {
                List<String> messages = validator.getMessages(result);
                if (messages != null && !messages.isEmpty()) {
                    addError(this, messages.get(0));
                }
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done or Go on the password field moves focus to the confirm field; on the confirm field
        // it submits, and submit itself rejects an invalid form with a toast. Both actions are
        // consumed for any field; other actions fall through.
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
            if (v.getId() == R.id.password) {
                confirmField.requestFocus(View.FOCUS_DOWN);
            } else if (v.getId() == R.id.confirm) {
                submit(v);
            }
            return true;
        }
        return false;
    }

    private void updateDoneButton() {
        // Enabled state follows isFormValid; a disabled button fades to 60% alpha instead of
        // hiding.
        boolean valid = isFormValid();
        doneButton.setEnabled(valid);
        doneButton.animate().alpha(valid ? 1.0f : 0.6f);
    }
    /**
     * Stores or replaces this watcher's message, then joins all stored messages with newlines.
     * With username and email errors stored, the line shows two rows, in HashMap iteration order,
     * which is unspecified.
     */
    private void addError(TextWatcher watcher, String error) {
        pendingErrors.put(watcher, error);
        StringBuilder sb = new StringBuilder();
        final Collection<String> values = pendingErrors.values();
        for (String err : values) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(err);
        }
        showError(sb.toString());
    }
    /**
     * Drops the watcher's message and rebuilds the text; with none left the joined string is
     * empty, and showError hides the line.
     */
    private void removeError(TextWatcher watcher) {
        pendingErrors.remove(watcher);
        StringBuilder sb = new StringBuilder();
        final Collection<String> values = pendingErrors.values();
        for (String err : values) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(err);
        }
        showError(sb.toString());
    }
    /**
     * Empties the map and hides the error line in one step.
     */
    private void clearErrors() {
        pendingErrors.clear();
        showError(null);
    }
    /**
     * Null or empty hides the line with INVISIBLE, keeping its space so the fields below do not
     * move.
     */
    private void showError(String error) {
        if (TextUtils.isEmpty(error)) {
            errorView.setVisibility(View.INVISIBLE);
        } else {
            errorView.setText(error);
            errorView.setVisibility(View.VISIBLE);
        }
    }
}
