/*
 * Shows a date picker that opens on startDate and disables every later day. When the user picks a
 * date, it loads the photo counts for that date for the hosting activity's photo type. It then
 * moves the pager to the matching slide, or shows a toast if nothing was found. startDate and
 * photoPager must both be set, normally through newInstance, before the dialog is created and
 * before a date is chosen.
 */
package com.obdalio.natgeo.component;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.obdalio.natgeo.R;
import com.obdalio.natgeo.constant.PhotoType;
import com.obdalio.natgeo.loader.DateCountsDataLoaderExecutor;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    private static final String TAG = "DatePickerFragment";

    private DateTime startDate;
    private ViewPager photoPager;

    public static DatePickerFragment newInstance(ExtendedViewPager photoPager, DateTime startDate){
        DatePickerFragment fragment = new DatePickerFragment();

        fragment.setStartDate(startDate);
        fragment.setPhotoPager(photoPager);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.d(TAG, "Creating datepicker dialog");

        // Create a new instance of DatePickerDialog and return it
        DatePickerDialog datePicker = new DatePickerDialog(
                getActivity(),
                this,
                startDate.getYear(),
                startDate.getMonthOfYear() - 1,
                startDate.getDayOfMonth());

        // Builds midnight at the start of startDate in the default zone and adds one day. After
        // the millisecond is subtracted below, this gives 23:59:59.999 on startDate, so that day
        // can still be picked but the next one cannot.
        DateTime lessOneDayDate = new DateTime(
                startDate.getYear(),
                startDate.getMonthOfYear(),
                startDate.getDayOfMonth(),
                0,
                0,
                0,
                0)
                .plusDays(1);
        long lessOneDay = lessOneDayDate.getMillis() - 1;

        datePicker.getDatePicker().setMaxDate(lessOneDay);

        return datePicker;
    }

    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Adds one to the zero-based month and fixes the result at UTC midnight, whatever the
        // device's time zone is.
        DateTime newDate = new DateTime(
                year,
                month + 1,
                day,
                0,
                0,
                0,
                0,
                DateTimeZone.UTC);

        Activity activity = getActivity();

        // The photo type comes from the hosting activity's class, so this fragment needs an
        // activity that PhotoType.fromClass can map.
        DateCountsDataLoaderExecutor executor = new DateCountsDataLoaderExecutor(
                activity,
                PhotoType.fromClass(getActivity().getClass()),
                newDate);

        executor.executeAsync(counts -> {
            // Both a null result and an empty list mean no photo exists for the chosen date.
            if (counts == null || counts.size() == 0){
                Toast.makeText(activity, R.string.photo_for_date_fail, Toast.LENGTH_SHORT).show();
                return;
            }

            // counts.get(0) counts slides from the end, and PagerCtrl maps position p to count
            // getCount() minus p. So the position is the total minus the count. With 100 pages and
            // a count of 5, the pager moves to position 95, which PagerCtrl turns back into count
            // 5.
            photoPager.setCurrentItem(photoPager.getAdapter().getCount() - counts.get(0));
            photoPager.getAdapter().notifyDataSetChanged();

        });
    }

    public void setStartDate(DateTime startDate) {
        this.startDate = startDate;
    }

    public void setPhotoPager(ViewPager viewPager) {
        this.photoPager = viewPager;
    }
}
