/*
 * Empty bodies for the FloatingMenuListener callbacks, so a subclass overrides only what it needs.
 */
package com.alradex.android.menu;

public class FloatingMenuListenerAdapter implements FloatingMenu.FloatingMenuListener {
    @Override
    public void onMenuExpanded() {

    }

    @Override
    public void onMenuCollapsed() {

    }

    @Override
    public void onMenuSelected(String menuId, FloatingMenu.Menu menu) {

    }
}
