/*
 * An entry screen for signing in that also acts as an Android account-authenticator activity. It
 * reads an AccountAuthenticatorResponse from the starting intent. It opens the sign-in or sign-up
 * activity from button clicks, or goes straight to sign-in when "__external" is set, copying the
 * starting extras each time. A successful sign-in stores the returned extras as the authenticator
 * result and finishes, and a successful sign-up opens sign-in. finish delivers that result, or a
 * cancellation, to the response.
 */
package com.alradex.android.app;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alradex.android.R;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

public class AlradexAuthenticationActivity extends AlradexBaseActivity implements View.OnClickListener {
    public static final int REQUEST_CODE_SIGN_IN = 1;
    public static final int REQUEST_CODE_SIGN_UP = 2;

    /**
     * Null when the account manager did not start this activity; cleared in finish once the
     * response is answered.
     */
    private AccountAuthenticatorResponse authenticatorResponse = null;
    /**
     * Set only from a successful sign-in. While it is null, finish reports a cancellation.
     */
    private Bundle authResult = null;
    private int pendingRequestCode = -1;

    public final void setAccountAuthenticatorResult(Bundle result) {
        authResult = result;
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.activity_authentication;
    }

    @Override
    protected void onToolbarInitialized(@NonNull Toolbar toolbar) {
        ViewGroup.LayoutParams params = toolbar.getLayoutParams();

        // Offsets the toolbar by the status bar height, because the screen turns on a translucent
        // status bar and draws beneath it.
        if (params != null && params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).topMargin = getStatusBarHeight();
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
        loadBackgroundImage();
        setUpSignInButton();
        handleStartIntent();
    }

    // Loads the splash image into the background view.
    private void loadBackgroundImage() {
        View view = findViewById(R.id.background);

        // Only an ImageView receives the splash image, which cross-fades in over 500 ms.
        if (view != null && view instanceof ImageView) {
            getGlideRequestManager()
                .load(((AlradexBaseApplication) getApplication()).getSplashImageUrl())
                .transition(DrawableTransitionOptions.withCrossFade(500))
                .into((ImageView) view);
        }
    }

    private void setUpSignInButton() {
        ViewCompat.setBackgroundTintList(
            findViewById(R.id.sign_in),
            ResourcesCompat.getColorStateList(
                getResources(), R.color.signinBackgroundColor, null));

        AppIconHelper.setAppIcon(this);
    }

    private void handleStartIntent() {
        // Used for updating account manager states.
        authenticatorResponse =
            getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);

        if (authenticatorResponse != null) {
            // Tells the account manager the request is still in progress while the user works in
            // this screen.
            authenticatorResponse.onRequestContinued();
        }

        // 외부 요청으로 왔을 경우
        final Intent intent = getIntent();

        if (intent != null) {
            // 외부 요청일 경우 sign in 화면으로 bypass
            if (intent.getBooleanExtra("__external", false)) {
                // An external start skips the button choice and goes straight to sign-in.
                startSignIn();
            }
        }
    }

    private void startSignIn() {
        final Intent intent = new Intent(this, AlradexSignInActivity.class);
        final Intent startIntent = getIntent();

        // 시작 intent의 extra data를 그대로 전달
        if (startIntent != null && startIntent.getExtras() != null) {
            // All starting extras are forwarded, including the authenticator response when
            // present, so sign-in sees the same inputs this screen got.
            intent.putExtras(startIntent.getExtras());
        }

        ActivityCompat.startActivityForResult(this, intent, REQUEST_CODE_SIGN_IN, null);
    }

    private void startSignUp() {
        final Intent intent = new Intent(this, AlradexSignUpActivity.class);
        final Intent startIntent = getIntent();
        if (startIntent != null && startIntent.getExtras() != null) {
            intent.putExtras(startIntent.getExtras());
        }

        ActivityCompat.startActivityForResult(this, intent, REQUEST_CODE_SIGN_UP, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_SIGN_IN:
                if (resultCode == RESULT_OK) {
                    // The sign-in result's extras become what finish sends to the authenticator
                    // response, and the same data is returned to this activity's caller.
                    setAccountAuthenticatorResult(data.getExtras());
                    setResult(RESULT_OK, data);

                    ActivityCompat.finishAfterTransition(this);
                }
                break;

            case REQUEST_CODE_SIGN_UP:
                if (resultCode == RESULT_OK) {
                    // After sign-up the user is sent to sign-in rather than finishing here, so
                    // only a sign-in result completes the flow.
                    startSignIn();
                }
                break;

            default:
                // Any other request code is handled by the base class.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void finish() {
        if (authenticatorResponse != null) {
            if (authResult != null) {
                authenticatorResponse.onResult(authResult);
            } else {
                authenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }

            // Nulling the response after answering keeps a later finish from answering it a second
            // time.
            authenticatorResponse = null;
        }

        super.finish();
    }

    @Override
    public void onClick(View targetView) {
        if (targetView.getId() == R.id.sign_in) {
            startSignIn();
        } else if (targetView.getId() == R.id.sign_up) {
            startSignUp();
        }
    }
}
