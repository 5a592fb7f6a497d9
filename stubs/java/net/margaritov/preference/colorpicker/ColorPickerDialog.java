// Stand-in for the android-colorpicker library (net.margaritov.preference.colorpicker), which is
// not served on Maven Central. A dialog with a row of colour swatches: the initial colour and a
// small fixed palette; picking one tells the listener and closes the dialog.
package net.margaritov.preference.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public class ColorPickerDialog extends Dialog {
    private static final int[] PALETTE = {
            Color.BLACK, Color.WHITE, Color.GRAY, Color.RED, Color.GREEN, Color.BLUE};

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private OnColorChangedListener listener;

    public ColorPickerDialog(Context context, int initialColor) {
        super(context);
        Set<Integer> colors = new LinkedHashSet<>();
        colors.add(initialColor);
        for (int color : PALETTE) {
            colors.add(color);
        }
        int size = Math.round(48 * context.getResources().getDisplayMetrics().density);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (int color : colors) {
            row.addView(swatch(context, color), new LinearLayout.LayoutParams(size, size));
        }
        setContentView(row);
    }

    private View swatch(Context context, int color) {
        View swatch = new View(context);
        swatch.setBackgroundColor(color);
        swatch.setContentDescription(String.format(Locale.ROOT, "#%08X", color));
        swatch.setOnClickListener(v -> {
            if (listener != null) {
                listener.onColorChanged(color);
            }
            dismiss();
        });
        return swatch;
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }
}
