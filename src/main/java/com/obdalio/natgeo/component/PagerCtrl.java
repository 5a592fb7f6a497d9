/*
 * Pager adapter over the photos of one type, newest first: position 0 holds the photo whose count
 * equals getCount(), and the last position holds count 1. The count stays 0, which leaves the
 * pager empty, until setCount receives summary data for this type. The adapter tracks the primary
 * fragment and calls onBlur on the previous one when another page becomes primary. saveState drops
 * the base class's saved fragment states.
 */
package com.obdalio.natgeo.component;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.obdalio.natgeo.constant.PhotoType;
import com.obdalio.natgeo.loader.SummaryData;

public class PagerCtrl extends FragmentStatePagerAdapter {
    private static final String TAG = "PagerCtrl";

    private int count = 0;
    private final PhotoType photoType;
    private PhotoFragment currentItem;
    private PhotoFragment.SuccessfulLoadListener onSuccessListener;

    public PagerCtrl(
            PhotoType photoType,
            FragmentManager manager,
            @Nullable PhotoFragment.SuccessfulLoadListener onSuccessListener) {

        super(manager);

        this.photoType = photoType;
        this.onSuccessListener = onSuccessListener;
    }

    /**
     * With 10 pages, position 0 gives a Photo with count 10 and position 9 gives count 1.
     */
    public Photo getPhotoForPosition(int position) {
        // count should always be more than or equal to position + 1
        return new Photo(this.photoType, this.getCount() - position);
    }

    @Override
    public Fragment getItem(int position) {
        // Every new fragment gets the same success listener, which may be null.
        PhotoFragment fragment = PhotoFragment.newInstance(this.getPhotoForPosition(position));

        fragment.addOnSuccessLoadListener(this.onSuccessListener);

        return fragment;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);

        // setPrimaryItem is called repeatedly with the same object during layout. The identity
        // check makes onBlur run only when the primary page actually changes.
        if ((this.currentItem != null) && (object != this.currentItem)) {
            this.currentItem.onBlur();
        }

        // getItem only creates PhotoFragment instances, so this cast holds for every object the
        // base adapter passes in.
        this.currentItem = (PhotoFragment) object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Log.d(TAG, String.format("Destroying item. %s", ((PhotoFragment) object).getPhoto()));

        super.destroyItem(container, position, object);
    }

    @Override
    public Parcelable saveState() {
        Bundle bundle = (Bundle) super.saveState();
        if (bundle != null) {
            bundle.putParcelableArray("states", null); // Never maintain any states from the base class, just null it out
        }

        return bundle;
    }

    @Override
    public int getCount() {
        return this.count;
    }

    /**
     * A null summary, or one with no entry for this type, leaves the count and the pager
     * unchanged. Otherwise the new total is stored and the pager is told to refresh.
     */
    public void setCount(SummaryData summaryRecords) {
        if (summaryRecords == null) return;

        SummaryData.PhotoTypeSummaryData photoTypeSummaryData = summaryRecords.getForPdType(this.photoType);
        if (photoTypeSummaryData != null) {
            this.count = photoTypeSummaryData.getCount();
            this.notifyDataSetChanged();
        }
    }
}
