/*
 * Builds test scenes with Robolectric. The Intent form returns a controller that has not been
 * started, with the app theme already set on its activity. The Class form passes a plain Intent to
 * it, runs setup and returns the started activity.
 */
package com.alradex.android.app;

import android.content.Intent;

import com.mimefen.dreamrichsecondlife.AppTest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * What the scene-base tests share. Their scenes are test subclasses, as generated scenes are; they
 * are not in the manifest, so each takes the theme the manifest gives the app's scenes.
 */
public abstract class SceneTest extends AppTest {
    protected static <T extends AlradexBaseActivity> T scene(Class<T> type) {
        return scene(type, new Intent(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    protected static <T extends AlradexBaseActivity> ActivityController<T> scene(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // The theme is set before setup() runs onCreate, so inflation uses it. A caller of this
        // form must therefore not have created the activity yet.
        controller.get().setTheme(com.mimefen.dreamrichsecondlife.R.style.AppTheme_NoActionBar);
        return controller;
    }
}
