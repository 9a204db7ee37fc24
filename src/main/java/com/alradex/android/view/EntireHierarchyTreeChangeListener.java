/*
 * Spreads one hierarchy-change listener over a whole view tree. When a view is added, the delegate
 * hears of it first; if it is a ViewGroup, this wrapper becomes that group's listener and its
 * current children are replayed through the same path, so nested groups are covered at every
 * depth. Removal runs the other way: descendants are reported and unhooked first, and the removed
 * view is reported last.
 */
package com.alradex.android.view;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wraps given {@link ViewGroup.OnHierarchyChangeListener} and apply it to entire hierarchy when
 * {@link #onChildViewAdded(View, View)} was called.
 */
public final class EntireHierarchyTreeChangeListener implements ViewGroup.OnHierarchyChangeListener {

    private final ViewGroup.OnHierarchyChangeListener delegate;

    public static EntireHierarchyTreeChangeListener wrap(ViewGroup.OnHierarchyChangeListener delegate) {
        return new EntireHierarchyTreeChangeListener(delegate);
    }

    private EntireHierarchyTreeChangeListener(@NonNull ViewGroup.OnHierarchyChangeListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onChildViewAdded(View parent, View child) {
        delegate.onChildViewAdded(parent, child);

        if (child instanceof ViewGroup) {
            ViewGroup childGroup = (ViewGroup) child;
            // Replaces whatever hierarchy listener the child group had, since a ViewGroup holds
            // only one.
            childGroup.setOnHierarchyChangeListener(this);

            for (int i = 0; i < childGroup.getChildCount(); i++) {
                View grandChild = childGroup.getChildAt(i);
                this.onChildViewAdded(childGroup, grandChild);
            }
        }
    }

    @Override
    public void onChildViewRemoved(View parent, View child) {
        if (child instanceof ViewGroup) {
            ViewGroup childGroup = (ViewGroup) child;

            for (int i = 0; i < childGroup.getChildCount(); i++) {
                View grandChild = childGroup.getChildAt(i);
                this.onChildViewRemoved(childGroup, grandChild);
            }

            childGroup.setOnHierarchyChangeListener(null);
        }

        // Reached after the whole subtree has been reported, so the delegate sees children before
        // their parent.
        delegate.onChildViewRemoved(parent, child);
    }
}
