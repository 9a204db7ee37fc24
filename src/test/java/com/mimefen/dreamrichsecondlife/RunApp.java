/*
 * Launches the app and waits until the first screen has rows, then lets the row images load and
 * fade in. It prints the action bar title and each row's label, and saves the whole window as a
 * PNG.
 */
package com.mimefen.dreamrichsecondlife;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alradex.android.block.ui.RecyclerBlock;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start: the stand-in server, then the launcher activity as a tap on the app's icon
 * starts it; prints what the first screen shows and writes target/screenshot.png. Not part of the
 * test run (pom.xml leaves it out); run it with -Dtest=RunApp.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp extends AppTest {
    @Test
    public void run() throws Exception {
        Activity activity = launch();
        RecyclerView list = find(activity.getWindow().getDecorView(), RecyclerBlock.class);
        // The adapter is attached and filled asynchronously, so a null adapter and an empty one
        // both mean the screen is not loaded yet.
        waitFor("the first screen to load", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        long end = System.currentTimeMillis() + 3000;  // the rows' images arrive after the rows
        // Three seconds of 100 ms looper steps with short real sleeps between them, so work done
        // on background threads can post back to the main looper.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));  // lets their fade-in run
            Thread.sleep(20);
        }
        System.out.println("Screen: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        // Only the RecyclerView's attached children are printed, that is, rows laid out on screen,
        // not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.ui_id1532343523868_m22487_list_item_dreamrichsecondlife_22487_1);
            System.out.println("  row " + (i + 1) + ": " + label.getText());
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; the NATIVE graphics mode makes drawing
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));  // the first draw starts the images' fade-in, the second shows it done
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so a target directory must exist there.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
