/*
 * Drives WallpaperEditor for seeded YS photos, with native graphics so wallpaper pixels can be
 * read and the LauncherHints shadow reporting a 960x470 desired wallpaper. The first test walks
 * the editor's controls and picks the lock screen. It then checks the manual config handed to
 * WallpaperUpdaterForegroundJob and the bitmap that job sets. The second test sets a photo that
 * loaded before the first layout. The third expects a photo with no record to close the editor
 * with the load-fail toast.
 */
package com.obdalio.natgeo.wallpaper;

import static android.app.WallpaperManager.FLAG_LOCK;
import static android.app.WallpaperManager.FLAG_SYSTEM;
import static com.obdalio.natgeo.wallpaper.WallpaperUpdaterTest.assertColour;
import static com.obdalio.natgeo.wallpaper.WallpaperUpdaterTest.prefs;
import static com.obdalio.natgeo.wallpaper.WallpaperUpdaterTest.wallpaper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;

import com.obdalio.natgeo.AppTestBase;
import com.obdalio.natgeo.R;
import com.obdalio.natgeo.component.Photo;
import com.obdalio.natgeo.constant.PhotoType;
import com.ortiz.touchview.TouchImageView;

import java.util.ArrayList;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WallpaperUpdaterTest.LauncherHints.class)
public class WallpaperEditorTest extends AppTestBase {

    /**
     * Builds, without starting, an editor activity for the YS photo with the given count, passed
     * as the photo extra.
     */
    private ActivityController<WallpaperEditor> editor(int count) {
        Intent intent = new Intent(context, WallpaperEditor.class).putExtra("photo", new Photo(PhotoType.YS, count));
        return Robolectric.buildActivity(WallpaperEditor.class, intent);
    }

    @Test
    public void editorSetsTheEditedPhotoAsAManualWallpaper() throws Exception {
        // ORing in 0xFF000000 makes the seeded colour an opaque ARGB value, though assertColour
        // compares only the RGB bytes.
        int colour = 0xFF000000 | photo(YS, 2, "Two", "Bo").colour;
        // Auto-update starts on so that the test can see a manual wallpaper switch it off.
        prefs(context).edit().putBoolean("wallpaper_auto_update", true).apply();
        WallpaperEditor editor = editor(2).setup().get();
        TouchImageView image = editor.findViewById(R.id.wallpaper_editor_img);
        waitFor("the photo", () -> image.getDrawable() != null);

        // Background: the colour picked in the dialog is shown and stored.
        editor.findViewById(R.id.wallpaper_editor_background).performClick();
        ArrayList<View> swatches = new ArrayList<>();
        // Colour swatches are found by their content description, an ARGB hex string.
        ShadowDialog.getLatestDialog().getWindow().getDecorView()
                .findViewsWithText(swatches, "#FFFF0000", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        swatches.get(0).performClick();
        View preview = editor.findViewById(R.id.wallpaper_editor_preview_container);
        assertEquals(Color.RED, ((ColorDrawable) preview.getBackground()).getColor());
        assertEquals(Color.RED, prefs(context).getInt("wallpaper_manual_bg", 0));

        editor.findViewById(R.id.wallpaper_editor_rotate).performClick();
        // A quarter turn swaps the sides of the 1200x800 photo, so the drawable is now 800 wide.
        assertEquals(800, image.getDrawable().getIntrinsicWidth());

        // Scroll: the preview takes the launcher's 960x470 shape within the 320x470 screen.
        ImageView scroll = editor.findViewById(R.id.wallpaper_editor_scroll);
        View border = editor.findViewById(R.id.wallpaper_edit_border);
        scroll.performClick();
        assertEquals(320, preview.getLayoutParams().width);
        // The preview keeps the 320 screen width and takes the launcher's ratio: 320 × 470 / 960
        // is about 156.7, which rounds to 157.
        assertEquals(157, preview.getLayoutParams().height);
        assertEquals(View.VISIBLE, border.getVisibility());
        assertEquals(R.drawable.ic_fullscreen_black_24dp, shadowOf(scroll.getDrawable()).getCreatedFromResId());
        scroll.performClick();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, preview.getLayoutParams().height);
        assertEquals(View.INVISIBLE, border.getVisibility());
        assertEquals(R.drawable.ic_view_carousel_black_24dp, shadowOf(scroll.getDrawable()).getCreatedFromResId());

        // Set wallpaper, lock screen (item 1).
        image.setZoom(1.01f);
        editor.findViewById(R.id.wallpaper_editor_set_wallpaper).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals(context.getString(R.string.wallpaper_update_started), ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());
        assertFalse(prefs(context).getBoolean("wallpaper_auto_update", true));

        WorkInfo work = waitForWork(WallpaperUpdaterForegroundJob.class).get(0);
        assertEquals(WorkInfo.State.SUCCEEDED, work.getState());
        // The job's input data is read back from WorkManager's database through a single-thread
        // executor, off the main thread, and turned into a WallpaperConfig.
        WallpaperConfig config = WallpaperConfig.fromBundle(Executors.newSingleThreadExecutor().submit(() -> WorkManagerImpl
                .getInstance(context).getWorkDatabase().workSpecDao().getWorkSpec(work.getId().toString()).input).get());
        assertEquals(WallpaperUpdateType.MANUAL, config.getType());
        // The 1.01 zoom set before the click gives a zoomed rect smaller than the whole image, and
        // the config carries both rect and zoom.
        assertEquals(image.getZoomedRect(), config.getRect());
        assertEquals(1.01f, config.getZoom(), 0);

        // Lock screen only; a quarter turn puts the portrait photo on the red background.
        Bitmap lock = wallpaper(context, FLAG_LOCK);
        assertNull(wallpaper(context, FLAG_SYSTEM));
        assertEquals(320, lock.getWidth());
        // Pixel (160, 2) sits at the top centre and shows the photo. Pixel (0, 235) is the left
        // edge at mid height, outside the turned photo, so it shows the red background.
        assertColour(colour, lock.getPixel(160, 2));
        assertColour(Color.RED, lock.getPixel(0, 235));
    }

    @Test
    public void aPhotoThatArrivesBeforeTheFirstLayoutIsSetWhole() {
        int colour = 0xFF000000 | photo(YS, 2, "Two", "Bo").colour;
        // Only create() runs first, so the photo can arrive before the activity is started and
        // laid out.
        ActivityController<WallpaperEditor> controller = editor(2).create();
        TouchImageView image = controller.get().findViewById(R.id.wallpaper_editor_img);
        waitFor("the photo", () -> image.getDrawable() != null);
        WallpaperEditor editor = controller.start().postCreate(null).resume().visible().get();

        // Set wallpaper at once, home and lock screens (item 2).
        editor.findViewById(R.id.wallpaper_editor_set_wallpaper).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        assertEquals(WorkInfo.State.SUCCEEDED, waitForWork(WallpaperUpdaterForegroundJob.class).get(0).getState());
        for (int screen : new int[]{FLAG_SYSTEM, FLAG_LOCK}) {
            // The centre pixel of both screens shows the photo colour.
            assertColour(colour, wallpaper(context, screen).getPixel(160, 235));
        }
    }

    @Test
    public void aPhotoThatFailsToLoadClosesTheEditor() {
        // No photo with count 7 is seeded, so its load fails.
        WallpaperEditor editor = editor(7).setup().get();
        waitFor("the editor to close", editor::isFinishing);
        assertEquals(context.getString(R.string.img_load_fail_msg_fail), ShadowToast.getTextOfLatestToast());
    }
}
