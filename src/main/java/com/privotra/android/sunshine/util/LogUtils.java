package com.privotra.android.sunshine.util;

public final class LogUtils {
    /**
     * The tag of the class's log lines.
     */
    public static String makeLogTag(Class<?> cls) {
        // The tests look up log lines by this tag, for example Sunshine_MainActivity.
        return "Sunshine_" + cls.getSimpleName();
    }
}
