/*
 * Collects an email and password, checks them as they are typed, and runs a SignInTask on the
 * thread pool when Done is tapped or the keyboard's done action fires with both fields filled.
 * Setup runs in onPostInitialized: views and watchers are bound first, then intent extras prefill
 * the form, then the background is blurred by a BlurTask. Request start and outcome arrive through
 * the TaskListener callbacks onBeginRequest and onEndRequest. Success returns the result Intent
 * with RESULT_OK and finishes; failure leaves the message on screen. Back with any text entered
 * asks for confirmation before cancelling.
 */
package com.alradex.android.app;

import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alradex.android.Preferences;
import com.alradex.android.R;
import com.alradex.android.block.ui.ImageBlock;
import com.alradex.android.constants.ActivityConstants;
import com.alradex.android.task.BaseTask;
import com.alradex.android.task.BlurTask;
import com.alradex.android.task.SignInTask;
import com.alradex.android.util.AuthUtils;
import com.alradex.android.util.ToastUtils;
import com.alradex.android.util.Utils;

public class AlradexSignInActivity extends AlradexBaseActivity implements View.OnClickListener,
        TextView.OnEditorActionListener, BaseTask.TaskListener {
    /**
     * Shows the latest validation or sign-in error; showError hides it with INVISIBLE rather than
     * GONE, so the layout does not shift.
     */
    private TextView errorView;
    private Button doneButton;
    private EditText emailField;
    private EditText passwordField;

    /**
     * Taken from the launching intent, with defaults filled in by readIntentExtras, and passed
     * unchanged to SignInTask together with accountType.
     */
    private String authType;
    private String accountType;

    @Override
    protected int getContentViewResourceId() {
        return R.layout.activity_sign_in;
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

    /**
     * Decodes bg_signing on the calling thread and blurs it on the shared thread pool; the
     * finished bitmap, possibly null, is set on the ImageBlock. Nothing happens when the
     * background view is missing or is another type.
     */
    private void applyBlurBackground () {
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
        emailField = findViewById(R.id.email);
        // Email edits update both the error line and Done. Password edits only update Done, and
        // the password field's editor action can also submit.
        emailField.addTextChangedListener(emailWatcher);

        passwordField = findViewById(R.id.password);
        passwordField.setOnEditorActionListener(this);
        passwordField.addTextChangedListener(passwordWatcher);

        findViewById(R.id.reset_password).setOnClickListener(this);
        AppIconHelper.setAppIcon(this);
    }

    /**
     * A missing or empty authType becomes "Full access" and a missing accountType comes from
     * AuthUtils. The email prefill prefers the accountName extra, then the email stored in
     * Preferences. In either case focus moves to the password field, since that is the only field
     * left to type.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        authType = intent.getStringExtra("authType");
        if (TextUtils.isEmpty(authType)) {
            authType = "Full access";
        }
        final String email = intent.getStringExtra("accountName");
        if (!TextUtils.isEmpty(email)) {
            // setText fires emailWatcher, so the error line and Done already reflect the prefilled
            // address.
            emailField.setText(email);
            passwordField.requestFocus();
        } else if (!TextUtils.isEmpty(Preferences.getEmail(this))) {
            emailField.setText(Preferences.getEmail(this));
            passwordField.requestFocus();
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
        } else if (v.getId() == R.id.reset_password) {
            ActivityCompat.startActivity(this, new Intent(this, AlradexResetPasswordActivity.class), null);
        }
    }

    private void submit(View view) {
        // The keyboard is hidden before the progress dialog or toast appears. Validity is checked
        // again here rather than trusted from the button state.
        Utils.hideKeyboard(this, view.getWindowToken());
        if (isFormValid()) {
            String account = emailField.getText().toString();
            String password = passwordField.getText().toString();
            SignInTask task = new SignInTask(
                    this, this, account, password, accountType, authType, this);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            ToastUtils.showToast(this, R.string.fill_account_info);
        }
    }

    /**
     * Only requires both fields to be non-empty; email format is not part of it. So "a" with
     * password "x" passes and enables Done even while the email error is showing.
     */
    private boolean isFormValid() {
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();

        return !TextUtils.isEmpty(email) && !TextUtils.isEmpty(password);
    }

    @Override
    public void onBackPressed() {
        // Back leaves at once only when both fields are empty; any text, even a prefilled email,
        // opens the confirmation dialog.
        if (isFormEmpty()) {
            super.onBackPressed();
        } else {
            showCancelDialog();
        }
    }

    private boolean isFormEmpty() {
        return TextUtils.isEmpty(emailField.getText())
                && TextUtils.isEmpty(passwordField.getText());
    }

    /**
     * Confirming sets RESULT_CANCELED and finishes with the exit transition; the cancel button
     * only dismisses the dialog.
     */
    private void showCancelDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.confirm_cancel_sign_in)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_CANCELED);
                        ActivityCompat.finishAfterTransition(AlradexSignInActivity.this);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void onBeginRequest(BaseTask task) {
        requestShowProgressBar(ActivityConstants.ProgressBar.PROGRESS_BAR_DIALOG, R.string.sign_in, R.string.signing_in);
    }

    @Override
    public void onEndRequest(BaseTask task, Object result) {
        Intent intent = (Intent) result;
        if (intent.hasExtra(AccountManager.KEY_ERROR_MESSAGE)) {
            requestDismissProgressBar(false);
            showError(intent.getStringExtra(AccountManager.KEY_ERROR_MESSAGE));
        } else {
            showError(null);
            requestDismissProgressBar(true);
            setResult(RESULT_OK, intent);
            ActivityCompat.finishAfterTransition(this);
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    private final TextWatcher emailWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs on each keystroke. An invalid address shows the email error at once; a valid
            // one clears whatever error is shown, including one left by a failed sign-in.
            if (Utils.isValidEmail(s)) {
                showError(null);
            } else {
                showError(getString(R.string.uiblock_edittextblock_error_email_error));
            }
            updateDoneButton();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private final TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateDoneButton();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Submits and consumes the event only for the done action with both fields filled.
        // Anything else returns false, so default handling continues.
        if (actionId == EditorInfo.IME_ACTION_DONE && isFormValid()) {
            submit(v);
            return true;
        }
        return false;
    }

    private void showError(String error) {
        if (TextUtils.isEmpty(error)) {
            errorView.setVisibility(View.INVISIBLE);
        } else {
            errorView.setText(error);
            errorView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Enabled state follows isFormValid; a disabled button stays visible but fades to 60% alpha.
     */
    private void updateDoneButton() {
        boolean valid = isFormValid();
        doneButton.setEnabled(valid);
        doneButton.animate().alpha(valid ? 1.0f : 0.6f);
    }
}
