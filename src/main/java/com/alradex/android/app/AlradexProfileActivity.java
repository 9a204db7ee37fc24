/*
 * Shows one user's profile: a collapsing header with the avatar, a blurred copy of it as
 * background, the name, the statement and follow counts, above a tabbed pager of activities,
 * optional commerce and basic-info pages. The identity fields are read from intent extras or saved
 * state. A lookup by id or email then returns through onResult into showProfile, which works out
 * ownership, builds the pager and tabs once, and refills every tab fragment. On their own profile
 * the owner can edit fields, the photo and the statement, each sent through ProfileHelper.update
 * and shown again from the returned profile. Follow and unfollow change the counts on screen and
 * then reload the profile.
 */
package com.alradex.android.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.auth.AuthInfo;
import com.alradex.android.auth.AuthManager;
import com.alradex.android.block.data.MultipartItem;
import com.alradex.android.block.ui.CircleImageBlock;
import com.alradex.android.block.ui.ImageBlock;
import com.alradex.android.constants.ActivityConstants;
import com.alradex.android.constants.PermissionConstants;
import com.alradex.android.message.Message;
import com.alradex.android.message.MessageHelper;
import com.alradex.android.message.MessageType;
import com.alradex.android.service.profile.DefaultProfileElementView;
import com.alradex.android.service.profile.Profile;
import com.alradex.android.service.profile.ProfileFieldInfo;
import com.alradex.android.service.profile.ProfileHelper;
import com.alradex.android.service.profile.User;
import com.alradex.android.service.social.Follow;
import com.alradex.android.service.social.SocialHelper;
import com.alradex.android.task.BlurTask;
import com.alradex.android.util.ProfileUtils;
import com.alradex.android.util.RealPathUtil;
import com.alradex.android.util.ToastUtils;
import com.alradex.android.util.Utils;
import com.alradex.android.widget.ReselectImageView;
import com.alradex.android.widget.TextEditorView;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AlradexProfileActivity extends AlradexBaseActivity implements ViewPager.OnPageChangeListener,
        View.OnClickListener, ProfileHelper.ProfileCallback {
    /**
     * Tab positions set by setupPager and made static so the static nested fragment can read
     * activitiesTabIndex. With commerce available on the user's own profile they are 0, 1 and 2;
     * otherwise 0, -1 and 1, where -1 means no commerce tab.
     */
    private static int activitiesTabIndex;
    private static int commerceTabIndex;
    private static int basicInfoTabIndex;

    /**
     * Whether the viewer follows this profile: taken from the loaded profile in updateOwnership,
     * set by the follow callbacks, and negated by onClick to choose follow or unfollow.
     */
    private volatile boolean isFollowing;
    /**
     * Guards the one-time pager and tab setup in showProfile, so later profile loads only refill
     * the existing pages.
     */
    private boolean profileLoaded;
    /**
     * True while the basic-info tab holds editable field views; it selects the menu items and
     * makes back ask before discarding edits.
     */
    private boolean editing;
    /**
     * Field definitions from ProfileHelper.getFields; fillEditFields writes the current string
     * values into them before they are shown.
     */
    private List<ProfileFieldInfo> editFields;
    /**
     * Output uri made in takePhoto; used when the pick-image result carries no data uri of its
     * own.
     */
    private Uri photoUri;
    private CollapsingToolbarLayout collapsingToolbar;
    private TabLayout tabLayout;
    private ProfilePagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private ImageView backgroundPhoto;
    private CircleImageBlock userPhoto;
    private TextView userNameView;
    private TextView statementView;
    private TextView followerCountView;
    private TextView followCountView;
    private ImageBlock followButtonIcon;
    private TextView followButtonTitle;
    private ImageButton changeUserPhotoButton;
    private ImageButton changeStatementButton;
    /**
     * Id of the shown user; any value below 1 counts as unknown, and -1 is the default when
     * nothing supplies one.
     */
    private int userId;
    private User user;
    private Profile profile;
    private String username;
    private String email;
    /**
     * Set in updateOwnership by comparing the profile's email with the signed-in account; it gates
     * the edit menu, the photo and statement buttons, the follow group and the commerce tab.
     */
    private boolean isOwnProfile;
    /**
     * Receives the avatar bitmap from Glide and blurs it on the thread pool for the header
     * background. The finishing check is made both before the blur starts and again when it
     * finishes, since the activity can close while the blur runs.
     */
    private final SimpleTarget<Bitmap> photoTarget = new SimpleTarget<Bitmap>() {
        @SuppressLint("StaticFieldLeak")
        @Override
        public void onResourceReady(@NonNull Bitmap resource, Transition<? super Bitmap> transition) {
            final AlradexBaseActivity activity = AlradexProfileActivity.this;
            if (!activity.isFinishing()) {
                new BlurTask(activity) {
                    @Override
                    public void onTaskFinished(@Nullable Bitmap result) {
                        if (!activity.isFinishing()) {
                            backgroundPhoto.setImageBitmap(result);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, resource);
            }
        }
    };

    @Override
    protected int getTitleResourceId() {
        return R.string.profile;
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.activity_profile;
    }

    /**
     * Fills the identity fields from the intent or saved state; initProfileData reads them again
     * later, which only fills fields that are still unset.
     */
    @Override
    protected void onPreInitialized(Bundle savedInstanceState) {
        readProfileArgs(savedInstanceState, getIntent());
    }

    /**
     * Overwrites all five identity fields with the saved values under the same keys
     * onSaveInstanceState writes; a missing id comes back as -1.
     */
    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        profile = savedInstanceState.getParcelable("profile");
        user = savedInstanceState.getParcelable("user");
        userId = savedInstanceState.getInt("__id", -1);
        username = savedInstanceState.getString("username");
        email = savedInstanceState.getString("email");
    }

    /**
     * Stores the identity fields under the keys that readProfileArgs and onRestoreInstanceState
     * read back.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putParcelable("profile", profile);
        savedInstanceState.putParcelable("user", user);
        savedInstanceState.putInt("__id", userId);
        savedInstanceState.putString("username", username);
        savedInstanceState.putString("email", email);
    }

    @Override
    protected void initialize(Bundle savedInstanceState) {
        super.initialize(savedInstanceState);
        setupCollapsingToolbar();
    }

    /**
     * Only the intent's extras decide whether the profile can load. Without an identifying extra
     * the activity shows a failure toast and closes instead of binding views.
     */
    @Override
    protected void onPostInitialized(Bundle savedInstanceState) {
        if (hasProfileExtras()) {
            setTranslucentStatus(true);
            bindViews();
            initProfileData(savedInstanceState);
        } else {
            ToastUtils.showToast(this, R.string.load_profile_failed);
            ActivityCompat.finishAfterTransition(this);
        }
    }

    /**
     * Makes the toolbar see-through so the header photo shows behind it, and gives it parallax
     * scrolling when its parent is a CollapsingToolbarLayout.
     */
    @Override
    protected void onToolbarInitialized(@NonNull Toolbar toolbar) {
        toolbar.setBackgroundColor(Color.TRANSPARENT);

        ViewGroup.LayoutParams params = toolbar.getLayoutParams();
        if (params instanceof CollapsingToolbarLayout.LayoutParams) {
            CollapsingToolbarLayout.LayoutParams lp = (CollapsingToolbarLayout.LayoutParams) params;
            lp.setCollapseMode(CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PARALLAX);
        }
    }

    /**
     * Both title colours are transparent, so the collapsing toolbar draws no title in either
     * state; the name appears in its own view instead.
     */
    void setupCollapsingToolbar() {
        final View layout = findViewById(R.id.collapsing_toolbarlayout);
        if (layout != null && layout instanceof CollapsingToolbarLayout) {
            collapsingToolbar = (CollapsingToolbarLayout) layout;
            collapsingToolbar.setExpandedTitleColor(Color.TRANSPARENT);
            collapsingToolbar.setCollapsedTitleTextColor(Color.TRANSPARENT);
        }
    }

    /**
     * Must run before any profile is shown, since showProfile and its helpers write into these
     * views. All five click targets route to onClick.
     */
    private void bindViews() {
        backgroundPhoto = findViewById(R.id.background_user_photo);
        userPhoto = findViewById(R.id.user_photo);
        userNameView = findViewById(R.id.user_name);
        statementView = findViewById(R.id.statement);
        followerCountView = findViewById(R.id.follower_count);
        followCountView = findViewById(R.id.follow_count);
        followButtonIcon = findViewById(R.id.follow_btn_icon);
        followButtonTitle = findViewById(R.id.follow_btn_title);
        changeUserPhotoButton = findViewById(R.id.change_user_photo);
        changeUserPhotoButton.setOnClickListener(this);
        changeStatementButton = findViewById(R.id.change_statement);
        changeStatementButton.setOnClickListener(this);

        findViewById(R.id.follow_btn).setOnClickListener(this);
        findViewById(R.id.follower_btn).setOnClickListener(this);
        findViewById(R.id.following_btn).setOnClickListener(this);
    }

    private void setFollowerCount(int count) {
        followerCountView.setText(String.valueOf(count));
    }

    private void setFollowingCount(int count) {
        followCountView.setText(String.valueOf(count));
    }

    /**
     * On the user's own profile the follow group and its divider are hidden. On anyone else's, the
     * icon and label show the current isFollowing state.
     */
    private void updateFollowButton() {
        if (isOwnProfile) {
            findViewById(R.id.follow_divider).setVisibility(View.GONE);
            findViewById(R.id.follow_btn_group).setVisibility(View.GONE);
        } else {
            findViewById(R.id.follow_divider).setVisibility(View.VISIBLE);
            findViewById(R.id.follow_btn_group).setVisibility(View.VISIBLE);

            if (isFollowing) {
                followButtonIcon.setImageResource(R.drawable.ic_profile_following);
                followButtonTitle.setText(R.string.following);
            } else {
                followButtonIcon.setImageResource(R.drawable.ic_profile_follow);
                followButtonTitle.setText(R.string.follow);
            }
        }
    }

    /**
     * The commerce page appears only when commerce is available and the profile is the viewer's
     * own, so isOwnProfile must already be set. The offscreen limit equals the page count, which
     * keeps every page alive; the fill methods write straight into the fragments the adapter
     * caches, so those fragments must not be destroyed.
     */
    private void setupPager() {
        boolean supportCommerce = Utils.isCommerceAvailable(this) && isOwnProfile;
        int pageCount = supportCommerce ? 3 : 2;

        activitiesTabIndex = 0;
        commerceTabIndex = supportCommerce ? 1 : -1;
        basicInfoTabIndex = supportCommerce ? 2 : 1;

        // Create the adapter that will return a fragment for each section of the profile.
        pagerAdapter = new ProfilePagerAdapter(getSupportFragmentManager(), pageCount);

        // Set up the ViewPager with the sections adapter.
        viewPager = findViewById(R.id.pager);
        viewPager.addOnPageChangeListener(this);
        viewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.tabLayoutPageMargin));
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(pageCount);
    }

    /**
     * setupWithViewPager creates one tab per adapter page; the tabs are then labelled by the
     * stored indices, and the commerce label is skipped when there is no commerce page.
     */
    private void setupTabs() {
        tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setupWithViewPager(viewPager);

        TabLayout.Tab tab = tabLayout.getTabAt(activitiesTabIndex);
        if (tab != null) {
            tab.setText(R.string.activities);
        }

        if (commerceTabIndex > -1) {
            tab = tabLayout.getTabAt(commerceTabIndex);
            if (tab != null) {
                tab.setText(R.string.commerce);
            }
        }

        tab = tabLayout.getTabAt(basicInfoTabIndex);
        if (tab != null) {
            tab.setText(R.string.basic_info);
        }
    }

    /**
     * While editing, back asks whether to drop the edits instead of leaving the screen.
     */
    @Override
    public void onBackPressed() {
        if (editing) {
            confirmCancelEdit();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * OK leaves edit mode, which rebuilds the basic-info tab from the stored profile and so
     * discards whatever was typed; cancel keeps editing.
     */
    private void confirmCancelEdit() {
        new AlertDialog.Builder(this).setMessage(R.string.confirm_cancel_edit_profile)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setEditing(false);
                    }
                }).setNegativeButton(android.R.string.cancel, null).create().show();
    }

    /**
     * Signing out closes this profile; signing in only redraws the menu so the owner-only items
     * are checked again.
     */
    @Override
    protected void onAuthStatusChanged(boolean signedIn) {
        super.onAuthStatusChanged(signedIn);
        if (!signedIn) {
            ActivityCompat.finishAfterTransition(this);
        } else {
            invalidateOptionsMenu();
        }
    }

    @Override
    protected int getMenuResourceId() {
        return R.menu.activity_profile_menu;
    }

    @Override
    protected boolean preventColorizeForUser() {
        return true;
    }

    /**
     * Sign out and edit appear only on the user's own profile when not editing, and done appears
     * only while editing it. The chat item's state is left to the menu resource and the base
     * class.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuItem item = menu.findItem(R.id.sign_out);
        if (item != null) {
            item.setEnabled(isOwnProfile && !editing);
            item.setVisible(isOwnProfile && !editing);
            item.setTitle(R.string.sign_out);
        }

        item = menu.findItem(R.id.edit);
        if (item != null) {
            item.setEnabled(isOwnProfile && !editing);
            item.setVisible(isOwnProfile && !editing);
            item.setTitle(R.string.edit_profile);
        }

        item = menu.findItem(R.id.action_done);
        if (item != null) {
            item.setEnabled(isOwnProfile && editing);
            item.setVisible(isOwnProfile && editing);
        }

        return true;
    }

    /**
     * Edit first fetches the field definitions under a toolbar spinner and enters edit mode only
     * on status 200. Done sends the edits and shows a blocking spinner, which the update callback
     * dismisses. If there was nothing to send, done just leaves edit mode. Chat sends the
     * profile's email as the argument.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        if (item.getItemId() == R.id.sign_out) {
            MessageHelper.sendMessage(new Message.Builder(this, getUid()).type(MessageType.SIGN_OUT).build());
        } else if (item.getItemId() == R.id.edit) {
            requestShowProgressBar(ActivityConstants.ProgressBar.PROGRESS_BAR_SPINNER_ON_TOOLBAR);
            ProfileHelper.getFields(this, new ProfileHelper.ProfileFieldsCallback() {
                @Override
                public void onResult(int status, String message, List<ProfileFieldInfo> result) {
                    requestDismissProgressBar(true);
                    if (status == 200) {
                        editFields = result;
                        setEditing(true);
                    } else {
                        // setEditing returns early when the mode does not change, so on failure
                        // this only makes sure edit mode stays off.
                        setEditing(false);
                        ToastUtils.showToast(AlradexProfileActivity.this, message);
                    }
                }
            });
        } else if (item.getItemId() == R.id.action_done) {
            if (submitProfileChanges()) {
                requestShowProgressBar(ActivityConstants.ProgressBar.PROGRESS_BAR_SPINNER, R.string.profile, R.string.updating_profile);
            } else {
                setEditing(false);
            }
        } else if (item.getItemId() == R.id.chat) {
            MessageHelper.sendMessage(new Message.Builder(this, getUid()).type(MessageType.START_CHAT)
                    .addArgument(email).build());
        } else {
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    /**
     * Each field is filled only while it is still unset, using the intent extra first and saved
     * state second. A parceled user also supplies the email, username and id, which then stop the
     * later reads. For example, with no user, an intent "__id" of 42 gives 42; without that extra,
     * a saved 7 gives 7; with neither, the id is -1. Calling this again, as the follow callbacks
     * do with a null bundle, keeps the earlier values.
     */
    private void readProfileArgs(@Nullable Bundle savedInstanceState, @NonNull Intent intent) {
        if (profile == null) {
            Profile givenProfile = intent.getParcelableExtra("profile");
            if (givenProfile == null && savedInstanceState != null) {
                givenProfile = savedInstanceState.getParcelable("profile");
            }
            profile = givenProfile;
        }

        if (user == null) {
            User givenUser = intent.getParcelableExtra("user");
            if (givenUser == null && savedInstanceState != null) {
                givenUser = savedInstanceState.getParcelable("user");
            }
            user = givenUser;
            if (givenUser != null) {
                email = givenUser.getEmail();
                username = givenUser.getUserName();
                userId = givenUser.getId();
            }
        }

        // An id of 0 or below counts as missing, so the intent and then the saved state are tried.
        if (userId < 1) {
            int givenId = intent.getIntExtra("__id", -1);
            if (givenId < 1 && savedInstanceState != null) {
                givenId = savedInstanceState.getInt("__id", -1);
            }
            userId = givenId;
        }

        if (TextUtils.isEmpty(username)) {
            String givenUsername = intent.getStringExtra("username");
            if (TextUtils.isEmpty(givenUsername) && savedInstanceState != null) {
                givenUsername = savedInstanceState.getString("username");
            }
            username = givenUsername;
        }

        if (TextUtils.isEmpty(email)) {
            String givenEmail = intent.getStringExtra("email");
            if (TextUtils.isEmpty(givenEmail) && savedInstanceState != null) {
                givenEmail = savedInstanceState.getString("email");
            }
            email = givenEmail;
        }
    }

    /**
     * In debug builds the whole intent is dumped to the log before the check.
     */
    private boolean hasProfileExtras() {
        if (AlradexLog.DEBUG) {
            Intent intent = getIntent();
            if (intent != null) {
                Utils.dumpIntent(intent);
            } else {
                AlradexLog.d("intent is null!");
            }
        }

        Intent intent = getIntent();
        // A username extra alone is not enough: loading needs a user, an id, an email or a
        // profile (which carries its id).
        return intent != null && (intent.hasExtra("user") || intent.hasExtra("__id") || intent.hasExtra("email")
                || intent.hasExtra("profile"));
    }

    /**
     * Used both for the first load and, with a null bundle, as the reload after follow or
     * unfollow; because readProfileArgs keeps values already set, the reload asks for the same
     * user.
     */
    private void initProfileData(Bundle savedInstanceState) {
        readProfileArgs(savedInstanceState, getIntent());
        loadProfile();
    }

    /**
     * Looks the profile up by id when getProfileId is positive, otherwise by email; the result
     * comes back to this activity's onResult.
     */
    private void loadProfile() {
        requestShowProgressBar(ActivityConstants.ProgressBar.PROGRESS_BAR_SPINNER_ON_TOOLBAR);
        int profileId = getProfileId();
        if (profileId > 0) {
            ProfileHelper.get(this, profileId, this);
        } else {
            ProfileHelper.get(this, email, this);
        }
    }

    /**
     * For example, with no user, a userId of 0 and a profile with id 9, the result is 9. A user
     * whose id is 0 gives 0, which loadProfile treats as no id and falls back to the email.
     */
    private int getProfileId() {
        // A parceled user's id is used as it is. Otherwise the id field is used when positive, then
        // the id of a given or loaded profile, and -1 when there is none.
        return user != null ? user.getId() : (userId > 0 ? userId : (profile != null ? profile.getId() : -1));
    }

    /**
     * Must run before the pager is built, since setupPager reads isOwnProfile. It also resets
     * isFollowing from the freshly loaded profile, so local follow changes give way to the
     * server's value on each load.
     */
    private void updateOwnership() {
        String account;
        AuthInfo authInfo = AuthManager.getInstance().getAuth();
        account = authInfo != null ? authInfo.getAccount() : null;

        isOwnProfile = TextUtils.equals(profile.getEmail(), account);
        invalidateOptionsMenu();
        isFollowing = profile.isFollowing();
        updateFollowButton();
        changeUserPhotoButton.setVisibility(isOwnProfile ? View.VISIBLE : View.GONE);
        changeStatementButton.setVisibility(isOwnProfile ? View.VISIBLE : View.GONE);
    }

    /**
     * Does nothing when the mode does not change. Entering edit mode fills the basic-info tab with
     * editable fields and switches to it. Leaving it rebuilds the read-only basic info from the
     * stored profile, dropping any edits, and returns to the activities tab.
     */
    private void setEditing(boolean editMode) {
        if (editing != editMode) {
            editing = editMode;
            if (editing) {
                fillEditFields();
                viewPager.setCurrentItem(basicInfoTabIndex);
            } else {
                fillBasicInfoTab(profile);
                viewPager.setCurrentItem(activitiesTabIndex);
            }
            invalidateOptionsMenu();
        }
    }

    /**
     * Only string values are copied from the profile into the field definitions; fields whose
     * profile value is missing or not a string keep whatever value they already had.
     */
    private void fillEditFields() {
        if (editFields != null) {
            for (ProfileFieldInfo info : editFields) {
                Object value = profile.get(info.getField());
                if (value != null && value instanceof String) {
                    info.setValue((String) value);
                }
            }
            fillEditFields(editFields.toArray(new ProfileFieldInfo[editFields.size()]));
        }
    }

    /**
     * Replaces the basic-info tab's contents with editable element views (the last argument is
     * true); collectEditedFields later reads their values back from the same fragment.
     */
    private void fillEditFields(ProfileFieldInfo[] fields) {
        AlradexProfileFragment fragment = (AlradexProfileFragment) pagerAdapter.getFragment(basicInfoTabIndex);
        fragment.reset();
        fragment.addElements(ProfileHelper.createElementList(this, fields, null, true));
    }

    /**
     * Ownership is settled before the one-time pager setup because the commerce page depends on
     * it. The page count is therefore fixed by the first profile shown; later profiles only
     * refresh the header and refill the existing pages.
     */
    private void showProfile(Profile profile) {
        this.profile = profile;
        updateOwnership();
        if (!profileLoaded) {
            profileLoaded = true;
            setupPager();
            setupTabs();
        }
        loadAvatar(profile);
        showUserName(profile);
        renderTabs(profile);
        showStatement(profile);
        showFollowCounts(profile);
        scrollToTop();
    }

    /**
     * Each fill method skips its page when the stored index is -1.
     */
    private void renderTabs(Profile profile) {
        fillActivitiesTab(profile);
        fillCommerceTab(profile);
        fillBasicInfoTab(profile);
    }

    /**
     * Resets the scroll of the current page only; its view can still be null if that fragment has
     * not created it yet.
     */
    private void scrollToTop() {
        int index = viewPager.getCurrentItem();
        View view = ((AlradexProfileFragment) pagerAdapter.getFragment(index)).getView();
        if (view != null) {
            View scrollView = view.findViewById(R.id.default_profile_scroll);
            if (scrollView != null) {
                scrollView.scrollTo(0, 0);
            }
        }
    }

    /**
     * A network photo URL is loaded twice: once as a bitmap into photoTarget for the blurred
     * background, and once into the round avatar with a placeholder. Any other value clears the
     * background and shows the default avatar.
     */
    private void loadAvatar(Profile profile) {
        if (URLUtil.isNetworkUrl(profile.getPhoto())) {
            final String photoUrl = profile.getPhoto();
            getGlideRequestManager().asBitmap().load(photoUrl).into(photoTarget);

            RequestOptions options = new RequestOptions().placeholder(R.drawable.profile_image_none);
            getGlideRequestManager().load(photoUrl).apply(options).into(userPhoto);
        } else {
            backgroundPhoto.setImageResource(0);
            userPhoto.setImageResource(R.drawable.profile_image_none);
        }
    }

    private void showUserName(Profile profile) {
        userNameView.setText(profile.getUserName());
    }

    /**
     * An owner with an empty statement sees a prompt text; anyone else sees the statement as
     * stored, even when it is empty.
     */
    private void showStatement(Profile profile) {
        if (isOwnProfile && TextUtils.isEmpty(profile.getStatement())) {
            statementView.setText(R.string.empty_statement);
        } else {
            statementView.setText(profile.getStatement());
        }
    }

    /**
     * reset must come before addElements, since each added view is placed below the id of the
     * previous one and reset starts that chain over.
     */
    private void fillActivitiesTab(Profile profile) {
        if (activitiesTabIndex > -1) {
            AlradexProfileFragment fragment = (AlradexProfileFragment) pagerAdapter.getFragment(activitiesTabIndex);
            fragment.reset();
            fragment.addElements((ProfileHelper.createActivitiesElementList(this, profile, null)));
        }
    }

    private void fillCommerceTab(Profile profile) {
        if (commerceTabIndex > -1) {
            AlradexProfileFragment fragment = (AlradexProfileFragment) pagerAdapter.getFragment(commerceTabIndex);
            fragment.reset();
            fragment.addElements((ProfileHelper.createCommerceElementList(this, profile, null)));
        }
    }

    private void fillBasicInfoTab(Profile profile) {
        if (basicInfoTabIndex > -1) {
            AlradexProfileFragment fragment = (AlradexProfileFragment) pagerAdapter.getFragment(basicInfoTabIndex);
            fragment.reset();
            fragment.addElements((ProfileHelper.createBasicInfoElementList(this, profile, null, false)));
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private void showFollowCounts(Profile profile) {
        setFollowingCount(profile.getFollowingCount());
        setFollowerCount(profile.getFollowerCount());
    }

    /**
     * Serves both the first load and the reloads after follow or unfollow. A non-200 status or a
     * null profile closes the activity in either case.
     */
    @Override
    public void onResult(int status, String message, Profile result) {
        requestDismissProgressBar(false);
        if (status == 200 && result != null) {
            showProfile(result);
        } else {
            ToastUtils.showToast(this, R.string.load_profile_failed);
            ActivityCompat.finishAfterTransition(this);
        }
    }

    /**
     * Returns true only when at least one edited field was sent. The callback leaves edit mode
     * first, so the read-only tab is rebuilt from the old profile whether the update worked or
     * not; on success showProfile then redraws everything from the returned profile.
     */
    private boolean submitProfileChanges() {
        boolean submitted = false;
        List<MultipartItem> parts = collectEditedFields();
        if (!parts.isEmpty()) {
            ProfileHelper.update(this, parts, new ProfileHelper.ProfileCallback() {
                @Override
                public void onResult(int status, String message, Profile result) {
                    setEditing(false);
                    requestDismissProgressBar(true);
                    if (status == 200 && result != null) {
                        showProfile(result);
                        ToastUtils.showToast(AlradexProfileActivity.this, R.string.update_profile_succeed);
                    } else {
                        ToastUtils.showToast(AlradexProfileActivity.this, message);
                    }
                }
            });
            submitted = true;
        }
        return submitted;
    }

    /**
     * Receives the storage permission result: when granted the pick-image flow starts, otherwise a
     * toast names the missing permission.
     */
    private final AlradexBaseActivity.PermissionCallback permissionCallback = new AlradexBaseActivity.PermissionCallback() {
        @Override
        public void onCheckPermission(@NonNull AlradexBaseActivity activity, @NonNull String permission, int requestId, boolean allow) {
            if (allow) {
                takePhoto();
            } else {
                ToastUtils.showToast(activity, getString(R.string.permission_not_allowed_format,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE));
                if (AlradexLog.DEBUG) {
                    AlradexLog.d(getString(R.string.permission_not_allowed_format,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE));
                }
            }
        }
    };

    /**
     * Handles only the pick-image request code and returns false for every other code. It
     * unregisters itself before anything else so later results are not routed here. A data uri in
     * the result is preferred, then the photoUri made in takePhoto; with neither, nothing is
     * uploaded.
     */
    private final AlradexBaseActivity.OnActivityResultListener activityResultListener = new AlradexBaseActivity.OnActivityResultListener() {
        @Override
        public boolean handleResult(@NonNull AlradexBaseActivity activity, int requestCode, int resultCode, Intent data) {
            boolean consumed = true;
            switch (requestCode) {
                case ActivityConstants.RequestCode.REQUEST_MESSAGE_PICK_IMAGE:
                    setOnActivityResultListener(null);
                    Uri target = null;
                    if (data != null && data.getData() != null) {
                        target = data.getData();
                    } else if (photoUri != null) {
                        target = photoUri;
                    }
                    if (target != null) {
                        uploadPhoto(target);
                    }
                    break;

                default:
                    consumed = false;
                    break;
            }
            return consumed;
        }
    };

    /**
     * A uri whose file path cannot be resolved sends nothing at all. No progress bar is shown
     * here; success redraws the profile and failure shows a toast.
     */
    private void uploadPhoto(Uri uri) {
        // a null uri sends an empty value, which removes the photo
        Object value = null;
        if (uri != null) {
            String path = RealPathUtil.getPathFromUri(this, uri);
            if (!TextUtils.isEmpty(path)) {
                value = new File(path);
            }
        } else {
            value = "";
        }

        if (value != null) {
            MultipartItem item = new MultipartItem.Builder("photo", value).build();
            ProfileHelper.update(this, Collections.singletonList(item), new ProfileHelper.ProfileCallback() {
                @Override
                public void onResult(int status, String message, Profile result) {
                    if (status == 200 && result != null) {
                        showProfile(result);
                    } else {
                        ToastUtils.showToast(AlradexProfileActivity.this, R.string.update_profile_failed);
                    }
                }
            });
        }
    }

    /**
     * On status 200 the editor dialog is closed and the returned profile is shown. Any other
     * status only shows a toast, leaving the dialog and its text open for another try.
     */
    private void updateStatement(@NonNull String content, @NonNull final Dialog dialog) {
        requestShowProgressBar(ActivityConstants.ProgressBar.PROGRESS_BAR_DIALOG, R.string.profile, R.string.updating_profile);

        MultipartItem item = new MultipartItem.Builder("statement", content).build();
        ProfileHelper.update(this, Collections.singletonList(item), new ProfileHelper.ProfileCallback() {
            @Override
            public void onResult(int status, String message, Profile result) {
                requestDismissProgressBar(true);
                switch (status) {
                    case 200:
                        dialog.dismiss();
                        showProfile(result);
                        break;

                    default:
                        ToastUtils.showToast(AlradexProfileActivity.this, R.string.update_profile_failed);
                        break;
                }
            }
        });
    }

    /**
     * Walks the views in the basic-info fragment and keeps only editable field types with a
     * non-null edit value, naming each part by its field type string. If nothing qualifies the
     * list is empty, and submitProfileChanges then sends nothing.
     */
    private List<MultipartItem> collectEditedFields() {
        List<MultipartItem> items = new ArrayList<>();
        AlradexProfileFragment fragment = (AlradexProfileFragment) pagerAdapter.getFragment(basicInfoTabIndex);
        List<DefaultProfileElementView> views = fragment.getElements();
        for (DefaultProfileElementView view : views) {
            if (ProfileUtils.editable(view.getFieldType())) {
                Object value = view.getValueInEditMode();
                if (value != null) {
                    MultipartItem item = new MultipartItem.Builder(ProfileUtils.getFieldTypeAsString(view.getFieldType()),
                            view.getValueInEditMode()).build();
                    items.add(item);
                }
            }
        }
        return items;
    }

    /**
     * On success the follower count and button change at once, then the whole profile is reloaded.
     * The reload's onResult replaces these local values, including isFollowing, with the server's.
     */
    private final SocialHelper.FollowCallback followCallback = new SocialHelper.FollowCallback() {
        @Override
        public void onResult(int status, String message, Follow follow) {
            if (status == 200) {
                isFollowing = true;
                profile.increaseFollowerCount();
                showFollowCounts(profile);
                updateFollowButton();
                ToastUtils.showToast(AlradexProfileActivity.this, getString(R.string.request_follow_success, profile.getUserName()));

                initProfileData(null);
            } else {
                ToastUtils.showToast(AlradexProfileActivity.this, message);
            }
        }
    };

    /**
     * Mirrors followCallback: the count goes down locally at once, and then the reload brings in
     * the server's values.
     */
    private final SocialHelper.FollowCallback unfollowCallback = new SocialHelper.FollowCallback() {
        @Override
        public void onResult(int status, String message, Follow follow) {
            if (status == 200) {
                isFollowing = false;
                profile.decreaseFollowerCount();
                showFollowCounts(profile);
                updateFollowButton();
                ToastUtils.showToast(AlradexProfileActivity.this, getString(R.string.request_unfollow_success, profile.getUserName()));

                initProfileData(null);
            } else {
                ToastUtils.showToast(AlradexProfileActivity.this, message);
            }
        }
    };

    /**
     * onClick passes the negation of isFollowing, so a user not yet followed is followed and one
     * already followed is unfollowed.
     */
    private void toggleFollow(boolean isFollow) {
        if (isFollow) {
            SocialHelper.follow(this, profile.getId(), followCallback);
        } else {
            SocialHelper.unfollow(this, profile.getId(), unfollowCallback);
        }
    }

    /**
     * The result arrives in permissionCallback, which starts takePhoto only when access is
     * granted.
     */
    private void requestStoragePermission() {
        PermissionRequester.request(this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                PermissionConstants.RequestCode.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE, permissionCallback);
    }

    /**
     * Each call makes a new output uri, keeps it in photoUri as the fallback and passes it along
     * as "uri". The message carries activityResultListener so the pick result comes back there.
     */
    private void takePhoto() {
        Bundle args = new Bundle();
        photoUri = Utils.getOutputMediaFileUri(this, Utils.MEDIA_TYPE_IMAGE);
        args.putParcelable("uri", photoUri);
        MessageHelper.sendMessage(new Message.Builder(this, getUid()).type(MessageType.PICK_IMAGE)
                .activityListener(activityResultListener).extras(args).build());
    }

    /**
     * An existing photo with a network, file or content URL is shown in a dialog first; with no
     * usable photo the pick flow starts at once.
     */
    private void changeUserPhoto() {
        String photo = profile.getPhoto();
        if (photo != null && (URLUtil.isNetworkUrl(photo) || URLUtil.isFileUrl(photo) || URLUtil.isContentUrl(photo))) {
            showPhotoDialog(Uri.parse(photo));
        } else {
            requestStoragePermission();
        }
    }

    /**
     * OK starts picking a new image. Delete removes a network photo on the server by uploading a
     * null uri. For a local photo it only clears the two image views and leaves the profile as it
     * is.
     */
    private void showPhotoDialog(@NonNull final Uri uri) {
        new AlertDialog.Builder(this).setTitle(R.string.confirm_delete_image)
                .setView(new ReselectImageView(this, uri))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestStoragePermission();
                    }
                }).setNeutralButton(R.string.delete_image, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (URLUtil.isNetworkUrl(uri.toString())) {
                    uploadPhoto(null);
                } else {
                    backgroundPhoto.setImageResource(0);
                    userPhoto.setImageResource(R.drawable.ic_profile_default);
                }
            }
        }).setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Follower and following lists get the mode and getProfileId as arguments. The photo and
     * statement buttons act only for the owner, even though updateOwnership already hides them
     * from anyone else.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.follow_btn) {
            toggleFollow(!isFollowing);
        } else if (v.getId() == R.id.following_btn) {
            MessageHelper.sendMessage(new Message.Builder(this, getUid()).type(MessageType.SHOW_FOLLOWERS)
                    .addArgument(Integer.valueOf(ActivityConstants.FollowMode.FOLLOWING)).addArgument(Integer.valueOf(getProfileId())).build());
        } else if (v.getId() == R.id.follower_btn) {
            MessageHelper.sendMessage(new Message.Builder(this, getUid()).type(MessageType.SHOW_FOLLOWERS)
                    .addArgument(Integer.valueOf(ActivityConstants.FollowMode.FOLLOWER)).addArgument(Integer.valueOf(getProfileId())).build());
        } else if (v.getId() == R.id.change_user_photo) { // change user photo
            if (isOwnProfile) {
                changeUserPhoto();
            }
        } else if (v.getId() == R.id.change_statement) { // change statement
            if (isOwnProfile) {
                editStatement();
            }
        }
    }

    /**
     * OK closes the statement editor passed in, losing its text; cancel returns to editing.
     */
    private void confirmDiscardStatement(final Dialog confirmDialog) {
        new AlertDialog.Builder(this).setTitle(R.string.comment)
                .setMessage(R.string.confirm_cancel_insert_record)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmDialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * The dialog cannot be cancelled by back or by an outside touch. Its button listeners are
     * replaced in onShow, because the buttons exist only once the dialog is shown, and the
     * replacements stop the default close on click. Cancel asks first when the text changed. OK
     * with unchanged text only shows a toast; changed text is sent, and the dialog closes on
     * success. A null statement is edited as an empty string.
     */
    private void editStatement() {
        final String originalStatement = profile.getStatement() != null ? profile.getStatement() : "";
        final TextEditorView editor = new TextEditorView(this, originalStatement);
        final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.statement).setView(editor)
                .setPositiveButton(android.R.string.ok, null).setNegativeButton(android.R.string.cancel, null)
                .setCancelable(false).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.hideKeyboard(AlradexProfileActivity.this, v.getWindowToken());
                        if (!TextUtils.equals(editor.getContent(), originalStatement)) {
                            confirmDiscardStatement(dialog);
                        } else {
                            dialog.dismiss();
                        }
                    }
                });
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.hideKeyboard(AlradexProfileActivity.this, v.getWindowToken());
                        String content = editor.getContent();
                        if (TextUtils.equals(content, originalStatement)) {
                            ToastUtils.showToast(AlradexProfileActivity.this, R.string.statement_not_changed);
                        } else {
                            updateStatement(content, dialog);
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * One page of the pager: element views stacked in a RelativeLayout, each below the one before,
     * with a placeholder that fades in when the page is empty. The activities placeholder relies
     * on the static activitiesTabIndex being set before the page's view is created.
     */
    public static class AlradexProfileFragment extends Fragment {
        private int position;
        private RelativeLayout contentLayout;
        private TextView placeholderView;
        /**
         * Id of the last element added; -1 means none yet, so the next element goes to the top.
         */
        private int lastElementId = -1;

        static AlradexProfileFragment newInstance(int position) {
            Bundle args = new Bundle();
            args.putInt("__position", position);
            AlradexProfileFragment fragment = new AlradexProfileFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        @Nullable
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                                 @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_profile, container, false);
            contentLayout = view.findViewById(R.id.default_profile_content);
            placeholderView = view.findViewById(R.id.placeholder);

            Bundle args = getArguments();
            if (args != null) {
                position = args.getInt("__position");
                if (position == activitiesTabIndex) {
                    placeholderView.setText(R.string.be_friends);
                }
            }

            return view;
        }

        /**
         * The BELOW rule is added only when the previous id is positive, so an element after a
         * view without a positive id starts again at the top.
         */
        private void addElement(DefaultProfileElementView view) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(lp);

            if (lastElementId > 0) {
                lp.addRule(RelativeLayout.BELOW, lastElementId);
            }
            contentLayout.addView(view);
            lastElementId = view.getId();
        }

        /**
         * Adds the elements in list order, which is also their top-to-bottom order, then updates
         * the placeholder once.
         */
        public void addElements(List<? extends DefaultProfileElementView> elements) {
            for (DefaultProfileElementView view : elements) {
                addElement(view);
            }
            refreshPlaceholder();
        }

        /**
         * Returns only the direct children that are profile element views, in layout order.
         */
        public List<DefaultProfileElementView> getElements() {
            List<DefaultProfileElementView> list = new ArrayList<>();
            for (int i = 0; i < contentLayout.getChildCount(); i++) {
                View v = contentLayout.getChildAt(i);
                if (v instanceof DefaultProfileElementView) {
                    list.add((DefaultProfileElementView) v);
                }
            }
            return list;
        }

        /**
         * Clears every element and restarts the below-chain, so the next element added goes to the
         * top.
         */
        public void reset() {
            contentLayout.removeAllViews();
            lastElementId = -1;
            refreshPlaceholder();
        }

        /**
         * Cross-fades by alpha only; both views stay in the layout, and the placeholder shows when
         * there are no children.
         */
        private void refreshPlaceholder() {
            boolean hasElements = contentLayout.getChildCount() > 0;

            contentLayout.animate().alpha(hasElements ? 1F : 0F);

            placeholderView.animate().alpha(hasElements ? 0F : 1F);
        }
    }

    /**
     * Creates one fragment per page and keeps each in a SparseArray, so the activity can fill
     * pages directly by index. The page count is fixed when the adapter is built.
     */
    private class ProfilePagerAdapter extends FragmentStatePagerAdapter {
        private SparseArray<Fragment> fragments = new SparseArray<>();
        private int count;

        ProfilePagerAdapter(FragmentManager fm, int count) {
            super(fm);
            this.count = count;
        }

        /**
         * Every fragment the pager creates is cached, replacing any earlier one at that position.
         */
        @Override
        public Fragment getItem(int position) {
            AlradexProfileFragment fragment = AlradexProfileFragment.newInstance(position);
            putFragment(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return count;
        }

        /**
         * Null fragments are ignored, so an existing entry is never cleared here.
         */
        void putFragment(int position, Fragment fragment) {
            if (fragment != null) {
                fragments.put(position, fragment);
            }
        }

        /**
         * finishUpdate commits the adapter's pending fragment transaction at once, instead of
         * waiting for the pager's next update pass.
         */
        Fragment getFragment(int position) {
            Fragment fragment = fragments.get(position);
            // A position the pager has not filled yet is added to it now (getItem caches it), so a
            // profile that arrives before the pager's first layout is drawn into the shown page.
            if (fragment == null) {
                fragment = (Fragment) instantiateItem(viewPager, position);
                finishUpdate(viewPager);
            }
            return fragment;
        }
    }
}
