// Stand-in for the android-datepreference library (org.bostonandroid.datepreference), which is not
// served on Maven Central. A dialog preference with a DatePicker; the picked date is persisted as
// formatter() text, and defaultCalendar() is shown when nothing is stored.
package org.bostonandroid.datepreference;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DatePreference extends DialogPreference {
    private DatePicker datePicker;

    public DatePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DatePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The date shown when none is stored: today. */
    public Calendar defaultCalendar() {
        return Calendar.getInstance();
    }

    /** The format the date is stored in. */
    public SimpleDateFormat formatter() {
        return new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
    }

    @Override
    protected View onCreateDialogView() {
        Calendar date = storedDate();
        datePicker = new DatePicker(getContext());
        datePicker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH),
                date.get(Calendar.DAY_OF_MONTH));
        return datePicker;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (!positiveResult || datePicker == null) {
            return;
        }
        Calendar picked = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(),
                datePicker.getDayOfMonth());
        String value = formatter().format(picked.getTime());
        if (callChangeListener(value)) {
            persistString(value);
            notifyChanged();
        }
    }

    public DatePicker getDatePicker() {
        return datePicker;
    }

    private Calendar storedDate() {
        // The XML default is never read here, unlike the library; with nothing stored,
        // defaultCalendar() is shown.
        String text = getPersistedString(null);
        if (text != null) {
            try {
                Calendar date = Calendar.getInstance();
                date.setTime(formatter().parse(text));
                return date;
            } catch (ParseException e) {
                // An unreadable stored value falls back to the default date.
            }
        }
        return defaultCalendar();
    }
}
