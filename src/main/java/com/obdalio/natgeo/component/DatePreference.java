/*
 * Date preference whose default is the latest POTD date from Utils, stored and shown as
 * yyyy-MM-dd, with no dialog title.
 */
package com.obdalio.natgeo.component;

import android.content.Context;
import android.util.AttributeSet;

import com.obdalio.natgeo.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.joda.time.DateTime;

public class DatePreference extends org.bostonandroid.datepreference.DatePreference {

    public DatePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setDialogTitle(null);
    }

    public DatePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setDialogTitle(null);
    }

    @Override
    public Calendar defaultCalendar() {
        DateTime defaultDate = Utils.getPotdLatestDate();

        // GregorianCalendar months are zero-based, so Joda's 1-to-12 month is reduced by one. The
        // time of day is left at midnight.
        return new GregorianCalendar(
                defaultDate.getYear(),
                defaultDate.getMonthOfYear() - 1,
                defaultDate.getDayOfMonth());
    }

    @Override
    public SimpleDateFormat formatter() {
        // A new formatter is made on each call. The default locale applies, but the pattern is
        // numeric.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    }
}
