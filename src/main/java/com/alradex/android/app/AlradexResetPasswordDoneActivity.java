/*
 * Shows the confirmation after a password-reset mail was sent, with a message built from the
 * "email" extra and one button that closes the screen. AlradexBaseActivity calls the overridden
 * hooks: the layout id, a fade-in on entry, a transparent toolbar pushed below the status bar, and
 * the final setup that sets the result and wires the button. Every close passes through finish,
 * which fades the screen out.
 */
package com.alradex.android.app;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alradex.android.R;

/**
 * Shown by AlradexResetPasswordActivity (request 1) after the reset mail was sent to the "email"
 * extra. Every way out returns RESULT_OK, so the reset screen closes too and sign-in is on top.
 */
public class AlradexResetPasswordDoneActivity extends AlradexBaseActivity implements View.OnClickListener {

    @Override
    protected int getContentViewResourceId() {
        return R.layout.activity_reset_password_done;
    }

    @Override
    protected void onPreInitialized(Bundle savedInstanceState) {
        // Fades in on entry; finish pairs it with a fade-out.
        this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onToolbarInitialized(@NonNull Toolbar toolbar) {
        ViewGroup.LayoutParams layoutParams = toolbar.getLayoutParams();
        // The status bar is made translucent in onPostInitialized, so content starts under it and
        // the margin moves the toolbar down by its height; layout params without margins are left
        // untouched.
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) layoutParams).topMargin = getStatusBarHeight();
        }
        toolbar.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected boolean preventColorizeForUser() {
        return true;
    }

    @Override
    protected void onPostInitialized(Bundle savedInstanceState) {
        this.setTranslucentStatus(true);
        // Set once, before any click, so the back key and the done button both return RESULT_OK.
        this.setResult(RESULT_OK);

        TextView messageView = this.findViewById(R.id.message);
        // A missing extra is formatted as the text "null".
        messageView.setText(this.getString(R.string.reset_password_done_format, this.getIntent().getStringExtra("email")));

        Button doneButton = this.findViewById(R.id.done);
        ViewCompat.setBackgroundTintList(doneButton, ResourcesCompat.getColorStateList(this.getResources(), R.color.signinBackgroundColor, null));
        doneButton.setOnClickListener(this);

        AppIconHelper.setAppIcon(this);
    }

    @Override
    public void onClick(View v) {
        // Ends in finish, so the fade-out set there applies.
        ActivityCompat.finishAfterTransition(this);
    }

    @Override
    public void finish() {
        super.finish();
        // Must come after super.finish; 0 means no animation for the screen shown again.
        overridePendingTransition(0, android.R.anim.fade_out);
    }
}
