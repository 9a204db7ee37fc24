/*
 * Robolectric tests of the scene's ad handling that never reaches the ad network. Messages of type
 * 2310 with formats the scene does not show must be ignored without finishing the scene. A
 * rewarded ad registered with AdManager must follow the scene's pause, resume and destroy, and it
 * must be removed when the scene is destroyed.
 */
package com.alradex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.alradex.android.ad.AdManager;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The ad service itself cannot be had here; these are the parts of the ad jobs
 * that do not reach it.
 */
public class AdMobTest extends SceneTest {

    @Test
    public void anAdMessageOfAFormatTheTaskDoesNotShowLoadsNothingAndTheSceneGoesOn() {
        ProgressBarTest.PlainScene scene = scene(ProgressBarTest.PlainScene.class);
        // All three formats are sent with the same unit id and size, so only the format differs
        // between the messages.
        for (String format : new String[]{"1", "3", "banner"}) {
            send(scene, 2310, format, "ca-app-pub-3940256099942544/1033173712", "BANNER");
        }
        // messages are handled in the order sent: once this toast shows, the ad messages are done
        send(scene, 513, "done");
        waitFor("the messages", () -> "done".equals(ShadowToast.getTextOfLatestToast()));
        // If any ignored ad message had ended the scene, the scene would be finishing by this
        // point.
        assertFalse(scene.isFinishing());
    }

    @Test
    public void rewardedAdsArePausedResumedAndDestroyedWithTheScene() {
        ActivityController<ProgressBarTest.PlainScene> controller = scene(ProgressBarTest.PlainScene.class,
                new Intent(RuntimeEnvironment.getApplication(), ProgressBarTest.PlainScene.class)).setup();
        ProgressBarTest.PlainScene scene = controller.get();
        List<String> calls = new ArrayList<>();
        // A dynamic proxy that implements RewardedVideoAd records the name of every method called
        // on it and returns null. This is enough for the lifecycle calls under test.
        AdManager.find(scene).put(Proxy.newProxyInstance(RewardedVideoAd.class.getClassLoader(), new Class[]{RewardedVideoAd.class},
                (proxy, method, args) -> calls.add(method.getName()) ? null : null));

        // stop makes no ad call, so five lifecycle steps give four recorded calls. After destroy,
        // AdManager.find returns null for the scene.
        controller.pause().resume().pause().stop().destroy();
        assertEquals(List.of("pause", "resume", "pause", "destroy"), calls);
        assertNull(AdManager.find(scene));
    }
}
