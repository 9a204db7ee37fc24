/*
 * Static helpers for shared-element activity transitions. setTransitionableViewList walks a view
 * tree and collects the views that have a transition name. createSharedElements turns that list
 * into view and name pairs for a shared-element transition. The other two methods act only on
 * Lollipop or later: one holds the enter transition until the decor view's first pre-draw, and the
 * other inflates a transition resource and sets it as the window's shared-element enter
 * transition.
 */
package com.alradex.android.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.transition.TransitionInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.List;

public class TransitionHelper {

    // Collects views that have a transition name,
    // searching child views of view groups recursively.
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setTransitionableViewList(List<View> views, View view) {
        // A named view is added without searching its children, so a named view inside a named
        // group is not collected; the search goes depth-first in child order, so the list follows
        // layout order.
        if (!TextUtils.isEmpty(ViewCompat.getTransitionName(view))) {
            views.add(view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setTransitionableViewList(views, group.getChildAt(i));
            }
        }
    }


    // pairs each view with its transition name
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static Pair<View, String>[] createSharedElements(List<View> viewList) {

        // A raw Pair array is built because generic arrays cannot be created, and it is returned
        // unchecked; an empty list gives an empty array.
        Pair[] shareElements = new Pair[viewList.size()];
        for (int i = 0; i < viewList.size(); i++) {
            View view = viewList.get(i);
            shareElements[i] = Pair.create(view, ViewCompat.getTransitionName(view));
        }

        return shareElements;
    }

    public static void fixSharedElementTransitionForStatusAndNavigationBar(final Activity activity) {
        // postpone the enter transition until the decor view is about to be drawn
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            final View decorView = activity.getWindow().getDecorView();

            if (decorView != null) {
                // The transition is postponed before the listener is added, so it cannot start
                // until the decor view is laid out and ready to draw.
                activity.postponeEnterTransition();
                decorView.getViewTreeObserver().addOnPreDrawListener(
                        new ViewTreeObserver.OnPreDrawListener() {
                            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                            @Override
                            public boolean onPreDraw() {
                                // The listener removes itself on its first call, so the postponed
                                // transition is started only once; returning true lets that frame
                                // draw.
                                decorView.getViewTreeObserver().removeOnPreDrawListener(this);
                                activity.startPostponedEnterTransition();
                                return true;
                            }
                        });
            }
        }
    }

    /**
     * @param resId id of the Transition resource to inflate
     */
    public  static void setSharedElementEnterTransition(Activity activity, int resId)
    {

        // Below Lollipop the window keeps its default and nothing is inflated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setSharedElementEnterTransition(
                    TransitionInflater.from(activity).inflateTransition(resId));
        }
    }
}
