// Stand-in for the TouchImageView library (com.ortiz.touchview), which is not served on Maven
// Central. An image view that keeps a zoom level within its bounds and reports the centred zoomed
// rect; it has no pinch or pan gestures.
package com.ortiz.touchview;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class TouchImageView extends AppCompatImageView {
    private float minZoom = 1f;
    private float maxZoom = 3f;
    private float currentZoom = 1f;

    public TouchImageView(Context context) {
        super(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMinZoom(float min) {
        minZoom = min;
        setZoom(currentZoom);
    }

    public void setMaxZoom(float max) {
        maxZoom = max;
        setZoom(currentZoom);
    }

    /** Sets the zoom, clamped to [minZoom, maxZoom]; a bound that is not a number is ignored. */
    public void setZoom(float scale) {
        if (scale > maxZoom) {
            scale = maxZoom;
        }
        if (scale < minZoom) {
            scale = minZoom;
        }
        currentZoom = scale;
    }

    public float getCurrentZoom() {
        return currentZoom;
    }

    public void resetZoom() {
        currentZoom = 1f;
    }

    /** The visible part of the image, in 0..1 image coordinates, centred on the image. */
    public RectF getZoomedRect() {
        float half = 0.5f / currentZoom;
        return new RectF(0.5f - half, 0.5f - half, 0.5f + half, 0.5f + half);
    }
}
