/*
 * Full-screen editor that shows the photo from the intent in a pinch-zoom view, lets the user
 * rotate it, pick a background colour and switch between fit-to-screen and a frame sized to the
 * wallpaper's desired dimensions, then schedules a MANUAL wallpaper update built from those
 * choices. onCreate hides the system bars, applies the saved colour, starts the async image load
 * and wires the four buttons. Image load, rotation and the scroll toggle each finish in
 * updateZoomBounds, which recomputes the zoom limits and resets zoom to 1. Setting a wallpaper
 * also switches off automatic updates, and the activity closes itself after setting, on load
 * failure or on any pause.
 */
package com.obdalio.natgeo.wallpaper;

import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.obdalio.natgeo.AnalyticsApplication;
import com.obdalio.natgeo.R;
import com.obdalio.natgeo.Utils;
import com.obdalio.natgeo.component.Photo;
import com.obdalio.natgeo.loader.DataLoaderExecutor;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ortiz.touchview.TouchImageView;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

public class WallpaperEditor extends AppCompatActivity implements ColorPickerDialog.OnColorChangedListener {
    private static final String TAG = "WallpaperEditor";

    public static final String ARG_PHOTO = "photo";

    /**
     * Created while the activity is constructed, so it is bound to the main looper and
     * mHideRunnable runs on the UI thread.
     */
    private final Handler mHideHandler = new Handler();
    private View mContentView;
    private SharedPreferences sharedPref;
    private Photo photo;
    private FrameLayout previewContainer;
    /**
     * True when the preview container has explicit pixel dimensions; updateZoomBounds reads it to
     * decide which size to compare against, and it is copied into the config.
     */
    private boolean scroll = false;
    /**
     * Count of quarter turns kept in 0..3; each rotate click steps it down with wrap-around, 0 to
     * 3 to 2 to 1 to 0.
     */
    private int rotation = 0;

    /**
     * Switches to sticky immersive full screen and a translucent navigation bar; it needs
     * mContentView, so it can only run after setContentView.
     */
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            // Delayed removal of the status bar

            // Note that some of these constants are new as of API 16 (Jelly Bean)
            // and API 19 (KitKat). It is safe to use them, as they are inlined
            // at compile-time and do nothing on earlier devices.
            mContentView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

            // Make the nav bar translucent.
            getWindow().setFlags(
              WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
              WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
            );
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Log analytics.
        Log.d(TAG, "Starting wallpaper editor.");
        // Records one screen view under this class's tag.
        Tracker t = ((AnalyticsApplication) getApplication()).getDefaultTracker(this);
        t.setScreenName(TAG);
        t.send(new HitBuilders.ScreenViewBuilder().build());

        // Set up context and layout.
        photo = getIntent().getParcelableExtra(ARG_PHOTO);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // A zero delay still queues the runnable to run after onCreate returns, by which point
        // mContentView has been assigned; calling it directly here would dereference a null view.
        mHideHandler.postDelayed(mHideRunnable, 0);
        setContentView(R.layout.wallpaper_editor);
        mContentView = findViewById(R.id.wallpaper_editor_content);
        previewContainer = findViewById(R.id.wallpaper_editor_preview_container);

        // Adjust menu params to be above the navbar, if needed.
        int navBarResourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        // Both framework resources are looked up by name; getIdentifier returns 0 when a name is
        // not found.
        int navMenuResourceId = getResources().getIdentifier("config_showNavigationBar", "bool", "android");
        boolean hasNavBarMenu = getResources().getBoolean(navMenuResourceId);
        // The margin is set only when the device reports a navigation bar and its height resource
        // exists, so the buttons sit above the bar.
        if (hasNavBarMenu && navBarResourceId > 0) {
            int navBarHeight = getResources().getDimensionPixelSize(navBarResourceId);
            View buttonContainer = mContentView.findViewById(R.id.wallpaper_editor_options);
            ViewGroup.MarginLayoutParams buttonContainerParams = (ViewGroup.MarginLayoutParams) buttonContainer.getLayoutParams();
            // The params object is edited in place before the first layout pass, so no
            // setLayoutParams call is needed here.
            buttonContainerParams.bottomMargin = navBarHeight;
        }

        // Set the background.
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        int bgColor = sharedPref.getInt("wallpaper_manual_bg", Color.BLACK);
        // Reuses the colour callback to paint the preview; it writes the same value back to
        // preferences, and it requires sharedPref and mContentView to be set first.
        onColorChanged(bgColor);

        // Trigger the download.
        new DataLoaderExecutor<>(this, this).executeAsync((data) -> {
            // The loader passes null when the download or decode fails.
            if (data != null) {
                Log.d(TAG, "Image load successful.");
                TouchImageView touchImageView = mContentView.findViewById(R.id.wallpaper_editor_img);
                touchImageView.setImageBitmap(data.getBmp());
                // Must follow setImageBitmap because updateZoomBounds reads the drawable's
                // intrinsic size.
                updateZoomBounds();
            } else {
                Log.w(TAG, "Failed to load image.");
                Toast.makeText(this, R.string.img_load_fail_msg_fail, Toast.LENGTH_SHORT).show();
                // Closes the editor, since there is nothing to edit without the image.
                onBackPressed();
            }
        }, photo);

        // Create the wallpaper mutator button listeners.
        View saveBtn = mContentView.findViewById(R.id.wallpaper_editor_set_wallpaper);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The screen choice is offered only on API 24 and above; older versions always
                // target both screens.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    AlertDialog dialog =
                        new AlertDialog.Builder(WallpaperEditor.this)
                            .setTitle(R.string.set_wallpaper)
                            .setItems(R.array.wallpaper_screen_opts,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The list position is passed as the ScreenType code, so
                                        // the order of wallpaper_screen_opts must match HOME 0,
                                        // LOCK 1, BOTH 2.
                                        triggerWallpaperUpdate(ScreenType.getByCode(which));
                                    }
                                })
                            .create();
                    showDialog(dialog);
                } else {
                  triggerWallpaperUpdate(ScreenType.BOTH);
                }
            }
        });
        FloatingActionButton rotateBtn = mContentView.findViewById(R.id.wallpaper_editor_rotate);
        rotateBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rotateImage();
            }
        });
        FloatingActionButton colorBtn = mContentView.findViewById(R.id.wallpaper_editor_background);
        colorBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG, "Opening background color picker.");
                // The cast holds because setBackgroundColor in onColorChanged has already given
                // the container a ColorDrawable during onCreate.
                ColorDrawable cd = (ColorDrawable) previewContainer.getBackground();
                int color = cd.getColor();
                ColorPickerDialog dialog = new ColorPickerDialog(WallpaperEditor.this, color);

                dialog.setOnColorChangedListener(WallpaperEditor.this);
                showDialog(dialog);
            }
        });
        FloatingActionButton scrollBtn = mContentView.findViewById(R.id.wallpaper_editor_scroll);
        scrollBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG, "Toggling between scroll and fit-to-screen.");
                ViewGroup.LayoutParams params = previewContainer.getLayoutParams();
                // Each click flips the mode; the branches below resize the preview to match the
                // new value.
                scroll = !scroll;

                if (scroll) {
                    WallpaperManager mw = WallpaperManager.getInstance(WallpaperEditor.this);
                    Point desired = Utils.getWallpaperDesiredDimensions(mw);
                    Point screen = new Point(mContentView.getWidth(), mContentView.getHeight());
                    // The desired wallpaper size is scaled against the current screen size to get
                    // the framed preview size in pixels.
                    Point reframe = Utils.getScaledDimension(desired, screen);
                    params.width = reframe.x;
                    params.height = reframe.y;
                    findViewById(R.id.wallpaper_edit_border).setVisibility(View.VISIBLE);
                    scrollBtn.setImageDrawable(ContextCompat.getDrawable(WallpaperEditor.this, R.drawable.ic_fullscreen_black_24dp));
                } else {
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    findViewById(R.id.wallpaper_edit_border).setVisibility(View.INVISIBLE);
                    scrollBtn.setImageDrawable(ContextCompat.getDrawable(WallpaperEditor.this, R.drawable.ic_view_carousel_black_24dp));
                }

                // Reassigning the params is what requests a new layout for the container.
                previewContainer.setLayoutParams(params);
                // In fit mode the params hold MATCH_PARENT (-1) instead of pixel sizes, which is
                // why updateZoomBounds falls back to the content view's size when scroll is false.
                updateZoomBounds();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any pause, such as switching apps, finishes the editor instead of keeping its state.
        onBackPressed();
    }

    @Override
    public void onColorChanged(int color) {
      Log.d(TAG, "Changing background color.");
      sharedPref.edit()
          .putInt("wallpaper_manual_bg", color)
          .apply();
      View v = mContentView.findViewById(R.id.wallpaper_editor_preview_container);
      v.setBackgroundColor(color);
    }

    private void rotateImage() {
      Log.d(TAG, "Rotating image.");
      TouchImageView touchImageView = mContentView.findViewById(R.id.wallpaper_editor_img);
      // Assumes the view holds the bitmap set by setImageBitmap, so this only works after the
      // image has loaded.
      Bitmap bmp = ((BitmapDrawable)touchImageView.getDrawable()).getBitmap();

      touchImageView.setImageBitmap(Utils.rotate(bmp, -90));
      // Keeps rotation in step with the -90 degree turn applied to the bitmap just above.
      rotation = (rotation == 0) ? 3 : rotation - 1;
      // The bitmap's width and height have swapped, so the old zoom and bounds no longer apply.
      touchImageView.setZoom(1);
      updateZoomBounds();
    }

    private void updateZoomBounds() {
        Log.d(TAG, "Updating zoom bounds.");
        TouchImageView touchImageView = mContentView.findViewById(R.id.wallpaper_editor_img);
        ViewGroup.LayoutParams params = previewContainer.getLayoutParams();
        Drawable d = touchImageView.getDrawable();
        // Example: a 4000x2000 image (ratio 2.0) in a 1080x1920 container (ratio 0.5625) gives 2.0
        // / 0.5625 ≈ 3.56 as the max zoom; fit-centre shows 1080x540, and zooming 3.56 times
        // brings the height to 1920.
        float imgRatio = (float) d.getIntrinsicWidth() / (float) d.getIntrinsicHeight();
        float containerRatio = scroll ?
            (float) params.width / (float) params.height
            : (float) mContentView.getWidth() / (float) mContentView.getHeight();

        // Maximum zoom is the ratio of the image size to the container size. This ensures
        // that the entire image (fit center) can be zoomed to fill the container.
        if (imgRatio > containerRatio) {
            touchImageView.setMaxZoom(imgRatio / containerRatio);
        } else {
            touchImageView.setMaxZoom(containerRatio / imgRatio);
        }

        // The minimum zoom is 1 (no zoom).
        touchImageView.setMinZoom(1);
        // Resetting zoom here means any earlier pan or zoom is lost after a load, rotation or mode
        // switch.
        touchImageView.setZoom(1);
    }

    private void triggerWallpaperUpdate(ScreenType screenType) {
        Log.d(TAG, "Starting wallpaper update.");

        TouchImageView touchImageView = mContentView.findViewById(R.id.wallpaper_editor_img);
        // Captures the current crop rectangle and zoom from the image view, along with the saved
        // colour and rotation, at the moment the user confirms.
        WallpaperConfig config = new WallpaperConfig(
                WallpaperUpdateType.MANUAL,
                photo,
                screenType,
                scroll,
                sharedPref.getInt("wallpaper_manual_bg", Color.BLACK),
                0, // Do not track device rotation.
                rotation,
                touchImageView.getZoomedRect(),
                touchImageView.getCurrentZoom(),
                false
        );

        // Scheduling hands the config to a worker, so the editor can close straight away.
        WallpaperUpdaterHelper.schedule(this, config);

        // Turn off the auto wallpaper updates.
        PreferenceManager.getDefaultSharedPreferences(this)
            .edit()
            .putBoolean("wallpaper_auto_update", false)
            .apply();

        // Send a toast message to indicate the update has started.
        Toast.makeText(this, R.string.wallpaper_update_started,
            Toast.LENGTH_SHORT).show();
        // Closes the editor once the update has been scheduled.
        onBackPressed();
    }

    /**
     * Makes the activity window not focusable while the dialog opens, then restores fullscreen and
     * focusability, so the editor stays full screen around the dialog.
     */
    private void showDialog(Dialog dialog) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.show();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }
}
