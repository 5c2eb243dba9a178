package com.privotra.android.sunshine.util;

import android.content.Context;

import com.privotra.android.sunshine.R;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public final class DateUtils {
    /**
     * 86,400,000 fits in an int, so the int product does not overflow before it widens to long.
     */
    private static final long DAY_IN_MILLIS = 24 * 60 * 60 * 1000;
    // The city's offset from UTC, from its last current weather
    private static long cityOffsetMillis;

    public static long getCityOffsetMillis() {
        return cityOffsetMillis;
    }

    static void setCityOffsetMillis(long offsetMillis) {
        cityOffsetMillis = offsetMillis;
    }

    /**
     * This device's offset from UTC now.
     */
    public static long getDeviceUTCoffset() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis());
    }

    /**
     * Today, tomorrow, then the weekday (with the date when showFullDate), in the city's days.
     */
    public static String getFriendlyDateString(Context context, long dateInMillis, boolean showFullDate) {
        // floorDiv keeps negative sums on the right day. For example, at offset 3,600,000 (UTC+1),
        // 23:30 UTC already counts as the next city day.
        long day = Math.floorDiv(dateInMillis + cityOffsetMillis, DAY_IN_MILLIS);
        long today = Math.floorDiv(System.currentTimeMillis() + cityOffsetMillis, DAY_IN_MILLIS);
        if (day == today) return context.getString(R.string.today);
        if (day == today + 1) return context.getString(R.string.tomorrow);
        SimpleDateFormat format = new SimpleDateFormat(showFullDate ? "EEEE, MMM d" : "EEEE", Locale.getDefault());
        // Formatting in UTC after adding the offset gives the city's clock, whatever the device's
        // zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(dateInMillis + cityOffsetMillis);
    }
}
