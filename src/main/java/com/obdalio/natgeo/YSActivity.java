/*
 * Shows the YS photo feed in the navigation drawer layout. On creation it clears the new-YS photo
 * notification, then sets the layout and attaches a PagerCtrl for YS photos to the view pager.
 */
package com.obdalio.natgeo;

import android.os.Bundle;
import android.util.Log;

import com.obdalio.natgeo.component.ExtendedViewPager;
import com.obdalio.natgeo.component.PagerCtrl;
import com.obdalio.natgeo.constant.PhotoType;
import com.obdalio.natgeo.loader.YsDataParser;

public class YSActivity extends NavDrawerActivity<YsDataParser> {

    private static final String TAG = "YSActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "Starting main activity");

        // Clears the new-YS notification when this screen opens.
        NotificationHelper.cancelNotification(this, NotificationHelper.NEW_YS_PHOTO_NOTIFICATION_ID);

        setup();

    }

    private void setup() {
        Log.d(TAG, "Starting setup.");

        setContentView(R.layout.activity_nav_drawer);

        ctrl = new PagerCtrl(PhotoType.YS, getSupportFragmentManager(), this);
        ExtendedViewPager pager = getViewPager();
        pager.setAdapter(ctrl);
        // Keeps two pages on each side of the current one alive, so nearby photos do not reload
        // when swiped back.
        pager.setOffscreenPageLimit(2);

    }

}
