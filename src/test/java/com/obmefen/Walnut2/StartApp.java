/*
 * Drives the app from its launcher activity through each screen that the previous one starts,
 * printing each screen's visible texts and writing a 480x800 PNG of it. start() repeats launch,
 * show and follow until follow returns null. show walks the decor view tree through collect, then
 * measures, lays out and draws that tree onto a bitmap.
 */
package com.obmefen.Walnut2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as the Android launcher does, with Robolectric as the Android host: the launcher
 * activity, then each activity that a screen starts. Prints each screen reached (its class and visible
 * texts) and saves a PNG of it under target/screens/. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Turns the adapter on and adds the LE feature before launch, so the start path runs as it
        // does on a phone that has both.
        TestSupport.enableBluetooth(RuntimeEnvironment.getApplication());
        Activity screen = TestSupport.launch();
        while (screen != null) {
            show(screen);
            // Gives each screen 1500 ms of main-looper time, so the splash's delayed start can
            // fire. The loop ends once a screen starts no activity with a component.
            screen = TestSupport.follow(screen, 1500);
        }
    }

    private static void show(Activity screen) throws Exception {
        View root = screen.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("Screen " + screen.getClass().getSimpleName() + ":" + texts);
        // EXACTLY specs force a 480x800 layout matching the bitmap below, so the drawn tree fills
        // the PNG whatever window size Robolectric gives.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File file = new File("target/screens/" + screen.getClass().getSimpleName() + ".png");
        // Creates target/screens on first use; a screen class reached twice overwrites its earlier
        // PNG.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collect(View view, StringBuilder texts) {
        // A hidden or gone view is skipped together with all its children, so only texts a user
        // could see are printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped; each other text goes on its own indented line after the
        // screen's class name.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
