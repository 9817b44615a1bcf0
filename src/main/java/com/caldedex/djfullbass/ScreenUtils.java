package com.caldedex.djfullbass;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * Measures of the screen taken from its display metrics.
 */
final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * Returns true when the user has changed the display size, so that the current density differs
     * from the device's stable density.
     */
    static boolean isScaled(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && context.getResources().getDisplayMetrics().densityDpi != DisplayMetrics.DENSITY_DEVICE_STABLE;
    }

    /**
     * Returns the width that the screen has at the device's stable density, in pixels of the
     * current density: for example 1080 for a screen 1440 pixels wide shown at 360 dpi instead of
     * its stable 480 dpi.
     */
    static int getRealWidth(Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return metrics.widthPixels;
        }
        return (int) ((long) metrics.widthPixels * metrics.densityDpi / DisplayMetrics.DENSITY_DEVICE_STABLE);
    }
}
