/*
 * Wires a navigation drawer into an activity. It inflates the activity's main content into a
 * ViewStub, builds a toolbar toggle and a NavigationView menu, and replaces sign-in and sign-out
 * items with a profile header. Callers use inflateContent once the content layout exists and then
 * prepare with a Toolbar, because later methods work on the views that prepare looks up; before
 * prepare, most of them do nothing or return false. A selected item is consumed here if its id is
 * in a fixed list, else it passes to an optional listener, else to the activity. Selecting an item
 * or tapping the header only marks the drawer to close, and onStop performs that close without
 * animation.
 */
package com.alradex.android.menu;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alradex.android.R;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.auth.AuthManager;
import com.alradex.android.block.ui.CircleImageBlock;
import com.alradex.android.message.Message;
import com.alradex.android.message.MessageHelper;
import com.alradex.android.message.MessageType;
import com.alradex.android.service.profile.Profile;
import com.alradex.android.service.profile.ProfileHelper;
import com.alradex.android.theme.ThemeUtils;
import com.alradex.android.util.Utils;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import org.apache.commons.lang3.ArrayUtils;

public class DrawerMenu implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Ids that onNavigationItemSelected reports as consumed with no further action. An item with
     * one of these ids never reaches the listener or the activity.
     */
    private static int[] handledMenuIds = new int[]{
            R.id.sign_in,
            R.id.sign_out,
            R.id.settings,
            R.id.action_share
    };
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private NavigationView navigationView;

    private AlradexBaseActivity activity;

    private ProfileHeader profileHeader;
    private Toolbar toolbar;
    private NavigationView.OnNavigationItemSelectedListener navigationListener;

    /**
     * Set whenever a menu item or the header is selected. onStop checks it to close the drawer
     * without animation and then clears it.
     */
    private boolean pendingCloseDrawer;

    /**
     * Layout resource that is inflated into content_stub. It must be positive, or inflateContent
     * throws.
     */
    private int contentResId;
    private int menuResId;

    public DrawerMenu(AlradexBaseActivity activity, int contentResId, int menuResId) {
        this.activity = activity;
        this.contentResId = contentResId;
        this.menuResId = menuResId;
    }

    /**
     * Throws if the id is not positive or if content_stub cannot be found. The stub is missing,
     * for example, on a second call, because a ViewStub removes itself from the hierarchy when it
     * is inflated.
     */
    void inflateContent() {
        if (contentResId <= 0) {
            throw new IllegalStateException("drawer layout MUST have a main content view. " +
                "Set return value of getMainContentViewResourceId()");
        }

        final ViewStub contentStub = activity.findViewById(R.id.content_stub);
        if (contentStub == null) {
            throw new IllegalStateException("cannot find content stub for inflating layout.");
        }
        contentStub.setLayoutResource(contentResId);
        contentStub.inflate();
    }

    /**
     * Rejects a null toolbar because the toggle draws its indicator on it. It then sets up the
     * toggle and the navigation menu.
     */
    void prepare(Toolbar toolbar) {
        if (toolbar == null) {
            throw new IllegalStateException("set Toolbar before preparing drawer!");
        }

        this.toolbar = toolbar;
        initDrawer();
        initNavigationView();
    }

    private void initDrawer() {
        drawerLayout = activity.findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, toolbar,
                R.string.drawer_open_desc, R.string.drawer_close_desc);
        // The hamburger indicator shows only when the activity has no caller uid. Otherwise the
        // toolbar's navigation button acts as back and finishes the activity with its transition.
        drawerToggle.setDrawerIndicatorEnabled(TextUtils.isEmpty(activity.getCallerUid()));
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityCompat.finishAfterTransition(activity);
            }
        });
        // Registering the toggle as a drawer listener keeps its arrow animation in step with the
        // drawer's slide.
        drawerLayout.addDrawerListener(drawerToggle);
    }

    /**
     * Valid only after prepare, because drawerToggle is null until initDrawer runs.
     */
    void setToggleColor(@ColorInt int color) {
        drawerToggle.getDrawerArrowDrawable().setColor(color);
    }

    private void initNavigationView() {
        navigationView = activity.findViewById(R.id.drawer);
        // menuResId is inflated before setupMenu so that setupMenu can find and rewrite the
        // sign-in and settings items.
        navigationView.inflateMenu(menuResId);
        navigationView.setNavigationItemSelectedListener(this);

        setupMenu();
    }

    private void setupMenu() {
        if (navigationView == null) {
            return;
        }

        Menu menu = navigationView.getMenu();

        // If the menu has a sign_in or sign_up item, both sign_in and sign_out are removed and a
        // profile header takes their role. sign_up stays in the menu.
        if (hasSignInMenuItems()) {
            menu.removeItem(R.id.sign_in);
            menu.removeItem(R.id.sign_out);

            View header = navigationView.inflateHeaderView(R.layout.navigation_profile_header_layout);
            profileHeader = new ProfileHeader(activity, header);
            // reload starts the profile fetch, and the colors are applied right after without
            // waiting for it.
            profileHeader.reload();
            applyProfileColors();
        }

        // The settings item is recreated in drawer_group_default under the new id
        // drawer_default_settings with order 1. handleSettingsItem matches on that group and id,
        // not on the original settings id.
        if (menu.findItem(R.id.settings) != null) {
            menu.removeItem(R.id.settings);
            menu.add(R.id.drawer_group_default, R.id.drawer_default_settings, 1, R.string.settings)
                    .setIcon(R.drawable.ic_settings_white);
        }
    }

    /**
     * Theme colors arrive as strings and go through Color.parseColor, e.g. "#FF0000". A null or
     * empty value leaves the layout's own color, and an unparseable one throws
     * IllegalArgumentException.
     */
    private void applyProfileColors() {
        String color;

        color = getPrimaryColor();
        if (!TextUtils.isEmpty(color)) {
            profileHeader.root.setBackgroundColor(Color.parseColor(color));
        }

        color = getTextColor();
        if (!TextUtils.isEmpty(color)) {
            profileHeader.nameView.setTextColor(Color.parseColor(color));
            profileHeader.emailView.setTextColor(Color.parseColor(color));
        }
    }

    private String getPrimaryColor() {
        return ThemeUtils.getColorPrimary(activity, activity);
    }

    private String getTextColor() {
        return ThemeUtils.getTextColorPrimary(activity, activity);
    }

    /**
     * True when the inflated menu has either a sign_in or a sign_up item. It is evaluated before
     * setupMenu removes sign_in.
     */
    private boolean hasSignInMenuItems() {
        Menu menu = navigationView.getMenu();
        MenuItem signInItem = menu.findItem(R.id.sign_in);
        MenuItem signUpItem = menu.findItem(R.id.sign_up);
        return signInItem != null || signUpItem != null;
    }

    public void addDrawerListener(DrawerLayout.DrawerListener listener) {
        if (drawerLayout != null) {
            drawerLayout.addDrawerListener(listener);
        }
    }

    public void removeDrawerListener(DrawerLayout.DrawerListener listener) {
        if (drawerLayout != null) {
            drawerLayout.removeDrawerListener(listener);
        }
    }

    public void setNavigationItemSelectedListener(NavigationView.OnNavigationItemSelectedListener listener) {
        navigationListener = listener;
    }

    /**
     * Nothing closes now; the close is deferred to onStop.
     */
    public void requestPendingCloseDrawer() {
        pendingCloseDrawer = true;
    }

    public void open() {
        open(true);
    }

    /**
     * Does nothing before prepare, because drawerLayout is set only in initDrawer. close behaves
     * the same way.
     */
    public void open(boolean animate) {
        if (drawerLayout != null) {
            drawerLayout.openDrawer(navigationView, animate);
        }
    }

    public void close() {
        close(true);
    }

    public void close(boolean animate) {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(navigationView, animate);
        }
    }

    /**
     * Matches the toggle's indicator to the drawer's current open state.
     * DrawerMenuHelper.onPostCreated is the caller.
     */
    public void syncState() {
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    /**
     * Closes without animation only when a close was requested, then clears the request so the
     * next stop does nothing.
     */
    public void onStop() {
        if (pendingCloseDrawer) {
            close(false);
            pendingCloseDrawer = false;
        }
    }

    /**
     * Returns true only when the drawer was open. In that case it starts an animated close, so the
     * back press is consumed; false lets the caller handle back itself.
     */
    public boolean handleBackPressed() {
        boolean isOpen;
        if (drawerLayout == null) {
            isOpen = false;
        } else {
            isOpen = drawerLayout.isDrawerOpen(navigationView);
            if (isOpen) {
                drawerLayout.closeDrawer(navigationView);
            }
        }
        return isOpen;
    }

    /**
     * Refreshes the header only when setupMenu created one, which happens only when the menu had
     * sign-in items. The header reads the sign-in state from AuthManager.
     */
    public void updateProfile(boolean signedIn) {
        if (profileHeader != null) {
            profileHeader.reload();
        }
    }

    public void onConfigurationChanged(Configuration config) {
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(config);
        }
    }

    /**
     * The toggle gets the first chance and consumes the hamburger press. Otherwise only the
     * relocated settings item is handled, by sending an OPEN_SETTINGS message for the activity's
     * uid. Returns false before prepare.
     */
    public boolean handleOptionsItemSelected(MenuItem item) {
        return drawerToggle != null &&
                (drawerToggle.onOptionsItemSelected(item) || handleSettingsItem(item));
    }

    private boolean handleSettingsItem(MenuItem item) {
        boolean handled = false;
        if (item.getGroupId() == R.id.drawer_group_default
                && item.getItemId() == R.id.drawer_default_settings) {
            MessageHelper.sendMessage(new Message.Builder(activity, activity.getUid())
                    .type(MessageType.OPEN_SETTINGS).build());
            handled = true;
        }
        return handled;
    }

    /**
     * Marks the drawer for closing at onStop, then stops at the first handler that consumes the
     * item: the fixed id list, then the optional listener, then the activity's options handler.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        requestPendingCloseDrawer();
        return consumesMenuItem(item) ||
                (navigationListener != null && navigationListener.onNavigationItemSelected(item)) ||
                activity.onOptionsItemSelected(item);
    }

    private boolean consumesMenuItem(MenuItem item) {
        return ArrayUtils.contains(handledMenuIds, item.getItemId());
    }

    /**
     * Drives the drawer header. If signed in, reload asks ProfileHelper for the account's profile
     * and shows the progress bar until onResult. If signed out, it binds the signed-out view at
     * once. A tap opens the profile or sign-in through a message.
     */
    class ProfileHeader implements View.OnClickListener, ProfileHelper.ProfileCallback {

        private View root;
        private CircleImageBlock photoView;
        private TextView nameView;
        private TextView emailView;
        private ProgressBar progressBar;

        AlradexBaseActivity activity;
        /**
         * Set when the profile came back null for a signed-in user, so that the next header tap
         * retries the fetch before it handles the click.
         */
        private boolean needsRefresh;

        private AuthManager authManager;

        ProfileHeader(AlradexBaseActivity activity, View header) {
            this.activity = activity;
            root = header;
            root.setOnClickListener(this);
            photoView = header.findViewById(R.id.photo);
            nameView = header.findViewById(R.id.username);
            emailView = header.findViewById(R.id.email);
            progressBar = header.findViewById(R.id.progress_bar);

            authManager = AuthManager.getInstance();
        }

        /**
         * Handles three cases. A profile shows its photo, name and email. A null profile while
         * signed in shows the default photo with the account as the email and arms a retry on tap.
         * A null profile while signed out shows the app name and a sign-in prompt.
         */
        public void bindProfile(Profile profile) {
            if (profile != null) {
                // A null photo becomes an empty string so that Uri.parse is never given null.
                String photoUrl = profile.getPhoto() != null ? profile.getPhoto() : "";
                RequestOptions options = new RequestOptions()
                        .placeholder(R.drawable.ic_detail_author_default);
                activity.getGlideRequestManager()
                        .load(Uri.parse(photoUrl))
                        .apply(options)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(new SimpleTarget<Drawable>() {
                            @Override
                            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                showPhoto(resource, transition);
                            }

                            public void showPhoto(Drawable resource, Transition<? super Drawable> transition) {
                                // The custom target has to start animated drawables itself. A GIF
                                // gets its loop count set before it starts.
                                if (resource instanceof Animatable) {
                                    if (resource instanceof GifDrawable) {
                                        ((GifDrawable) resource).setLoopCount(0);
                                    }
                                    ((Animatable) resource).start();
                                }
                                photoView.setImageDrawable(resource);
                            }
                        });
                nameView.setText(profile.getUserName());
                emailView.setText(profile.getEmail());
            } else if (authManager.isSignedIn(activity)) {
                needsRefresh = true;
                photoView.setImageResource(R.drawable.ic_detail_author_default);
                nameView.setText(null);
                emailView.setText(authManager.getAuth().getAccount());
            } else {
                photoView.setImageResource(R.drawable.ic_detail_author_default);
                nameView.setText(Utils.getAppName(activity));
                emailView.setText(R.string.request_sign_in);
            }
        }

        @Override
        public void onClick(View v) {
            if (needsRefresh) {
                needsRefresh = false;
                reload();
            }
            requestPendingCloseDrawer();
            MessageHelper.sendMessage(new Message.Builder(activity, activity.getUid())
                    .type(AuthManager.getInstance().isSignedIn(activity) ? MessageType.SHOW_PROFILE : MessageType.SIGN_IN)
                    .build());
        }

        @Override
        public void onResult(int errCode, String errMsg, Profile profile) {
            progressBar.setVisibility(View.GONE);
            bindProfile(profile);
        }

        public void reload() {
            if (authManager.isSignedIn(this.activity)) {
                progressBar.setVisibility(View.VISIBLE);
                ProfileHelper.get(this.activity, authManager.getAuth().getAccount(), this);
            } else {
                progressBar.setVisibility(View.GONE);
                bindProfile(null);
            }
        }
    }

}
