/*
 * Sets up the POTD pager like the other photo screens but hides it and shows a deprecation message
 * instead. It also hides the cast, date, download, wallpaper and share menu items, so no action
 * targets the hidden pager.
 */
package com.obdalio.natgeo;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;

import com.obdalio.natgeo.component.ExtendedViewPager;
import com.obdalio.natgeo.component.PagerCtrl;
import com.obdalio.natgeo.constant.PhotoType;
import com.obdalio.natgeo.loader.PotdDataParser;

public class PotdActivity extends NavDrawerActivity<PotdDataParser> {
    private static final String TAG = "PotdActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "Starting main activity");

        // Clears any POTD new-photo notification, matching the id NotificationHelper posts it
        // with.
        NotificationHelper.cancelNotification(this, NotificationHelper.NEW_POTD_PHOTO_NOTIFICATION_ID);
        setup();
    }

    private void setup() {
        Log.d(TAG, "Starting setup.");

        setContentView(R.layout.activity_nav_drawer);
        ctrl = new PagerCtrl(PhotoType.POTD, getSupportFragmentManager(), this);

        ExtendedViewPager viewPager = getViewPager();
        viewPager.setAdapter(ctrl);
        viewPager.setOffscreenPageLimit(2); //Trig load of prev/next photos around every swipe
        // The adapter stays attached, but GONE removes the pager from layout so
        // R.id.potd_deprecated_msg takes its place.
        viewPager.setVisibility(View.GONE);

        findViewById(R.id.potd_deprecated_msg).setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Called first so the items looked up below are already in the menu; its return value is
        // passed through unchanged.
        final boolean retValue = super.onCreateOptionsMenu(menu);

        menu.findItem(R.id.menu_cast).setVisible(false);
        menu.findItem(R.id.menu_goto_date).setVisible(false);
        menu.findItem(R.id.menu_download).setVisible(false);
        menu.findItem(R.id.menu_set_as_wallpaper).setVisible(false);
        menu.findItem(R.id.menu_share).setVisible(false);

        return retValue;
    }
}
