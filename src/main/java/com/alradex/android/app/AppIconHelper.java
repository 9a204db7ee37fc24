/*
 * Shows the application's launcher icon, taken from the package manager, in the activity's view
 * with id icon. It does nothing when no icon comes back, when that view is missing, or when the
 * view is not an ImageView.
 */
package com.alradex.android.app;

import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;

import com.alradex.android.R;

class AppIconHelper {
    static void setAppIcon(@NonNull AlradexBaseActivity baseActivity) {

        ApplicationInfo info = baseActivity.getApplicationInfo();
        Drawable icon = baseActivity.getPackageManager().getApplicationIcon(info);

        if (icon != null) {
            View iconView = baseActivity.findViewById(R.id.icon);

            if (iconView != null && iconView instanceof ImageView) {
                ((ImageView) iconView).setImageDrawable(icon);
            }
        }
    }
}
