/*
 * Covers the photo screens end to end with seeded store data. It checks page order and fields on
 * Your Shot, the deprecation view on the Potd screen, and opening a given photo or the wallpaper
 * photo from intent extras. It also checks drawer switching between screens and reloading on a
 * language change. Static helpers find a photo's page through the fragment manager, wait for a
 * panel on it, read shown texts and list the image service's requests; several are shared with
 * other tests.
 */
package com.obdalio.natgeo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.preference.PreferenceManager;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.ActionBar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.obdalio.natgeo.component.PhotoFragment;

import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class PhotoScreensTest extends AppTestBase {

    /** The view of the page showing photo number count, or null. */
    public static View page(Activity activity, int count) {
        // Only fragments with a view count, so a page not yet created or already destroyed yields
        // null.
        for (androidx.fragment.app.Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (f instanceof PhotoFragment && f.getView() != null && ((PhotoFragment) f).getPhoto().getCount() == count) {
                return f.getView();
            }
        }
        return null;
    }

    /** Waits until the page of photo number count shows the panel; returns the page. */
    public static View loaded(Activity activity, int count, int panel) {
        // The page is looked up again each poll, because its fragment can be created or replaced
        // while waiting.
        waitFor("photo " + count, () -> page(activity, count) != null
                && page(activity, count).findViewById(panel).getVisibility() == View.VISIBLE);
        return page(activity, count);
    }

    public static View loaded(Activity activity, int count) {
        return loaded(activity, count, R.id.loadSuccessPanel);
    }

    public static ViewPager pager(Activity activity) {
        return activity.findViewById(R.id.pager);
    }

    public static List<String> served() {
        try {
            return imageService().requests();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The text of the view if it is shown, else null. */
    public static String text(View root, int id) {
        TextView view = root.findViewById(id);
        // Uses isShown, so a view hidden through any ancestor also reads as null.
        return view.isShown() ? view.getText().toString() : null;
    }

    static String json(String type, int count) {
        // Same JSON shape as the intent extras and wallpaper preferences: type, count and version
        // 1.
        return "{\"type\":\"" + type + "\",\"count\":" + count + ",\"version\":1}";
    }

    private void photos(String type, int n) {
        for (int i = 1; i <= n; i++) {
            // Photo i is dated as photo() computes, so photo n is the newest.
            photo(type, i, "Title " + i, "Ann " + i).desc = "Desc " + i;
        }
    }

    private Activity start(Class<? extends Activity> klass, Intent intent) {
        return Robolectric.buildActivity(klass, intent).setup().get();
    }

    @Test
    public void yourShotShowsNewestFirstAndLoadsNeighboursOnSwipe() {
        photos(YS, 4);
        // A second record for count 3; the test expects this later one to be what page 3 shows.
        photo(YS, 3, null, null); // no title, photographer or description
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // Posted beforehand so the test can check that opening the screen cancels it.
        nm.notify(NotificationHelper.NEW_YS_PHOTO_NOTIFICATION_ID, new Notification());
        Activity activity = start(YSActivity.class, null);

        assertNull(shadowOf(nm).getNotification(NotificationHelper.NEW_YS_PHOTO_NOTIFICATION_ID));
        View newest = loaded(activity, 4);
        // The newest photo, number 4, sits at index 0.
        assertEquals(0, pager(activity).getCurrentItem());
        assertEquals("Title 4", text(newest, R.id.title));
        // Photo 4 is dated 6 days before 2026-12-11, giving 5 December 2026.
        assertEquals("5 December 2026", text(newest, R.id.date));
        assertEquals("Ann 4", text(newest, R.id.photographer));
        assertEquals("Desc 4", text(newest, R.id.desc));
        View unnamed = loaded(activity, 3);
        assertNull(text(unnamed, R.id.title));
        assertNull(text(unnamed, R.id.photographer));

        // Photo 1 is at index 3, beyond the pages created around index 0.
        assertNull(page(activity, 1));
        pager(activity).setCurrentItem(1);
        assertEquals("Title 1", text(loaded(activity, 1), R.id.title));
    }

    @Test
    public void potdShowsDeprecationMessageAndHidesPhotoActions() {
        Activity activity = start(PotdActivity.class, null);

        // The pager is hidden in favour of the message, and each photo action is hidden from the
        // menu.
        assertEquals(View.GONE, pager(activity).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.potd_deprecated_msg).getVisibility());
        Menu menu = LaunchTest.optionsMenu(activity);
        for (int id : new int[] {R.id.menu_cast, R.id.menu_goto_date, R.id.menu_download, R.id.menu_set_as_wallpaper, R.id.menu_share}) {
            assertFalse(menu.findItem(id).isVisible());
        }
        // Row 2 of the drawer is checked for this screen.
        assertEquals(2, ((ListView) activity.findViewById(R.id.left_drawer)).getCheckedItemPosition());
    }

    @Test
    public void initialPhotoOpensThatPhotoInItsOwnScreen() {
        photos(YS, 4);
        Intent intent = new Intent(context, YSActivity.class).putExtra(NavDrawerActivity.INITIAL_PHOTO, json(YS, 2));
        ActivityController<YSActivity> controller = Robolectric.buildActivity(YSActivity.class, intent).setup();
        // Index is the newest count minus the photo's count, so photo 2 of 4 lands at index 2.
        waitFor("photo 2 shown", () -> pager(controller.get()).getCurrentItem() == 2);

        pager(controller.get()).setCurrentItem(3);
        controller.pause().stop();
        // Recreated from the same intent, the screen shows the photo last browsed to, photo 1 at
        // index 3, not the one the extra names.
        Activity again = start(YSActivity.class, controller.get().getIntent());
        waitFor("photo 1 shown again", () -> pager(again).getCurrentItem() == 3);

        intent.putExtra(NavDrawerActivity.INITIAL_PHOTO, json(APOD, 2));
        // An extra naming an APOD photo makes the Your Shot screen finish during create and
        // forward the extra, unchanged, to the APOD screen.
        Activity diverted = Robolectric.buildActivity(YSActivity.class, intent).create().get();
        assertTrue(diverted.isFinishing());
        Intent apod = shadowOf(diverted).getNextStartedActivity();
        assertEquals(ApodActivity.class.getName(), apod.getComponent().getClassName());
        assertEquals(json(APOD, 2), apod.getStringExtra(NavDrawerActivity.INITIAL_PHOTO));
        assertNull(shadowOf(diverted).getNextStartedActivity()); // started once
    }

    @Test
    public void wallpaperPhotoOpensOverrideFirstElseToasts() {
        photos(YS, 4);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Both the current wallpaper photo and an override are stored; the override, photo 3, wins
        // and lands at index 4 - 3 = 1.
        prefs.edit().putString("wallpaper_current_photo", json(YS, 2)).putString("wallpaper_override", json(YS, 3)).commit();
        Intent intent = new Intent(context, YSActivity.class).putExtra(NavDrawerActivity.SHOW_WALLPAPER_PHOTO, true);
        ActivityController<YSActivity> controller = Robolectric.buildActivity(YSActivity.class, new Intent(intent)).setup();
        Activity override = controller.get();
        waitFor("override photo 3", () -> pager(override).getCurrentItem() == 1);
        // Browsing on, leaving and coming back keeps the photo browsed to.
        pager(override).setCurrentItem(3);
        controller.pause().stop().restart().start().resume();
        // Counts the log line written each time the screen checks the pager position; the second
        // one comes from the resume.
        waitFor("the second reposition", () -> ShadowLog.getLogsForTag("NavDrawerActivity").stream()
                .filter(log -> log.msg.startsWith("Checking if the photo pager")).count() == 2);
        idle(50);
        // After the resume the pager still shows the browsed-to index 3, not the override.
        assertEquals(3, pager(override).getCurrentItem());

        prefs.edit().clear().commit();
        start(YSActivity.class, new Intent(intent));
        // With no wallpaper preferences stored, the screen can only toast.
        waitFor("no-wallpaper toast", () -> ShadowToast.showedToast(context.getString(R.string.wallpaper_info_show_fail)));
    }

    @Test
    public void closingTheMenuReappliesFullscreenOnceHoweverOftenTheScreenResumed() {
        ActivityController<YSActivity> controller = Robolectric.buildActivity(YSActivity.class).setup();
        // The screen resumes three times in all, yet closing the menu must reapply fullscreen only
        // once, counted by its log line.
        controller.pause().resume().pause().resume();
        ActionBar bar = controller.get().getSupportActionBar();
        bar.dispatchMenuVisibilityChanged(true);
        // Logs are reset after opening, so only lines caused by closing are counted.
        ShadowLog.reset();
        bar.dispatchMenuVisibilityChanged(false);
        assertEquals(1, ShadowLog.getLogsForTag("NavDrawerActivity").stream()
                .filter(log -> log.msg.equals("Switching to portrait.")).count());
    }

    @Test
    public void drawerOpensApodButNotTheCurrentScreen() {
        photos(APOD, 2);
        Activity activity = start(YSActivity.class, null);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        ListView rows = activity.findViewById(R.id.left_drawer);
        drawer.openDrawer(GravityCompat.START, false);
        // Row 0 is the current screen: no activity starts and the drawer stays open.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        rows.performItemClick(rows.getChildAt(1), 1, 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ApodActivity.class.getName(), started.getComponent().getClassName());
        // Only reorder-to-front is set, so an existing APOD screen is brought forward instead of a
        // new one being stacked.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, started.getFlags());
        waitFor("drawer closed", () -> {
            drawer.computeScroll(); // as each drawn frame does
            return !drawer.isDrawerOpen(GravityCompat.START);
        });
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        nm.notify(NotificationHelper.NEW_APOD_PHOTO_NOTIFICATION_ID, new Notification());
        // Starting APOD from that intent must clear its new-photo notification.
        Activity apod = start(ApodActivity.class, started);
        assertNull(shadowOf(nm).getNotification(NotificationHelper.NEW_APOD_PHOTO_NOTIFICATION_ID));
        // Photo 2 is the newest of the two APOD photos.
        assertEquals("Title 2", text(loaded(apod, 2), R.id.title));
        // Row 1 is checked on the APOD screen.
        assertEquals(1, ((ListView) apod.findViewById(R.id.left_drawer)).getCheckedItemPosition());
    }

    @Test
    public void languageChangeReloadsPagesInPlace() {
        photos(YS, 3);
        Locale before = Locale.getDefault();
        try {
            ActivityController<YSActivity> controller = Robolectric.buildActivity(YSActivity.class).setup();
            loaded(controller.get(), 3);
            pager(controller.get()).setCurrentItem(1);
            loaded(controller.get(), 2);

            // The language changes between pause and resume. The resumed screen must refetch page
            // data with lang=fr and keep the current index 1.
            controller.pause();
            Locale.setDefault(Locale.FRENCH);
            controller.resume();
            waitFor("French data", () -> served().contains("/api/v1/data/by-count/" + YS + "/2?lang=fr"));
            assertEquals(1, pager(controller.get()).getCurrentItem());
        } finally {
            // The default locale is restored so later tests in this JVM keep theirs.
            Locale.setDefault(before);
        }
    }
}
