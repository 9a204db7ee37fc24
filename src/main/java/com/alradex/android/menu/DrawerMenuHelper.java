/*
 * Keeps one DrawerMenu per activity in a static map and forwards the activity's lifecycle and
 * input callbacks to it. Each forwarding method looks up the activity's menu and does nothing, or
 * returns false, when none was created, so activities without a drawer can call every method.
 * create must come before the rest. The map holds a strong reference to each activity until
 * onDestroy removes its entry.
 */
package com.alradex.android.menu;

import android.content.res.Configuration;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.alradex.android.app.AlradexBaseActivity;

import java.util.HashMap;
import java.util.Map;

public class DrawerMenuHelper {

    /**
     * A plain unsynchronized HashMap keyed by activity instance, so every call must stay on one
     * thread.
     */
    private static final Map<AlradexBaseActivity, DrawerMenu> menusByActivity= new HashMap<>();

    /**
     * Replaces any menu already registered for the same activity.
     */
    public static void create(@NonNull AlradexBaseActivity activity, @NonNull DrawerMenu menu) {
        menusByActivity.put(activity, menu);
    }

    public static void create(@NonNull AlradexBaseActivity activity, int contentResId, int menuResId) {
        menusByActivity.put(activity, new DrawerMenu(activity, contentResId, menuResId));
    }

    public static DrawerMenu get(@NonNull AlradexBaseActivity activity) {
        return menusByActivity.get(activity);
    }

    /**
     * Must follow create. With no entry, the toolbar is ignored and the drawer stays unprepared.
     */
    public static void prepareDrawer(@NonNull AlradexBaseActivity activity, @NonNull Toolbar toolbar) {
        DrawerMenu drawerMenu = menusByActivity.get(activity);
        if (drawerMenu != null) {
            drawerMenu.prepare(toolbar);
        }
    }

    /**
     * Forwards to setToggleColor, which needs prepareDrawer to have run for this activity first.
     */
    public static void setDrawerToggleColor(@NonNull AlradexBaseActivity activity, @ColorInt int color) {
        DrawerMenu drawerMenu = menusByActivity.get(activity);
        if (drawerMenu != null) {
            drawerMenu.setToggleColor(color);
        }
    }

    public static void onPostCreated(@NonNull AlradexBaseActivity activity) {
        DrawerMenu drawerMenu = menusByActivity.get(activity);
        if (drawerMenu != null) {
            drawerMenu.syncState();
        }
    }

    public static void onStop(@NonNull AlradexBaseActivity activity) {
        DrawerMenu drawerMenu = menusByActivity.get(activity);
        if (drawerMenu != null) {
            drawerMenu.onStop();
        }
    }

    /**
     * Dropping the entry releases the map's reference to the activity. Any later forwarded call
     * for that activity does nothing.
     */
    public static void onDestroy(@NonNull AlradexBaseActivity activity) {
        menusByActivity.remove(activity);
    }

    /**
     * Throws through DrawerMenu.inflateContent if the stored content id is not positive or the
     * content stub is missing.
     */
    public static void onContentChanged(@NonNull AlradexBaseActivity activity) {
        DrawerMenu drawerMenu = menusByActivity.get(activity);
        if (drawerMenu != null) {
            drawerMenu.inflateContent();
        }
    }

    public static void onConfigurationChanged(@NonNull AlradexBaseActivity activity, Configuration config) {
        DrawerMenu drawerMenu = menusByActivity.get(activity);
        if (drawerMenu != null) {
            drawerMenu.onConfigurationChanged(config);
        }
    }

    /**
     * True only when a drawer exists and consumed the item, so the caller falls back to its
     * default handling otherwise.
     */
    public static boolean onOptionsItemSelected(@NonNull AlradexBaseActivity activity, MenuItem item) {
        DrawerMenu drawerMenu = menusByActivity.get(activity);
        return drawerMenu != null && drawerMenu.handleOptionsItemSelected(item);
    }

    public static void onAuthStatusChanged(@NonNull AlradexBaseActivity activity, boolean signedIn) {
        DrawerMenu drawerMenu = menusByActivity.get(activity);
        if (drawerMenu != null) {
            drawerMenu.updateProfile(signedIn);
        }
    }

    /**
     * True only when a drawer exists and was open, in which case it is now closing.
     */
    public static boolean onBackPressed(@NonNull AlradexBaseActivity activity) {
        DrawerMenu drawerMenu = menusByActivity.get(activity);
        return drawerMenu != null && drawerMenu.handleBackPressed();
    }

    public static void setNavigationItemSelectedListener(
            @NonNull AlradexBaseActivity activity, NavigationView.OnNavigationItemSelectedListener listener) {
        DrawerMenu drawerMenu = menusByActivity.get(activity);
        if (drawerMenu != null) {
            drawerMenu.setNavigationItemSelectedListener(listener);
        }
    }
}
