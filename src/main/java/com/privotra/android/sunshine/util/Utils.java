package com.privotra.android.sunshine.util;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.privotra.android.sunshine.R;

public final class Utils {
    // The wind speed, in m/s, from which the mill spins fastest, and its fastest turn
    private static final float MAX_WIND_SPEED = 20f;
    private static final long FASTEST_TURN_MILLIS = 500;
    /**
     * Set by getWeather before each fetch.
     */
    private static String urlIconsOWM;

    public static String formatTemperature(Context context, double celsius) {
        // Math.round gives a long, so 24.5 gives 25 and -0.5 gives 0.
        return context.getString(R.string.format_temperature, Math.round(celsius));
    }

    /**
     * The wind speed from 0 (calm) to 1 (MAX_WIND_SPEED or more).
     */
    public static float normalize(float windSpeed) {
        // For example, 6.3 m/s gives 0.315; negative speeds give 0, and speeds of 20 or more give
        // 1.
        return Math.max(0f, Math.min(windSpeed / MAX_WIND_SPEED, 1f));
    }

    /**
     * Turns the mill to face the wind and spins it, faster as the wind grows; at calm it stays still.
     */
    public static void rotate(View mill, float normalizedSpeed, float windDegrees) {
        // Applied even at calm, so a still mill still faces the wind.
        mill.setRotationY(windDegrees);
        // Returning here keeps a zero speed from dividing into an infinite duration.
        if (normalizedSpeed <= 0) return;
        ObjectAnimator spin = ObjectAnimator.ofFloat(mill, View.ROTATION, 0f, 360f);
        // For example, a speed of 0.5 gives 1000 ms per turn and a speed of 1 gives 500 ms.
        spin.setDuration((long) (FASTEST_TURN_MILLIS / normalizedSpeed));
        spin.setInterpolator(new LinearInterpolator());
        // Repeats forever, and each call starts another animator on the same view.
        spin.setRepeatCount(ValueAnimator.INFINITE);
        spin.start();
    }

    /**
     * The drawable of an OpenWeatherMap icon code, such as 01d or 10n.
     */
    public static int getIconResourceFromOWMIconName(String icon) {
        // Only the first two characters count, so "10n" and "10d" give the same drawable. Codes 03
        // and 04 fall through to cloudy, and a code shorter than two characters throws.
        switch (icon.substring(0, 2)) {
            case "01":
                return R.drawable.ic_clear;
            case "02":
                return R.drawable.ic_light_clouds;
            case "09":
                return R.drawable.ic_light_rain;
            case "10":
                return R.drawable.ic_rain;
            case "11":
                return R.drawable.ic_storm;
            case "13":
                return R.drawable.ic_snow;
            case "50":
                return R.drawable.ic_fog;
            default:
                return R.drawable.ic_cloudy;
        }
    }

    /**
     * The drawable of an OpenWeatherMap weather id, by the service's ranges.
     */
    public static int getSmallArtResourceIdForWeatherCondition(int weatherId) {
        // Ids in the gaps, such as 233 or 802 and above, fall through to cloudy.
        if (weatherId >= 200 && weatherId <= 232) {
            return R.drawable.ic_storm;
        } else if (weatherId >= 300 && weatherId <= 321) {
            return R.drawable.ic_light_rain;
        } else if (weatherId >= 500 && weatherId <= 531) {
            return R.drawable.ic_rain;
        } else if (weatherId >= 600 && weatherId <= 622) {
            return R.drawable.ic_snow;
        } else if (weatherId >= 701 && weatherId <= 781) {
            return R.drawable.ic_fog;
        } else if (weatherId == 800) {
            return R.drawable.ic_clear;
        } else if (weatherId == 801) {
            return R.drawable.ic_light_clouds;
        }
        return R.drawable.ic_cloudy;
    }

    static void setUrlIconsOWM(String baseUrl) {
        urlIconsOWM = baseUrl;
    }

    public static String buildUrlIconsOWM(String iconCode) {
        return urlIconsOWM + "img/w/" + iconCode + ".png";
    }

    /**
     * The speed and the compass direction the wind comes from.
     */
    public static String getFormattedWind(Context context, float windSpeed, float degrees) {
        String[] directions = context.getResources().getStringArray(R.array.wind_directions);
        // The inner modulo maps negatives, so -10 becomes 350. With 8 entries, 130° / 45 = 2.89
        // rounds to 3. The outer modulo sends 350°, which rounds to 8, back to 0.
        int index = Math.round(((degrees % 360 + 360) % 360) / (360f / directions.length)) % directions.length;
        return context.getString(R.string.format_wind, windSpeed, directions[index]);
    }

    public static StorageReference getSoundReference(String animal) {
        // For example, cat gives COMMONS/cat.wav in the default bucket.
        return FirebaseStorage.getInstance().getReference().child("COMMONS").child(animal + ".wav");
    }
}
