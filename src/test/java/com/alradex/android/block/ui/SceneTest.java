/*
 * Base for the scene tests: starts a BlockScene activity and clears its static declarations after
 * every test.
 */
package com.alradex.android.block.ui;

import android.content.Intent;

import com.mimefen.dreamrichsecondlife.AppTest;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;

/** Tests that run blocks and messages inside a running BlockScene. */
public abstract class SceneTest extends AppTest {

    /**
     * The declarations are static, so without this reset one test's declarations would carry into
     * the next.
     */
    @After
    public void forgetDeclarations() {
        BlockScene.reset();
    }

    protected static BlockScene scene() {
        return start(new Intent(RuntimeEnvironment.getApplication(), BlockScene.class));
    }
}
