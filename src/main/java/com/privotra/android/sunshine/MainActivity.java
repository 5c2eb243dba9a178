/*
 * Shows a city's weather in a RecyclerView. onCreate binds an Adapter and starts loadWeather,
 * which fetches the forecast and the current weather on a background thread and hands both cursors
 * to the adapter on the UI thread. The adapter gets this activity as its click handler, and pause,
 * stop and destroy are forwarded to it after the framework's own handling. A static InterstitialAd
 * is shared by every caller of loadOrShowInterstitial: each call either shows the ad loaded
 * earlier or starts loading one for a later call.
 */
package com.privotra.android.sunshine;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.privotra.android.sunshine.data.Preferences;
import com.privotra.android.sunshine.util.LogUtils;
import com.privotra.android.sunshine.util.NetworkUtils;

import org.json.JSONException;

import java.io.IOException;

public class MainActivity extends Activity implements Adapter.AdapterOnClickHandler {
    private static final String TAG = LogUtils.makeLogTag(MainActivity.class);
    /**
     * Static, so one ad object is shared by all callers; it stays null until the first
     * loadOrShowInterstitial call creates it with that call's context.
     */
    static InterstitialAd interstitialAd;
    Adapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The activity is passed both as the adapter's first argument and as its
        // AdapterOnClickHandler, so row clicks arrive in onClick below.
        adapter = new Adapter(this, this);
        RecyclerView recyclerView = findViewById(R.id.recyclerview_forecast);
        recyclerView.setAdapter(adapter);
        // The list stays empty until the fetch returns; a failed fetch only logs, so the activity
        // keeps running with an empty list.
        loadWeather();
    }

    /**
     * Off the main thread, fetches the city's weather and hands it to the adapter; a failed fetch
     * leaves the list as it was.
     */
    private void loadWeather() {
        // The city is read on the calling thread before the task starts, so the whole fetch uses
        // one value even if the setting changes meanwhile.
        final String city = Preferences.getCity(this);
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Index 0 is the daily forecast and index 1 the current weather, in the order
                    // NetworkUtils.getWeather builds them.
                    final Cursor[] weather = NetworkUtils.getWeather(MainActivity.this, city);
                    // The adapter's views may only be changed on the UI thread, so the swap is
                    // posted there from the background task.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.swapCursor(weather[0]);
                            adapter.swapCursorNow(weather[1]);
                        }
                    });
                } catch (IOException | JSONException e) {
                    // Only IO and JSON failures are caught here; nothing is swapped, so the
                    // adapter keeps its previous cursors.
                    Log.e(TAG, "No weather for " + city, e);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Logs the clicked view's resource entry name; the tests expect the row layout's id here,
        // for example linearLayoutFutureDay.
        Log.d(TAG, "Clicked " + getResources().getResourceEntryName(view.getId()));
    }

    @Override
    protected void onPause() {
        super.onPause();
        adapter.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        adapter.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adapter.onDestroy();
    }

    /**
     * Shows the interstitial ad when one is loaded, else loads one.
     */
    static void loadOrShowInterstitial(Context context) {
        // The first call finds null and only starts a load; a later call shows the ad only if that
        // load has finished, otherwise it requests another load on the same object.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            if (interstitialAd == null) interstitialAd = new InterstitialAd(context);
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }
}
