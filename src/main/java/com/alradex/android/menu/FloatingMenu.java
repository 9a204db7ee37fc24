/*
 * Builds a floating toggle button and a stack of labeled sub-menu buttons over an activity's
 * layout, animates them open and closed, and reports selections to a listener. Attaching picks a
 * container: an explicit view, else the content's CoordinatorLayout or playground view. It
 * inflates the toggle into that container, and only after that can menu items be added; each item
 * becomes a MenuEntry, keyed by menu id, whose button and title live in the same container.
 * Expanding fans the visible entries upward with staggered animators while a lazily created
 * CircleRevealLayout grows behind them; collapsing fades them out and can run a follow-up once the
 * fade ends. Show and hide requests pass through a Handler with short delays, while a
 * RecyclerBlock scroll listener and a CoordinatorLayout behavior hide or lift the toggle as
 * content scrolls or a web navigator appears; the animating, expanded and toggleAllowed flags
 * decide which transitions may start.
 */
package com.alradex.android.menu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.CallSuper;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.MarginLayoutParamsCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.app.AlradexTabLayoutActivity;
import com.alradex.android.app.WeakReferencedHandler;
import com.alradex.android.auth.AuthManager;
import com.alradex.android.block.ui.PlaygroundBlock;
import com.alradex.android.block.ui.RecyclerBlock;
import com.alradex.android.block.ui.UiBlockHelper;
import com.alradex.android.block.ui.WebBlockContainer;
import com.alradex.android.message.Message;
import com.alradex.android.message.MessageType;
import com.alradex.android.util.MessageUtils;
import com.alradex.android.util.ToastUtils;
import com.alradex.android.util.Utils;
import com.alradex.android.widget.ViewGroupUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Customizable floating menu button for material design.
 * Floating menu includes toggle button and sub menu buttons.
 *
 * Add floating menu to your layout,
 *      <pre>
 *      FloatingMenu floatingMenu = new FloatingMenu(context);
 *      floatingMenu.attachToActivity(activity);
 *      floatingMenu.setMenu(List<Menu>);
 *      //or floatingMenu.addMenu(List<Menu>);
 *      </pre>
 *
 * Receive user selection event,
 *      <pre>
 *      floatingMenu.setListener(listener);
 *      </pre>
 *
 *
 * To remove menu,
 *      <pre>
 *      floatingMenu.removeMenu(List<Menu>);
 *      floatingMenu.hide();
 *      </pre>
 *
 * Note. change toggle button icon in res/drawable/ic_menu_white and ic_close_white.png.
 *
 */
public class FloatingMenu implements View.OnClickListener, View.OnLongClickListener, CircleRevealLayout.MenuListener {
    /**
     * Handler message codes; show() and hide() cancel both kinds before posting, so only the
     * newest request of either kind ever runs.
     */
    private static final int MSG_SHOW = 1;
    private static final int MSG_HIDE = 2;
    /**
     * With these delays, a show() followed by a hide() less than 50 ms later leaves only the hide
     * to run.
     */
    private static final long SHOW_DELAY_MS = 50;
    private static final long HIDE_DELAY_MS = 50;
    /**
     * The toggle turns from 0 to 90 degrees on expand and from 90 back to 0 on collapse.
     */
    private static final float CLOSE_ROTATION = 90;
    /**
     * Delays the whole expand set, and is also multiplied per item in buildStaggerAnimator: item n
     * starts 100 * (n + 1) ms after the set's own 100 ms delay.
     */
    private static final long START_DELAY_MS = 100;
    private static final long ROTATE_DURATION_MS = 100;
    /**
     * Sub-buttons grow from 30% of their size to full size while they slide in.
     */
    private static final float SUB_SCALE_START = 0.3F;
    /**
     * The vertical distance between stacked items is subMenuHeight * 1.3; with a 40 px sub-menu
     * height, the item at position 2 sits 104 px above the one at position 0.
     */
    private static final float SPACING_FACTOR = 1.3F;
    /**
     * createFab computes fabMargin as elevation * 2 * 1.5, so a 6 px elevation gives an 18 px
     * right and bottom margin.
     */
    private static final float MARGIN_FACTOR = 1.5F;
    private static final long ITEM_ANIM_DURATION_MS = 200;
    /**
     * Extra upward travel during expand, as a fraction of subMenuHeight; a 40 px height gives 12
     * px.
     */
    private static final float SLIDE_FACTOR = 0.3F;
    private static final long COLLAPSE_DURATION_MS = 150;
    /**
     * Pixel thresholds for the scroll listener. Within 5 px of the top, or on an upward step
     * larger than 20 px, the toggle is shown; a downward step larger than 10 px hides it; steps in
     * between change nothing.
     */
    private static final int SCROLL_THRESHOLD = 5;
    private static final int SCROLL_HIDE_DELTA = 10;
    private static final int SCROLL_SHOW_DELTA = 20;
    private final Context context;
    /**
     * Handler(Callback) binds to the looper of the thread running the constructor, so a
     * FloatingMenu has to be created on a thread with a looper, normally the main thread.
     */
    private Handler handler = new Handler(new MenuHandler(this));
    /**
     * Created lazily by getOverlay on the first expand or collapse and reused afterwards.
     */
    private CircleRevealLayout overlay;
    private ViewGroup container;
    private FloatingActionButton fab;
    private int fabSize;
    /**
     * Set in createFab; sub-menu buttons copy it into their margins, so they rely on the toggle
     * having been created first.
     */
    private int fabMargin;
    /**
     * Child index the toggle had right after it was added; getOverlay inserts the overlay at this
     * index.
     */
    private int fabIndex;
    private int subMenuHeight;
    private int subMenuOffset;
    /**
     * Source of view ids for sub-menu buttons; the first button gets 1.
     */
    private AtomicInteger viewIdCounter = new AtomicInteger();
    /**
     * Insertion order matters: expand gives entries their stack position in this order, so the
     * first inserted entry sits nearest the toggle.
     */
    private final Map<String, MenuEntry> menuItems = new LinkedHashMap<>();
    private FloatingMenuListener listener;
    /**
     * Only onClick checks this flag; long presses still show their title toast while disabled.
     */
    private boolean enabled = true;
    /**
     * Cleared and restored by NavigatorAwareBehavior; while false, toggleMenu does nothing and
     * isExpanded reports false.
     */
    private volatile boolean toggleAllowed = true;
    /**
     * expand and collapseThen set animating at the start, and the animator listeners set both
     * flags when the animation finishes. Requests that arrive while animating is true are dropped,
     * not queued.
     */
    private volatile boolean expanded = false;
    private volatile boolean animating = false;
    /**
     * The RecyclerBlock currently carrying scrollListener, kept so unbindScrollListener can detach
     * it.
     */
    private RecyclerBlock recycler;
    /**
     * Shows or hides the toggle from the RecyclerBlock's scroll position and per-event vertical
     * delta dy (positive when scrolling down).
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recycler, int dx, int dy) {
            //DON'T hide the toggle button while scrolling up.
            int totalY = recycler.computeVerticalScrollOffset();
            //show menu even if it is in threshold
            boolean showNow = totalY < SCROLL_THRESHOLD || dy < -SCROLL_SHOW_DELTA;
            // Example: at a scroll offset of 300, a step of dy = -25 shows the toggle, while dy =
            // -15 matches neither this test nor the hide test below.
            if (showNow) {
                // The toggle is shown only when some entry is visible. Returning here means a step
                // that qualifies for showing is never also tested for hiding.
                if (hasVisibleItems() && !fab.isShown()) {
                    fab.show();
                }
                return;
            }

            // Only a downward step larger than 10 px hides the toggle, and only if it is currently
            // shown.
            if (dy > SCROLL_HIDE_DELTA && fab.isShown()) {
                fab.hide();
            }
        }
    };

    /**
     * Ties one Menu to its inflated button and title. visible is the entry's own flag, separate
     * from the views' View visibility; invalidate can clear it, and expand, collapse and
     * hasVisibleItems consult it.
     */
    private class MenuEntry {
        Menu menu;
        FloatingActionButton button;
        TextView title;
        boolean visible;


        private MenuEntry(Menu menu) {
            this.menu = menu;
            // createSubMenuButton reads container and fabMargin, so an entry can only be built
            // after attachment; addMenu enforces this by throwing when there is no container.
            button = createSubMenuButton(menu);
            title = createSubMenuTitle(menu);
            //visible
            visible = true;
        }
    }

    /**
     * Animator.cancel reports onAnimationCancel and then onAnimationEnd, so a cancelled expansion
     * also ends with expanded true and can still reach onMenuExpanded.
     */
    private final class ExpandAnimatorListener extends AnimatorListenerAdapter {
        @Override
        public void onAnimationCancel(Animator animation) {
            animating = false;
            expanded = true;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            animating = false;
            expanded = true;
            //notify the menu has expanded.
            if (listener != null) {
                listener.onMenuExpanded();
            }
        }
    }

    /**
     * Finishes a collapse. On end it hides all entry views, clears the flags, runs the optional
     * callback through runOnUi, and then notifies the listener.
     */
    private class CollapseAnimatorListener extends AnimatorListenerAdapter {
        private final Runnable callback;

        private CollapseAnimatorListener(Runnable callback) {
            this.callback = callback;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            //hide all sub menu buttons and title after animation.
            setSubMenusVisibility(View.INVISIBLE);
            // The flags are cleared only after the views are hidden, so a new expand cannot start
            // while entries are still visible from the old state.
            animating = false;
            expanded = false;
            // When this runs on the UI thread, Activity.runOnUiThread executes the callback at
            // once, so a selection from onClick reaches onMenuSelected before onMenuCollapsed
            // fires.
            if (callback != null) runOnUi(callback);

            if (listener != null) listener.onMenuCollapsed();
        }

        /**
         * Only resets the flags; hiding the views and running the callback are left to
         * onAnimationEnd, which the framework calls after a cancel.
         */
        @Override
        public void onAnimationCancel(Animator animation) {
            animating = false;
            expanded = false;
        }
    }

    /**
     * User defined floating menu item.
     */
    public static final class Menu {
        /**
         * The context is kept so that setTitleResource can resolve a string later.
         */
        private Context context;
        private String id;
        private String title;
        private int icon;
        private Message message;

        public Menu(Context context, String id, @StringRes int titleResId, @DrawableRes int iconResId, Message message) {
            this.context = context;
            this.id = id;
            // The title string is resolved once, here; it changes afterwards only through
            // setTitleResource or setTitle.
            this.title = context.getString(titleResId);
            this.icon = iconResId;
            this.message = message;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        /**
         * These setters are package-private; invalidate uses setIcon and setTitle to keep the Menu
         * in step with the views it rewrites.
         */
        void setTitleResource(@StringRes int titleResId) {
            this.title = context.getString(titleResId);
        }
        void setTitle(String title) {
            this.title = title;
        }

        public int getIcon() {
            return icon;
        }

        void setIcon(int icon) {
            this.icon = icon;
        }

        public Message getMessage() {
            return message;
        }
    }

    /**
     * Listener for receiving user selection event on floating menu buttons.
     */
    public interface FloatingMenuListener {
        /**
         * menuId is the map key, which equals menu.getId() of the delivered Menu.
         */
        void onMenuSelected(String menuId, Menu menu);
        void onMenuExpanded();
        void onMenuCollapsed();
    }

    /**
     * Runs the delayed show and hide requests posted by show() and hide() on the handler's thread.
     */
    private final class MenuHandler extends WeakReferencedHandler {
        private MenuHandler(Object owner) {
            super(owner);
        }

        @Override
        public boolean handleMessage(android.os.Message msg) {
            boolean consumed = true;
            switch (msg.what) {
                // The visible-item check happens when the message runs, not when it was posted, so
                // a show queued before the last visible entry went away turns into a hide.
                case MSG_SHOW:
                    //Make floating menu visible
                    if (hasVisibleItems()) {
                        if (!fab.isShown()) {
                            fab.show();
                        }
                    } else {
                        fab.hide();
                    }
                    break;
                case MSG_HIDE:
                    if (fab.isShown()) fab.hide();
                    break;

                // Unknown codes are reported as not consumed.
                default:
                    consumed = false;
                    break;
            }

            return consumed;
        }
    }

    /**
     * Behavior class for floating action button.
     * Use this behavior to sync position with the web block navigator.
     */
    private final class NavigatorAwareBehavior extends FloatingActionButton.Behavior {

        /**
         * Only WebBlockContainer siblings count as dependencies, so CoordinatorLayout calls the
         * changed and removed callbacks for those views alone.
         */
        @Override
        public boolean layoutDependsOn(final CoordinatorLayout parent, final FloatingActionButton child, final View dependency) {
            return isNavigatorDependency(parent, child, dependency);
        }

        @Override
        public void onDependentViewRemoved(CoordinatorLayout parent, FloatingActionButton child, View dependency) {
            restoreInteractive(parent, child, dependency);
        }

        /**
         * The decision uses only the dependency's type; parent and fab are not consulted.
         */
        public boolean isNavigatorDependency(final CoordinatorLayout parent, final FloatingActionButton fab, final View dependency) {
            return dependency instanceof WebBlockContainer;
        }

        /**
         * Lifts this menu's toggle above the web navigator whenever they overlap; any other
         * FloatingActionButton using this behavior gets only the default handling.
         */
        @Override
        public boolean onDependentViewChanged(final CoordinatorLayout parent, final FloatingActionButton fab, final View dependency) {
            //move the fab button if it attached to the activity.
            if (!fab.equals(FloatingMenu.this.fab)) {
                return super.onDependentViewChanged(parent, fab, dependency);
            }

            if (dependency instanceof WebBlockContainer) {
                //Horizontally moving has no meaning here.
                WebBlockContainer container = (WebBlockContainer) dependency;
                // Only vertical movement is applied, through moveAboveNavigator.
                moveAboveNavigator(parent, fab, container);
            } else {
                //disable toggle button
                toggleAllowed = false;
            }

            // The return value always comes from the default FloatingActionButton.Behavior
            // handling.
            return super.onDependentViewChanged(parent, fab, dependency);
        }

        /**
         * Move menu on top of navigation view if its rect intersects.
         *
         * @param parent CoordinatorLayout
         * @param fab FloatingActionButton
         * @param container WebBlockContainer
         */
        private void moveAboveNavigator(final CoordinatorLayout parent, final FloatingActionButton fab, final WebBlockContainer container) {
            // Both branches set an absolute target, so repeated dependency changes never add up,
            // and going back to 0 restores the resting position.
            if (overlapsNavigator(fab, container)) {
                //Setting translationY only, it makes us lose original translation y value.
                float ty = -context.getResources().getDimensionPixelSize(R.dimen.webBlockNavigatorHeight) / 2;
                ViewCompat.animate(fab).translationY(ty).start();
            } else {
                ViewCompat.animate(fab).translationY(0).start();
            }
        }

        /**
         * Check if rect of menu toggle button and rect of navigation view intersects.
         *
         * @param fab FloatingActionButton
         * @param container WebBlockContainer
         * @return boolean, return TRUE if two rects intersects.
         */
        private boolean overlapsNavigator(final FloatingActionButton fab, final WebBlockContainer container) {
            // Only the bottom strip of the container, one navigator button high, is tested against
            // the toggle's bounds.
            boolean overlaps = false;
            Rect navigatorRect = new Rect();
            Rect fabRect = new Rect();
            container.getGlobalVisibleRect(navigatorRect);
            fab.getGlobalVisibleRect(fabRect);
            // Example: a container whose visible rect ends at y = 1800 with 48 px navigator
            // buttons is reduced to the strip from 1752 to 1800.
            navigatorRect.top = navigatorRect.bottom - context.getResources().getDimensionPixelSize(R.dimen.webBlockNavigatorButtonHeight);
            if (AlradexLog.DEBUG) AlradexLog.d("navigator rect: %s, fab rect: %s, intersect? %s", navigatorRect, fabRect, Rect.intersects(navigatorRect, fabRect));
            // While the navigator is hidden, an intersection still counts as no overlap, which
            // moves the toggle back to 0.
            if (container.isNavigatorShown()) {
                if (Rect.intersects(navigatorRect, fabRect)) {
                    overlaps = true;
                }
            }

            return overlaps;
        }

        /**
         * Re-allows toggling when a dependency that is not a WebBlockContainer is removed from
         * this menu's toggle; other buttons and navigator removals are left alone.
         */
        public void restoreInteractive(final CoordinatorLayout parent, final FloatingActionButton fab, final View dependency) {
            if (fab.equals(FloatingMenu.this.fab)) {
                if (!(dependency instanceof WebBlockContainer)) {
                    //enable toggle button
                    toggleAllowed = true;
                }
            }
        }

    }

    /**
     * Create FloatingMenu to hide toggle button when scroll down RecyclerBlock.
     *
     * @param context Context, Context to use.
     */
    public FloatingMenu(@NonNull Context context) {
        // Reads the sizes once; the toggle, container and handler-driven visibility come only
        // later, from attachToActivity.
        this.context = context;
        this.fabSize = this.context.getResources().getDimensionPixelSize(R.dimen.floatingMenuToggleButtonSize);
        this.subMenuHeight = this.context.getResources().getDimensionPixelSize(R.dimen.floatingMenuSubMenuHeight);
        // Half the size difference between toggle and sub-button; fabSize 56 and subMenuHeight 40
        // give 8 px. Sub-buttons add it to their right margin so they line up with the toggle's
        // center.
        this.subMenuOffset = (this.fabSize - this.subMenuHeight) / 2;
    }


    /**
     * Attach floating menu to AlradexBaseActivity.
     *
     * @param activity AlradexBaseActivity
     */
    public void attachToActivity(@NonNull AlradexBaseActivity activity) {
        // Attaches without an explicit view, so the target is looked up inside the activity's
        // content.
        attachToActivity(activity, null);
    }

    /**
     * Attach floating menu to AlradexBaseActivity with given ViewGroup from activity layout.
     *
     *
     * @param activity AlradexBaseActivity
     * @param viewToAttach View, View from activity layout to attach FloatingActionButton from menu.
     */
    public void attachToActivity(@NonNull AlradexBaseActivity activity, View viewToAttach) {
        // The container is set before the lookup so that findAttachTarget keeps this view and
        // skips its own search.
        if (viewToAttach != null) {
            setContainer(viewToAttach);
        }

        // This may return null, in which case attachFabTo creates nothing.
        ViewGroup parent = findContentGroup(activity);
        attachFabTo(parent);
    }

    /**
     * Creates a toggle only when none exists or the target differs from the current container, so
     * attaching twice to the same parent adds no second button.
     */
    private void attachFabTo(@Nullable ViewGroup parent) {
        if (parent != null) {
            if (fab == null || container != parent) {
                //set container first!
                setContainer(parent);
                fab = createFab(container);
                container.addView(fab);
                // Recorded right after addView, while the toggle is the last child.
                fabIndex = container.indexOfChild(fab);
            }
        }

        if (AlradexLog.DEBUG) AlradexLog.d("found parent view to attach: %s", parent);
    }

    /**
     * Finds the RecyclerBlock whose scrolling should hide or show the toggle and registers
     * scrollListener on it.
     */
    private void bindScrollListener() {
        // Detaching first keeps the listener on at most one RecyclerBlock, since addMenu calls
        // this on every add.
        unbindScrollListener();

        if (context instanceof AlradexTabLayoutActivity) {
            AlradexTabLayoutActivity activity = (AlradexTabLayoutActivity) context;
            ViewPager viewPager = activity.getViewPager();
            if (viewPager != null) {
                // Only the page that is current at bind time is searched.
                Fragment fragment = activity.getFragment(viewPager.getCurrentItem());
                if (fragment != null) {
                    recycler = UiBlockHelper.findFirstUiBlock(fragment.getView(), RecyclerBlock.class);
                }
            }
        } else {
            // Outside a tab activity, the search covers the attach container.
            recycler = UiBlockHelper.findFirstUiBlock(container, RecyclerBlock.class);
        }

        // Without a RecyclerBlock, scrolling never changes the toggle's visibility.
        if (recycler != null) {
            recycler.addOnScrollListener(scrollListener);
        }
    }

    private void unbindScrollListener() {
        if (recycler != null) {
            recycler.removeOnScrollListener(scrollListener);
            recycler = null;
        }
    }

    /**
     * Any view that is not a ViewGroup is rejected with IllegalArgumentException, since the menu
     * views are added to it as children.
     */
    private void setContainer(@NonNull View viewToAttach) {
        if (!(viewToAttach instanceof ViewGroup)) {
            throw new IllegalArgumentException(String.format("%s is not supported.", viewToAttach));
        }

        this.container = (ViewGroup) viewToAttach;
    }

    /**
     * Detaches the current toggle from whatever parent it has; a null toggle or a detached toggle
     * is left as is.
     */
    private void removeFab() {
        if (fab != null) {
            ViewParent parent = fab.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(fab);
            }
        }
    }

    /**
     * Searches android.R.id.content for a target; when nothing is found, it falls back to the
     * current container, which may itself be null.
     */
    private ViewGroup findContentGroup(@NonNull AlradexBaseActivity activity) {
        ViewGroup parent = null;
        final View contentView = activity.findViewById(android.R.id.content);
        if (contentView != null && contentView instanceof ViewGroup) {
            parent = findAttachTarget((ViewGroup) contentView);
        }

        if (parent == null)
            parent = container;
        return parent;
    }

    /**
     * Order of preference: the existing container, then a CoordinatorLayout with id coordinator,
     * then a PlaygroundBlock with id playground, otherwise null.
     */
    @Nullable
    private ViewGroup findAttachTarget(@NonNull ViewGroup parent) {
        ViewGroup attachTarget = null;

        if (container != null) {
            //keep using the existing container if set.
            attachTarget = container;
        } else {
            //Use coordinator layout is best practice.
            final View coordinatorLayout = parent.findViewById(R.id.coordinator);
            if (coordinatorLayout != null && coordinatorLayout instanceof CoordinatorLayout) {
                attachTarget = (CoordinatorLayout) coordinatorLayout;
            } else {
                //Fall back to the playground view if applicable.
                final View playgroundView = parent.findViewById(R.id.playground);
                if (playgroundView != null && playgroundView instanceof PlaygroundBlock) {
                    attachTarget = (PlaygroundBlock) playgroundView;
                }
            }
        }

        return attachTarget;
    }

    /**
     * The overlay is created on first use and receives touch and dismiss callbacks through this
     * class's MenuListener methods.
     */
    private CircleRevealLayout getOverlay() {
        if (overlay == null) {
            //circle center point
            float x = ViewCompat.getX(fab) + (fabSize / 2);
            float y = ViewCompat.getY(fab) + (fabSize / 2);
            overlay = new CircleRevealLayout(context, x, y);
            overlay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            overlay.setListener(this);
            // Insertion at the toggle's original index puts the overlay ahead of the views added
            // after that point, so sub-buttons, titles and the toggle draw above it.
            container.addView(overlay, fabIndex);
        }

        return overlay;
    }

    /**
     * Returns the number of menu items.
     */
    public final int getMenuCount() {
        // Counts every entry, whether or not its visible flag is set.
        return menuItems.size();
    }

    /**
     * Make menu hidden.
     */
    public void hide() {
        // Cancels any pending show or hide, then posts a hide that runs 50 ms later.
        handler.removeMessages(MSG_HIDE, null);
        handler.removeMessages(MSG_SHOW, null);
        handler.sendEmptyMessageDelayed(MSG_HIDE, HIDE_DELAY_MS);
    }

    /**
     * Make menu visible.
     */
    public void show() {
        // Cancels any pending show or hide, then posts a show; MSG_SHOW still hides the toggle if
        // no entry is visible by then.
        handler.removeMessages(MSG_HIDE, null);
        handler.removeMessages(MSG_SHOW, null);
        handler.sendEmptyMessageDelayed(MSG_SHOW, SHOW_DELAY_MS);
    }

    public void setListener(@Nullable FloatingMenuListener listener) {
        this.listener = listener;
    }

    @Nullable
    public FloatingMenuListener getListener() {
        return listener;
    }

    /**
     * A touch on the overlay collapses the menu.
     */
    @Override
    public void onTouchDown() {
        collapse();
    }

    @Override
    public void onDismiss() {
        //NO-OP
    }

    @Override
    public void onShow() {
        //NO-OP
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Callback method for menu click events.
     *
     * @param v View
     */
    @Override
    public void onClick(final View v) {
        if (enabled) {
            // The toggle is recognized by R.id.floating_menu; any other view is a sub-button whose
            // tag holds its menu id.
            if (v.getId() == R.id.floating_menu) {
                toggleMenu();
            } else {
                // Without a listener the menu only collapses. While an animation runs,
                // collapseThen does nothing, so such a click neither collapses the menu nor
                // delivers a selection.
                collapseThen(listener != null ? new Runnable() {
                    @Override
                    public void run() {
                        final String id = (String) v.getTag();
                        // The entry is looked up only when the collapse finishes; if it was
                        // removed in the meantime, nothing is delivered.
                        final MenuEntry menuEntry = menuItems.get(id);
                        if (menuEntry != null) {
                            listener.onMenuSelected(id, menuEntry.menu);
                        }
                    }
                } : null);
            }
        }
    }

    /**
     * Callback method for long click menu click events.
     *
     * @param v View
     * @return boolean
     */
    @Override
    public boolean onLongClick(View v) {
        // Only sub-buttons register this listener; the tag is their menu id. The event is consumed
        // even when no entry matches.
        final String id = (String) v.getTag();
        final MenuEntry menuEntry = menuItems.get(id);
        if (menuEntry != null) {
            Menu menu = menuEntry.menu;
            // An empty or null title produces no toast.
            if (menu != null && !TextUtils.isEmpty(menu.getTitle())) {
                ToastUtils.showToast(context, menu.getTitle(), Toast.LENGTH_SHORT);
            }
        }

        //consume this event
        return true;
    }

    public void toggleMenu() {
        if (toggleAllowed) {
            // When expanding is not possible, this collapses instead, even if the menu is already
            // closed or has no visible entries.
            if (canExpand()) expand();
            else collapse();
        }
    }

    /**
     * All three conditions must hold, so the result is false while the navigator blocks toggling,
     * even if the sub-menus are open.
     */
    public final boolean isExpanded() {
        return toggleAllowed && expanded && hasVisibleItems();
    }

    /**
     * Expanding needs the menu to be closed and at least one entry to be visible.
     */
    private boolean canExpand() {
        return !expanded && hasVisibleItems();
    }

    /**
     * An empty map or a map with only hidden entries gives false.
     */
    private boolean hasVisibleItems() {
        boolean visible = false;
        for (MenuEntry menuEntry : menuItems.values()) {
            if (menuEntry.visible) {
                visible = true;
                break;
            }
        }

        return visible;
    }

    /**
     * Starts the open animation: rotates the icon, fans each visible entry upward with its own
     * staggered animator, and grows the overlay over the total stagger time.
     */
    private void expand() {
        if (!animating) {
            animating = true;
            animateToggleIcon(true);
            final float location;
            final float spacing;
            //If floating action has submenu, use translation-based animation showing them.
            if (hasVisibleItems()) {
                // Measured from the toggle's current position, so a toggle lifted by -24 px above
                // the navigator gives 56 + 24 = 80 and the whole stack moves up with it.
                location = fabSize - ViewCompat.getTranslationY(fab);
                spacing = subMenuHeight * SLIDE_FACTOR;
            } else {
                location = 0;
                spacing = 0;
            }

            final Rect menuToggleRect = new Rect();
            // Fills menuToggleRect with the toggle's bounds inside the container; the title
            // positions below are derived from it.
            ViewGroupUtils.getDescendantRect(container, fab, menuToggleRect);
            //make all visible submenus visible here to start animation.
            setSubMenusVisibility(View.VISIBLE);
            int pos = 0;
            long totalDuration = 0;
            AnimatorSet animationSet = new AnimatorSet();
            animationSet.setStartDelay(START_DELAY_MS);
            for (Map.Entry<String, MenuEntry> entry : menuItems.entrySet()) {
                MenuEntry menuEntry = entry.getValue();
                // Skipped entries do not advance pos, so visible entries stack without gaps.
                if (!menuEntry.visible) continue;
                //reset
                menuEntry.button.setAlpha(0);
                menuEntry.title.setAlpha(0);
                //distance of this item from the toggle button
                float offset = subMenuHeight * SPACING_FACTOR * pos;
                //set button slide up motion
                float translationY = -(location + offset);
                // Example: fabSize 56, no toggle translation, subMenuHeight 40 and pos 2 give an
                // offset of 104, so the button moves from -160 to -172 px. Its title starts at the
                // toggle's top minus 104 minus half the title's measured height.
                float startY = menuToggleRect.top - offset - (menuEntry.title.getMeasuredHeight() / 2);
                //Above API 19, shift the title up by half a sub menu height.
                startY -= Build.VERSION.SDK_INT > 19 ? subMenuHeight / 2 : 0;
                //set title slide out motion
                float startX = menuToggleRect.left - menuEntry.title.getMeasuredWidth();
                //update position of menu button and title
                ObjectAnimator titleAnimationXTranslator = ObjectAnimator.ofFloat(menuEntry.title, "translationX", new float[]{startX, startX});
                // The X animator holds one constant value and just pins the title beside the
                // toggle; the title's Y slides by the same spacing as its button.
                ObjectAnimator titleAnimationYTranslator = ObjectAnimator.ofFloat(menuEntry.title, "translationY", new float[]{startY, startY - spacing});
                ObjectAnimator titleAlphaTranslator = ObjectAnimator.ofFloat(menuEntry.title, "alpha", new float[]{0F, 1.0F});
                // The button starts at its stack position and moves the extra spacing upward while
                // fading in.
                ObjectAnimator buttonAnimationTranslator = ObjectAnimator.ofFloat(menuEntry.button, "translationY", new float[]{translationY, translationY - spacing});
                ObjectAnimator buttonAlphaTranslator = ObjectAnimator.ofFloat(menuEntry.button, "alpha", new float[]{0F, 1.0F});

                //just move the button from center to its original size.
                ObjectAnimator sizeScaleY = ObjectAnimator.ofFloat(menuEntry.button, "scaleY", new float[]{SUB_SCALE_START, 1.0F});
                // Both axes scale from 0.3 to 1, so the button grows in place as it slides.
                ObjectAnimator sizeScaleX = ObjectAnimator.ofFloat(menuEntry.button, "scaleX", new float[]{SUB_SCALE_START, 1.0F});

                // All seven animators of one entry run together inside one stagger set.
                List<Animator> animators = new ArrayList<>();
                animators.add(titleAnimationXTranslator);
                animators.add(titleAnimationYTranslator);
                animators.add(titleAlphaTranslator);
                animators.add(buttonAnimationTranslator);
                animators.add(buttonAlphaTranslator);
                animators.add(sizeScaleX);
                animators.add(sizeScaleY);
                //add the item building animator to set.
                animationSet.play(buildStaggerAnimator(pos, animators));
                // pos counts visible entries only and sets both the stack offset and the stagger
                // delay.
                pos++;
                //Add duration of previous animator.
                //To play next animator, it is necessary to wait previous animator finish.
                totalDuration += ITEM_ANIM_DURATION_MS;
            }

            // When the set finishes or is cancelled, expanded becomes true and animating is
            // cleared.
            animationSet.addListener(new ExpandAnimatorListener());
            animationSet.start();
            //play the reveal animation. Fab button will be in the center of circular layout.
            getOverlay().animateShow(START_DELAY_MS, totalDuration);
        }
    }

    /**
     * Each item plays for 200 ms with deceleration after a delay of 100 * (index + 1). Example:
     * index 2 waits 300 ms beyond the outer set's 100 ms delay and ends 600 ms after that delay.
     */
    private AnimatorSet buildStaggerAnimator(int index, Collection<Animator> animators) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animators);
        animatorSet.setInterpolator(new DecelerateInterpolator(1.8F));
        animatorSet.setStartDelay(START_DELAY_MS * (index + 1));
        animatorSet.setDuration(ITEM_ANIM_DURATION_MS);
        return animatorSet;
    }

    /**
     * A collapse with no follow-up action.
     */
    private void collapse() {
        collapseThen(null);
    }

    /**
     * Fades every visible entry out in parallel and shrinks the overlay. The callback runs only
     * from CollapseAnimatorListener once the fade ends, so nothing runs if an animation is already
     * in progress.
     */
    private void collapseThen(@Nullable Runnable callback) {
        if (!animating) {
            animating = true;
            animateToggleIcon(false);
            AnimatorSet animatorSet = new AnimatorSet();
            for (Map.Entry<String, MenuEntry> entry : menuItems.entrySet()) {
                MenuEntry menuEntry = entry.getValue();
                // Hidden entries are already invisible and need no fade.
                if (!menuEntry.visible) continue;

                //Add fade-out animation for sub menu button and label.
                AnimatorSet animationSet = new AnimatorSet();
                animationSet.setDuration(COLLAPSE_DURATION_MS);
                ObjectAnimator titleFadeOut = ObjectAnimator.ofFloat(menuEntry.title, "alpha", new float[]{1.0F, 0.0F});
                ObjectAnimator buttonFadeOut = ObjectAnimator.ofFloat(menuEntry.button, "alpha", new float[]{1.0F, 0.0F});
                animationSet.playTogether(titleFadeOut, buttonFadeOut);
                // play() adds each entry's set without ordering, so all entries fade at the same
                // time over 150 ms.
                animatorSet.play(animationSet);
            }

            animatorSet.addListener(new CollapseAnimatorListener(callback));
            animatorSet.start();
            // The overlay shrinks with no delay over the same 150 ms as the fades.
            getOverlay().animateDismiss(0, COLLAPSE_DURATION_MS);
        }
    }

    /**
     * Rotates the toggle and cross-fades its icon between the menu and close layers, both over 100
     * ms.
     */
    private void animateToggleIcon(final boolean expanded) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new LinearInterpolator());
        animatorSet.setDuration(ROTATE_DURATION_MS);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The toggle's drawable has to stay the TransitionDrawable set in createFab; any
                // other drawable fails this cast.
                TransitionDrawable drawable = (TransitionDrawable) fab.getDrawable();
                if (expanded) {
                    // Fades from layer 0, the menu icon, to layer 1, the close icon.
                    drawable.startTransition((int) ROTATE_DURATION_MS);
                } else {
                    //reverse then crossfade
                    drawable.startTransition(0);
                    // startTransition(0) jumps straight to the close icon, and the reverse then
                    // fades back to the menu icon. A collapse therefore always starts from the
                    // close icon, even if the expand fade had not finished.
                    drawable.reverseTransition((int) ROTATE_DURATION_MS);
                }
            }
        });

        ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(fab, "rotation", new float[]{
                expanded ? 0 : CLOSE_ROTATION,            //from
                expanded ? CLOSE_ROTATION : 0});          //to
        animatorSet.play(rotationAnimator);
        animatorSet.start();
    }

    /**
     * Runs the runnable only when the context is a AlradexBaseActivity. With any other context, the
     * collapse callback and so onMenuSelected never run.
     */
    private void runOnUi(@NonNull Runnable runnable) {
        if (context instanceof AlradexBaseActivity) {
            AlradexBaseActivity activity = (AlradexBaseActivity) context;
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * Applies one visibility to all entries whose visible flag is set; entries without it are
     * forced to INVISIBLE either way. INVISIBLE rather than GONE keeps titles measured, which
     * expand needs for its offsets.
     */
    private void setSubMenusVisibility(int visibility) {
        for (MenuEntry menuEntry : menuItems.values()) {
            // An entry that is not visible stays hidden when the menu opens.
            int entryVisibility = menuEntry.visible ? visibility : View.INVISIBLE;
            menuEntry.button.setVisibility(entryVisibility);
            menuEntry.title.setVisibility(entryVisibility);
        }
    }

    /**
     * reset runs before the emptiness check, so passing null or an empty list clears the menu.
     */
    public void setMenu(List<Menu> menuList) {
        reset();
        if (menuList == null || menuList.isEmpty()) return;
        addMenu(menuList);
    }

    /**
     * Add given list of sub menu items.
     *
     * @param menuList List, list of menu items.
     */
    @CallSuper
    public void addMenu(@NonNull List<Menu> menuList) {
        //menu items are added in reverse order of the given list.
        List<Menu> reversed = new ArrayList<>(menuList);
        // Example: for [A, B, C], C is inserted first and sits nearest the toggle, so A ends at
        // the top of the stack.
        Collections.reverse(reversed);

        for (Menu menu : reversed) {
            addMenu(menu);
        }
    }

    /**
     * Add a sub menu item which is not added yet.
     * FloatingMenu maintains a key value map, the menu id is the key.
     * One FloatingMenu can have one menu item for one id.
     *
     * Find the duplicates using ids, that's why you must assign unique ids to all menu items.
     *
     * @param menuItem Menu
     */
    @CallSuper
    public void addMenu(@NonNull Menu menuItem) {
        // Sub-menu views need a container, so adding before attachment throws
        // IllegalStateException.
        if (container == null) {
            throw new IllegalStateException("attach the floating menu first!");
        }

        // A second Menu with an id already present is ignored; the first Menu stays in place.
        if (!menuItems.containsKey(menuItem.getId())) {
            // An open menu starts collapsing before the new views are added.
            if (isExpanded()) {
                collapse();
            }

            MenuEntry menuEntry = new MenuEntry(menuItem);
            menuItems.put(menuItem.getId(), menuEntry);
            container.addView(menuEntry.button);
            container.addView(menuEntry.title);
            // Keeps the toggle drawn above the newly added button and title.
            container.bringChildToFront(fab);

            if (Build.VERSION.SDK_INT < 19) {
                //force relayout below API 19.
                container.requestLayout();
                container.invalidate();
            }
        }

        // This runs for ignored duplicates as well; it re-finds the RecyclerBlock and queues a
        // delayed show.
        if (hasVisibleItems()) {
            bindScrollListener();
            show();
        }
    }

    /**
     * Remove given list menu items.
     * @param menuList List
     */
    @CallSuper
    public void removeMenu(@NonNull List<Menu> menuList) {
        for (Menu menuItem : menuList) {
            removeMenu(menuItem);
        }
    }

    /**
     * Remove a submenu item from it's family (menu).
     *
     * @param menuItem Menu
     */
    @CallSuper
    public void removeMenu(@NonNull Menu menuItem) {
        // Lookup is by id only, so any Menu carrying the same id removes the entry.
        MenuEntry menuEntry = menuItems.get(menuItem.getId());
        if (menuEntry != null) {
            if (isExpanded()) {
                collapse();
            }

            //remove the submenu button itself
            menuItems.remove(menuItem.getId());
            // Both views are detached at once; a collapse started above finishes on views that are
            // no longer in the container.
            container.removeView(menuEntry.button);
            container.removeView(menuEntry.title);
        }

        // Hides the toggle and stops scroll tracking once no visible entry remains, including when
        // the id was not found.
        if (!hasVisibleItems()) {
            unbindScrollListener();
            hide();
        }
    }

    /**
     * Reset all submenu items in floating menu.
     * This method removes all submenu views from the container.
     */
    public void reset() {
        if (isExpanded()) {
            collapse();
            // Besides the collapse animation, the overlay is dismissed right away.
            getOverlay().dismiss();
        }

        // Entries exist only after addMenu succeeded, so the container is set whenever this loop
        // has work.
        for (MenuEntry menuEntry : menuItems.values()) {
            container.removeView(menuEntry.button);
            container.removeView(menuEntry.title);
        }

        // The scroll listener stays bound after clearing; only removeMenu unbinds it.
        menuItems.clear();
        hide();
    }

    /**
     * Update submenu button state using the Message of each menu.
     * Menus without a message are ignored.
     */
    public void invalidate() {
        // Rewrites entries from their Messages: account entries follow the sign-in state, and
        // write entries follow permission. Entries without a Message are left alone.
        for (MenuEntry menuEntry : menuItems.values()) {
            if (menuEntry.menu.getMessage() != null) {
                /*
                 * Account buttons switch between sign-in and profile
                 * depending on the current sign-in state.
                 */
                boolean myAccountButton = false;
                Message message = menuEntry.menu.getMessage();
                // SIGN_IN, SIGN_OUT and SHOW_PROFILE all fall through to the account case.
                switch (message.getType()) {
                    case MessageType.SIGN_IN:
                    case MessageType.SIGN_OUT:
                    case MessageType.SHOW_PROFILE:
                        myAccountButton = true;
                        break;
                }

                if (myAccountButton) {
                    boolean isSignedIn = AuthManager.getInstance().isSignedIn(context);
                    // Every account type, SIGN_OUT included, becomes SHOW_PROFILE when signed in
                    // and SIGN_IN when signed out.
                    int newType = isSignedIn ? MessageType.SHOW_PROFILE : MessageType.SIGN_IN;
                    @DrawableRes
                    int icon = isSignedIn ? R.drawable.ic_person_black: R.drawable.ic_lock_outline_black;
                    String title = isSignedIn ? context.getString(R.string.my_profile) : context.getString(R.string.sign_in);

                    // Example: a signed-out entry titled with the my_profile string, or with an
                    // empty title, gets the sign_in string; any other non-empty title is kept.
                    if (!isSignedIn) {
                        //keep the menu's own title if it has one.
                        if (!TextUtils.isEmpty(menuEntry.menu.getTitle())
                                && !menuEntry.menu.getTitle().equals(context.getString(R.string.my_profile))) {
                            title = menuEntry.menu.getTitle();
                        }
                    }

                    //Update sub menu button.
                    message.setType(newType);
                    // The Menu and its already built views are updated together, because the views
                    // were filled from the old values.
                    menuEntry.menu.setIcon(icon);
                    menuEntry.menu.setTitle(title);
                    menuEntry.title.setText(title);
                    menuEntry.button.setImageResource(icon);
                } else {
                    // Only the visible flag changes here; the views follow at the next expand or
                    // collapse through setSubMenusVisibility, and the toggle only through later
                    // show, hide or scroll events.
                    switch (message.getType()) {
                        case MessageType.WRITE_DATA_ITEM:
                            //check if permitted.
                            menuEntry.visible = MessageUtils.isPermittedMessage(message);
                            //This button will be hidden and shown depending on permission.
                            break;

                    }
                }
            }
        }
    }

    /**
     * Tints both icons with the theme's inverse primary text color and stacks them as layer 0
     * (menu) and layer 1 (close) for animateToggleIcon.
     */
    private Drawable createToggleDrawable() {
        @ColorInt int targetColor = Utils.getAttrColor(context, android.R.attr.textColorPrimaryInverse);
        Drawable menu = ContextCompat.getDrawable(context, R.drawable.ic_menu_white);
        Drawable close = ContextCompat.getDrawable(context, R.drawable.ic_close_white);
        DrawableCompat.setTint(menu, targetColor);
        DrawableCompat.setTint(close, targetColor);

        Drawable[] drawables = new Drawable[]{menu, close};
        TransitionDrawable transitionDrawable = new TransitionDrawable(drawables);
        // With cross-fade, the outgoing icon fades out while the incoming one fades in, instead of
        // being drawn over it.
        transitionDrawable.setCrossFadeEnabled(true);
        return transitionDrawable;
    }

    /**
     * Builds a new toggle and detaches any previous one first.
     */
    private FloatingActionButton createFab(@NonNull ViewGroup container) {
        removeFab();
        LayoutInflater li = LayoutInflater.from(context);
        // Inflating against the container without attaching gives layout params of the container's
        // type, which attachBehavior and the margin cast below rely on.
        FloatingActionButton fab = (FloatingActionButton) li.inflate(R.layout.floating_menu, container, false);

        fab.setId(R.id.floating_menu);
        fab.setOnClickListener(this);
        fab.setImageDrawable(createToggleDrawable());
        // The toggle starts invisible; MSG_SHOW reveals it with fab.show() once some entry is
        // visible.
        fab.setAlpha(0.0F);
        fab.setVisibility(View.GONE);
        // This has to run before any sub-button is created, since createSubMenuButton adds
        // fabMargin to its margins.
        fabMargin = (int) ((context.getResources().getDimensionPixelSize(R.dimen.floatingMenuElevation) * 2) * MARGIN_FACTOR);
        attachBehavior(fab);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) fab.getLayoutParams();
        // Changes the params object in place; it is already set on the toggle.
        lp.setMargins(0, 0, fabMargin, fabMargin);
        return fab;
    }

    /**
     * The navigator-aware behavior is attached only when the toggle's params are CoordinatorLayout
     * params; in other containers the toggle never moves for the navigator.
     */
    private void attachBehavior(@NonNull FloatingActionButton fab) {
        ViewGroup.LayoutParams lp = fab.getLayoutParams();
        if (lp instanceof CoordinatorLayout.LayoutParams) {
            CoordinatorLayout.LayoutParams clp = (CoordinatorLayout.LayoutParams) lp;
            clp.setBehavior(new NavigatorAwareBehavior());
            fab.setLayoutParams(clp);
        }
    }

    /**
     * Inflated hidden and transparent, so a new button stays out of sight until expand fades it
     * in.
     */
    private FloatingActionButton createSubMenuButton(@NonNull Menu menu) {
        LayoutInflater li = LayoutInflater.from(context);
        FloatingActionButton button = (FloatingActionButton) li.inflate(R.layout.floating_sub_menu_button, container, false);
        // Each button gets the next counter value as its id; click handling tells sub-buttons
        // apart by their tag.
        button.setId(viewIdCounter.incrementAndGet());
        // The menu id tag is how onClick and onLongClick find the entry again.
        button.setTag(menu.getId());
        button.setVisibility(View.INVISIBLE);
        button.setAlpha(0.0F);
        button.setImageResource(menu.getIcon());
        button.setOnClickListener(this);
        button.setOnLongClickListener(this);
        button.setColorFilter(Color.BLACK);

        //set right and bottom margin here.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) button.getLayoutParams();
        // Example: fabMargin 18 and subMenuOffset 8 give a right margin of 26 and a bottom margin
        // of 18, which lines the smaller button up with the toggle's center.
        lp.setMargins(0, 0, fabMargin + subMenuOffset, fabMargin);
        return button;
    }

    /**
     * The title is placed entirely by the translations set in expand and starts hidden and
     * transparent like its button.
     */
    private TextView createSubMenuTitle(@NonNull FloatingMenu.Menu menu) {
        LayoutInflater li = LayoutInflater.from(context);
        TextView textView = (TextView) li.inflate(R.layout.floating_sub_menu_title, container, false);
        // Plain WRAP_CONTENT margin params replace the inflated ones, so the title carries no
        // container-specific layout settings.
        textView.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setTag(menu.getId());
        textView.setText(menu.getTitle());
        textView.setVisibility(View.INVISIBLE);
        textView.setAlpha(0.0F);
        int z = context.getResources().getDimensionPixelSize(R.dimen.floatingMenuElevation);
        // Raised by the menu elevation dimension so the title draws at the same height as the
        // buttons.
        ViewCompat.setTranslationZ(textView, z);
        return textView;
    }

    /**
     * Logs the toggle's size, padding and margins. Without a toggle it returns early, and the cast
     * below expects CoordinatorLayout params.
     */
    private void logLayoutDebug() {
        if (fab == null) {
            return;
        }

        AlradexLog.d("### toggle width: %s, height: %s", fab.getWidth(), fab.getHeight());
        AlradexLog.d("padding l: %s, t: %s, r: %s, b: %s", ViewCompat.getPaddingEnd(fab), fab.getPaddingTop(), ViewCompat.getPaddingEnd(fab), fab.getPaddingBottom());
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
        AlradexLog.d("margin l: %s, t: %s, r: %s, b: %s", MarginLayoutParamsCompat.getMarginStart(lp), lp.topMargin, MarginLayoutParamsCompat.getMarginEnd(lp), lp.bottomMargin);
    }

}
