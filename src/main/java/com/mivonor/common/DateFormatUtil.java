/*
 * Formats a timestamp string given in seconds as a local date and time; for example, "60" becomes
 * 60000 ms before formatting.
 */
package com.mivonor.common;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateFormatUtil {

    public static String formatTimestamp(String timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日HH时mm分ss秒");

        Long.valueOf(timestamp);
        int number = Integer.parseInt(timestamp);
        return sdf.format(new Date(number * 1000L));
    }

}
