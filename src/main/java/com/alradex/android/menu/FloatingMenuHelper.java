/*
 * Keeps one FloatingMenu per activity in a static map. On the first call, init creates, attaches
 * and registers a menu whose listener sends the selected item's Message. Later calls reset the
 * existing menu and replace its items. Either way, the menu is invalidated at the end. onDestroy
 * drops the entry, and a back press collapses an expanded menu.
 */
package com.alradex.android.menu;

import android.support.annotation.NonNull;

import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.message.Message;
import com.alradex.android.message.MessageHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FloatingMenuHelper {

    private static Map<AlradexBaseActivity, FloatingMenu> menusByActivity = new HashMap<>();

    public static FloatingMenu get(AlradexBaseActivity activity) {
        return menusByActivity.get(activity);
    }

    public static void init(AlradexBaseActivity activity, List<FloatingMenu.Menu> menus) {
        // A second init for the same activity reuses the attached menu and its listener instead of
        // attaching again.
        FloatingMenu floatingMenu = menusByActivity.get(activity);
        if (floatingMenu == null) {
            floatingMenu = new FloatingMenu(activity);
            floatingMenu.attachToActivity(activity);
            floatingMenu.setMenu(menus);
            floatingMenu.setListener(new FloatingMenuListenerAdapter() {
                @Override
                public void onMenuSelected(String menuId, FloatingMenu.Menu menu) {
                    Message message = menu.getMessage();
                    // Items without a message do nothing when selected.
                    if (message != null) {
                        MessageHelper.sendMessage(message);
                    }
                }
            });
            menusByActivity.put(activity, floatingMenu);
        } else {
            floatingMenu.reset();
            floatingMenu.setMenu(menus);
        }
        floatingMenu.invalidate();
    }

    public static void onDestroy(@NonNull AlradexBaseActivity activity) {
        menusByActivity.remove(activity);
    }

    /**
     * True only when the menu was expanded and has been toggled, so the back press is consumed.
     */
    public static boolean handleBackPressed(@NonNull AlradexBaseActivity activity) {
        FloatingMenu menu = menusByActivity.get(activity);
        boolean expanded = menu != null && menu.isExpanded();
        if (expanded) {
            menu.toggleMenu();
        }
        return expanded;
    }

}
