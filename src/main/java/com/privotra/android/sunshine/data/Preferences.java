package com.privotra.android.sunshine.data;

import android.content.Context;
import android.preference.PreferenceManager;

import com.privotra.android.sunshine.R;

import java.util.HashSet;
import java.util.Set;

public final class Preferences {
    /**
     * A fixed key rather than a resource string, and it holds a string set rather than a string.
     */
    private static final String KEY_REFS_PHOTOS_GMAP = "refs_photos_gmap";

    /**
     * A setting (the city, the services' base URLs) by its key, or its default.
     */
    public static String getSetting(Context context, int keyId, int defaultId) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(keyId), context.getString(defaultId));
    }

    public static String getCity(Context context) {
        return getSetting(context, R.string.pref_city_key, R.string.pref_city_default);
    }

    /**
     * The photo references of the city's place, or an empty set.
     */
    public static Set<String> getRefsPhotosGmap(Context context) {
        // SharedPreferences owns the returned set, and it must not be changed; hand a new set to
        // setRefsPhotosGmap instead.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getStringSet(KEY_REFS_PHOTOS_GMAP, new HashSet<String>());
    }

    public static void setRefsPhotosGmap(Context context, Set<String> refs) {
        // apply() writes to disk later, but reads in this process see the new set at once.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putStringSet(KEY_REFS_PHOTOS_GMAP, refs).apply();
    }
}
