/*
 * Finds the configured city with the Places text search, asks the details endpoint for that
 * place's photos and stores their references in preferences, all on a background thread. The two
 * requests must run in this order because the second needs the place_id parsed from the first.
 */
package com.privotra.android.sunshine.sync;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.privotra.android.sunshine.R;
import com.privotra.android.sunshine.data.Preferences;
import com.privotra.android.sunshine.util.LogUtils;
import com.privotra.android.sunshine.util.NetworkUtils;

import org.json.JSONException;

import java.io.IOException;

public final class SyncUtils {
    private static final String TAG = LogUtils.makeLogTag(SyncUtils.class);

    /**
     * Off the main thread, stores the photo references of the city's place from Google Maps
     * Places. A failed call keeps the references already stored.
     */
    public static void syncPlaceDetailsGmaps(final Context context) {
        // Read before the task starts, so both requests use the same city.
        final String city = Preferences.getCity(context);
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String place = NetworkUtils.getResponseFromHttpUrl(NetworkUtils.buildUrl(context,
                            R.string.pref_places_url_key, R.string.places_url, "place/findplacefromtext/json",
                            "input", city, "inputtype", "textquery", "fields", "place_id"));
                    String details = NetworkUtils.getResponseFromHttpUrl(NetworkUtils.buildUrl(context,
                            R.string.pref_places_url_key, R.string.places_url, "place/details/json",
                            "place_id", NetworkUtils.getPlaceId(place), "fields", "photos"));
                    // The stored set replaces the previous one; every request and parse step above
                    // throws before this line, so on failure the old references stay.
                    Preferences.setRefsPhotosGmap(context, NetworkUtils.getPhotoRefs(details));
                } catch (IOException | JSONException e) {
                    Log.e(TAG, "No place details for " + city, e);
                }
            }
        });
    }
}
