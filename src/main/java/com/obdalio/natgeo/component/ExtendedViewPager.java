package com.obdalio.natgeo.component;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The photo pager. Layouts inflate it by class name, so it keeps both view constructors.
 */
public class ExtendedViewPager extends ViewPager {

    /**
     * Used when code builds the pager directly; inflation from a layout calls the attrs
     * constructor below.
     */
    public ExtendedViewPager(Context context) {
        super(context);
    }

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
