// Stand-in for the android-colorpicker library's ColorPickerPreference, which is not served on
// Maven Central. An int colour preference; clicking it opens a ColorPickerDialog on the current
// colour.
package net.margaritov.preference.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * Stores the colour as a persisted int, black by default; a pick from the swatch dialog is kept
 * only if the change listener accepts it.
 */
public class ColorPickerPreference extends Preference {
    private int color = Color.BLACK;

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorPickerPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, Color.BLACK);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        int defaultColor = defaultValue instanceof Integer ? (Integer) defaultValue : Color.BLACK;
        if (restoreValue) {
            color = getPersistedInt(defaultColor);
        } else {
            color = defaultColor;
            persistInt(color);
        }
    }

    @Override
    protected void onClick() {
        ColorPickerDialog dialog = new ColorPickerDialog(getContext(), getPersistedInt(color));
        dialog.setOnColorChangedListener(picked -> {
            if (callChangeListener(picked)) {
                color = picked;
                persistInt(picked);
                notifyChanged();
            }
        });
        dialog.show();
    }
}
