/*
 * Lets the user request a password reset by email. Each edit to the email field updates an inline
 * error from the email-format check and enables or dims the done button. Submitting runs
 * ResetPasswordTask on the thread-pool executor. Its begin and end callbacks show and dismiss a
 * progress dialog, and either show the returned error or open a confirmation screen for a result.
 * When that screen returns RESULT_OK, this activity finishes too. Backing out with text in the
 * field asks for confirmation first.
 */
package com.alradex.android.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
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

import com.alradex.android.R;
import com.alradex.android.constants.ActivityConstants;
import com.alradex.android.task.BaseTask;
import com.alradex.android.task.ResetPasswordTask;
import com.alradex.android.util.AuthUtils;
import com.alradex.android.util.ToastUtils;
import com.alradex.android.util.Utils;

public class AlradexResetPasswordActivity extends AlradexBaseActivity implements View.OnClickListener, TextView.OnEditorActionListener, BaseTask.TaskListener {

    /**
     * Request code for the confirmation screen, matched in onActivityResult.
     */
    public static final int REQUEST_CODE_RESET_DONE = 1;

    private EditText emailField;
    private TextView errorView;
    private Button doneButton;
    private String accessLevel;
    private String accountType;

    private final TextWatcher emailWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Format validity only controls the error text. Whether the button is enabled comes
            // from isFormValid, which only checks that the field is not empty.
            if (Utils.isValidEmail(s)) {
                AlradexResetPasswordActivity.this.showError(null);
            } else {
                AlradexResetPasswordActivity.this.showError(AlradexResetPasswordActivity.this.getString(R.string.uiblock_edittextblock_error_email_error));
            }
            AlradexResetPasswordActivity.this.updateDoneButton();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    protected int getContentViewResourceId() {
        return R.layout.activity_reset_password;
    }

    @Override
    protected void onPreInitialized(Bundle savedInstanceState) {
        this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onToolbarInitialized(@NonNull Toolbar toolbar) {
        ViewGroup.LayoutParams layoutParams = toolbar.getLayoutParams();
        // The toolbar is moved below the status bar because the translucent status bar overlays
        // the window top.
        if (layoutParams != null && layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) layoutParams).topMargin = getStatusBarHeight();
        }
        // Transparent so the screen background shows behind the toolbar.
        toolbar.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected boolean preventColorizeForUser() {
        return true;
    }

    @Override
    protected void onPostInitialized(Bundle savedInstanceState) {
        this.setTranslucentStatus(true);
        this.initViews();
        // Fixed access level sent with every reset request. The account type comes from AuthUtils
        // for this context.
        this.accessLevel = "Full access";
        this.accountType = AuthUtils.getAccountType(this);
    }

    private void initViews() {
        this.errorView = this.findViewById(R.id.error);
        this.doneButton = this.findViewById(R.id.done);

        ViewCompat.setBackgroundTintList(this.doneButton, ResourcesCompat.getColorStateList(this.getResources(), R.color.signinBackgroundColor, null));

        this.emailField = this.findViewById(R.id.email);
        this.emailField.addTextChangedListener(this.emailWatcher);
        this.emailField.setOnEditorActionListener(this);

        AppIconHelper.setAppIcon(this);
    }

    @Override
    public void onClick(View v) {
        this.submit(v);
    }

    private void submit(View view) {
        // Hides the keyboard first so the progress dialog or toast is not covered.
        Utils.hideKeyboard(this, view.getWindowToken());
        if (this.isFormValid()) {
            String email = this.emailField.getText().toString();
            // The activity is passed as the listener, so onBeginRequest and onEndRequest drive the
            // progress dialog and the outcome.
            ResetPasswordTask task = new ResetPasswordTask(this, this, email, this.accountType, this.accessLevel, this);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            ToastUtils.showToast(this, R.string.fill_account_info_chpwd);
        }
    }

    private boolean isFormValid() {
        return !TextUtils.isEmpty(this.emailField.getText().toString());
    }

    @Override
    public void onBackPressed() {
        // An empty field closes at once. Any text triggers a confirmation dialog.
        if (this.isFormEmpty()) {
            super.onBackPressed();
        } else {
            this.showCancelDialog();
        }
    }

    private boolean isFormEmpty() {
        return TextUtils.isEmpty(this.emailField.getText());
    }

    private void showCancelDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.confirm_cancel_sign_in)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.finishAfterTransition(AlradexResetPasswordActivity.this);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void onBeginRequest(BaseTask taskTag) {
        this.requestShowProgressBar(ActivityConstants.ProgressBar.PROGRESS_BAR_DIALOG, R.string.reset_password, R.string.resetting_password);
    }

    @Override
    public void onEndRequest(BaseTask taskTag, Object result) {
        // The task's result is expected to be an Intent. An "errorMessage" extra marks failure,
        // and its absence means success.
        Intent intent = (Intent)result;
        if (intent.hasExtra("errorMessage")) {
            this.requestDismissProgressBar(false);
            this.showError(intent.getStringExtra("errorMessage"));
        } else {
            this.showError(null);
            // On success the progress is dismissed before the confirmation screen is started.
            this.requestDismissProgressBar(true);
            this.startResetPasswordDone();
        }
    }

    private void startResetPasswordDone() {
        Intent resetPasswordDoneIntent = new Intent(this, AlradexResetPasswordDoneActivity.class);
        resetPasswordDoneIntent.putExtra("email", this.emailField.getText().toString());
        // Started for a result so this screen can close itself when the confirmation screen
        // finishes with RESULT_OK.
        ActivityCompat.startActivityForResult(this, resetPasswordDoneIntent, REQUEST_CODE_RESET_DONE, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_RESET_DONE:
                if (resultCode == RESULT_OK) {
                    // Any other result code keeps this screen open so the user can try again.
                    ActivityCompat.finishAfterTransition(this);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean result = false;
        // Returns true only for the Done action on a non-empty field, after submitting. Otherwise
        // returning false leaves the action to the default handling.
        if(actionId == EditorInfo.IME_ACTION_DONE){
            if(this.isFormValid()) {
                this.submit(v);
                result = true;
            }
        }
        return result;
    }

    private void showError(String errorMessage) {
        if(TextUtils.isEmpty(errorMessage)) {
            // INVISIBLE rather than GONE keeps the error line's space, so the form does not shift
            // when errors appear.
            this.errorView.setVisibility(View.INVISIBLE);
        } else {
            this.errorView.setText(errorMessage);
            this.errorView.setVisibility(View.VISIBLE);
        }
    }

    private void updateDoneButton() {
        boolean enabled = this.isFormValid();
        this.doneButton.setEnabled(enabled);
        // Fades the button to 60% opacity when disabled and back to full when enabled.
        this.doneButton.animate().alpha(enabled ? 1.0f : 0.6f);
    }
}
