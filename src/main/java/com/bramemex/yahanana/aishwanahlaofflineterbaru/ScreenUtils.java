/*
 * Reads screen size and orientation from the context's resources. Both methods are static and keep
 * no state.
 */
package com.bramemex.yahanana.aishwanahlaofflineterbaru;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * What ColumnGridLayoutManager needs to know of the screen.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * The width of the screen in pixels when it is held upright: the shorter side of the display.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: a 1080 by 1920 display gives 1080 in either orientation.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * True in landscape, where a list can be wider than the upright screen width.
     */
    public static boolean useScreenWidth(Context context) {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }
}
