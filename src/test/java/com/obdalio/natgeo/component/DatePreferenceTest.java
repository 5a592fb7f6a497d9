/*
 * Hosts a DatePreference in the preference screen of a bare activity and checks it end to end.
 * With Joda-Time's clock fixed at 03:00 UTC, clicking its row opens an untitled dialog whose
 * picker starts on the previous day. Confirming a newly picked date stores it as a zero-padded
 * year-month-day string under the preference key.
 */
package com.obdalio.natgeo.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.widget.DatePicker;
import android.widget.ListView;

import com.obdalio.natgeo.AppTestBase;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class DatePreferenceTest extends AppTestBase {

    /**
     * A concrete public static subclass is needed because the framework's PreferenceFragment is
     * abstract and the fragment manager must be able to instantiate it.
     */
    public static class Prefs extends PreferenceFragment { }

    @Test
    public void opensOnTheLatestPotdDateWithoutTitleAndStoresThePickedDate() {
        // 03:00 UTC: the latest photo of the day is still the previous day's.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2026, 12, 11, 3, 0, DateTimeZone.UTC).getMillis());
        // The finally block puts Joda-Time back on the system clock, so the fixed time cannot leak
        // into later tests.
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            Prefs prefs = new Prefs();
            // commitNow creates the fragment at once, so its preference manager and list exist for
            // the lines below.
            activity.getFragmentManager().beginTransaction().add(android.R.id.content, prefs).commitNow();
            PreferenceScreen screen = prefs.getPreferenceManager().createPreferenceScreen(activity);
            DatePreference date = new DatePreference(activity, Robolectric.buildAttributeSet()
                    .addAttribute(android.R.attr.key, "day").addAttribute(android.R.attr.title, "Day").build());
            screen.addPreference(date);
            prefs.setPreferenceScreen(screen);
            shadowOf(activity.getMainLooper()).idle();

            ListView list = prefs.getView().findViewById(android.R.id.list);
            list.performItemClick(list.getChildAt(0), 0, 0);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(TextUtils.isEmpty(shadowOf(dialog).getTitle()));
            DatePicker picker = date.getDatePicker();
            // The string is joined without zero padding, so this check relies on month and day
            // both having two digits.
            assertEquals("2026-12-10", picker.getYear() + "-" + (picker.getMonth() + 1) + "-" + picker.getDayOfMonth());

            // updateDate takes a zero-based month, so 1 here is February, which the stored value
            // below shows as 02.
            picker.updateDate(2024, 1, 29);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(activity.getMainLooper()).idle();
            assertEquals("2024-02-29", PreferenceManager.getDefaultSharedPreferences(activity).getString("day", null));
        } finally {
            DateTimeUtils.setCurrentMillisSystem();
        }
    }
}
