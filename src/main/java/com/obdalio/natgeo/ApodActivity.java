/*
 * Shows the APOD photo pager. On creation it clears any pending APOD new-photo notification, then
 * installs a PagerCtrl as the adapter of the drawer layout's view pager.
 */
package com.obdalio.natgeo;

import android.os.Bundle;
import android.util.Log;

import com.obdalio.natgeo.component.ExtendedViewPager;
import com.obdalio.natgeo.component.PagerCtrl;
import com.obdalio.natgeo.constant.PhotoType;
import com.obdalio.natgeo.loader.ApodDataParser;

public class ApodActivity extends NavDrawerActivity<ApodDataParser> {
    private static final String TAG = "ApodActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "Starting main activity");

        // Uses the same id NotificationHelper posts APOD notifications with, so opening this
        // screen removes that notification.
        NotificationHelper.cancelNotification(this, NotificationHelper.NEW_APOD_PHOTO_NOTIFICATION_ID);
        setup();
    }

    private void setup() {
        Log.d(TAG, "Starting setup.");

        setContentView(R.layout.activity_nav_drawer);
        // The layout is set first so the pager view exists when it is fetched below.
        ctrl = new PagerCtrl(PhotoType.APOD, getSupportFragmentManager(), this);

        ExtendedViewPager viewPager = getViewPager();
        viewPager.setAdapter(ctrl);
        viewPager.setOffscreenPageLimit(2); //Trig load of prev/next photos around every swipe
    }
}
