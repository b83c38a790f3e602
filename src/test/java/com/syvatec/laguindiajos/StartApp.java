/*
 * Boots the player screen through Host and prints, in order, the toolbar title, each track row's
 * title, the visible playback controls and the current and total time, then tries to draw the
 * whole window into a PNG.
 */
package com.syvatec.laguindiajos;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts Audio279953 under Robolectric (README: mvn -B -q test -Dtest=StartApp), prints what the
 * screen shows and saves a screenshot to target/screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host host = Host.start();
        Audio279953 activity = host.activity;
        System.out.println("Title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        // The recycler's only child is the vertical LinearLayout that holds one row per track, so
        // its children are the track rows in list order.
        ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            System.out.println("Track " + (i + 1) + ": " + ((TextView) rows.getChildAt(i).findViewById(R.id.title)).getText());
        }
        StringBuilder controls = new StringBuilder("Controls:");
        // The controls are checked left to right, and one whose visibility is not VISIBLE is left
        // out of the line, so only the controls the screen shows are listed.
        for (int id : new int[]{R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat}) {
            View button = activity.findViewById(id);
            if (button.getVisibility() == View.VISIBLE) {
                controls.append(" [").append(button.getContentDescription()).append(']');
            }
        }
        System.out.println(controls);
        System.out.println("Time: " + ((TextView) activity.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) activity.findViewById(R.id.time_total)).getText());
        // The screenshot is optional: any runtime failure or a missing native graphics library is
        // printed, and the run still passes.
        try {
            View root = activity.getWindow().getDecorView();
            // A decor view with zero width or height makes createBitmap throw
            // IllegalArgumentException, which the catch below reports.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The relative path resolves against the working directory, so the target directory
            // must already exist there.
            File file = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            System.out.println("No screenshot: " + e);
        }
    }
}
