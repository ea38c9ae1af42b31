/*
 * Small screen helpers: converting dp to whole pixels and checking for portrait orientation.
 */
package com.mivonor.utils;

import android.content.Context;
import android.content.res.Configuration;

/**
 * 屏幕相关工具
 */
public final class DisplayUtils {
    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 2dp at density 2.625 gives
        // 5.25+0.5=5.75, so 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }
}
