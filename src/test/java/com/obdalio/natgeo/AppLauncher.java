/*
 * Runs the app once outside the test suite. It fills the store from the sample file and launches
 * the launcher activity. It waits until the first page has finished loading. Then it prints the
 * activity, the toolbar title, the page position and every visible text, and renders the window
 * into a PNG. Native graphics mode makes the drawing produce real pixels.
 */
package com.obdalio.natgeo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: starts the launcher activity through Robolectric against the
 * image-service stand-in holding stubs/sample-store.txt, prints what the screen shows and writes
 * target/screenshot.png. Not part of the test run (its name matches no test pattern).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher extends AppTestBase {

    @Test
    public void start() throws Exception {
        store.load(Paths.get("stubs/sample-store.txt"));
        Activity activity = LaunchTest.launch(context).get();
        ViewPager pager = activity.findViewById(R.id.pager);
        // Done when the adapter has pages and a loading panel exists and is gone; the null check
        // comes first because the page may not be inflated yet.
        waitFor("the first photo", () -> pager.getAdapter().getCount() > 0
                && pager.findViewById(R.id.loadingPanel) != null
                && pager.findViewById(R.id.loadingPanel).getVisibility() == View.GONE);
        // Gives images and layout another half second before the screen is read.
        idle(500);

        System.out.println("Activity: " + activity.getClass().getName());
        System.out.println("Title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        // Printed one-based, so item 0 of 5 prints as page 1 of 5.
        System.out.println("Pager: page " + (pager.getCurrentItem() + 1) + " of " + pager.getAdapter().getCount());
        System.out.println("Visible texts:");
        printTexts(activity.getWindow().getDecorView());

        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out, since a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    private static void printTexts(View view) {
        // Skips a view that is hidden itself or through an ancestor, or that has no on-screen
        // area, together with its whole subtree.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
