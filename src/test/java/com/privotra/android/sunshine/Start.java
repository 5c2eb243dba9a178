/*
 * Starts MainActivity under Robolectric against a local HTTP server of a data folder and gives
 * tests helpers to wait, find rows and reach the adapter's media player. launch must come first:
 * it restarts the server, writes the city and base URLs into preferences, points Firebase Storage
 * at the same port and registers each sound's duration with the media-player shadow before the
 * activity is built. waitUntil advances the main looper in small steps, which is how background
 * results reach the views.
 */
package com.privotra.android.sunshine;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.storage.FirebaseStorage;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.StubServer;

/**
 * The host: runs MainActivity under Robolectric against the stand-in server of stubs/, prints
 * what each row shows, then clicks what -Dclick names (row or row/view id, comma separated) and
 * prints the rows again 1.5 s after each click.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Duration each registered sound reports to the player shadow; tests advance the looper by
     * this much for a sound to finish.
     */
    static final int SOUND_MILLIS = 3000;
    /**
     * Shared across launches; launch stops the previous one, so each launch gets a fresh server
     * and port.
     */
    private static HttpServer server;

    /**
     * Points the app's settings and storage at a stand-in server of the data folder, tells the
     * media player of its sounds and starts MainActivity for the city, its rows bound.
     */
    static ActivityController<MainActivity> launch(String city) throws Exception {
        if (server != null) server.stop(0);
        // The data system property picks the folder, stubs/data by default.
        File data = new File(System.getProperty("data", "stubs/data"));
        server = StubServer.start(data);
        int port = server.getAddress().getPort();
        // One base URL serves weather, icons and places, so every request reaches this server; the
        // trailing slash lets buildUrl's paths sit under it.
        String url = "http://127.0.0.1:" + port + "/";
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the values are in place before the activity is built.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.pref_city_key), city)
                .putString(context.getString(R.string.pref_weather_url_key), url)
                .putString(context.getString(R.string.pref_icons_url_key), url)
                .putString(context.getString(R.string.pref_places_url_key), url).commit();
        // Storage requests go to the same server, so photos and sounds under COMMONS come from the
        // data folder.
        FirebaseStorage.getInstance().useEmulator("127.0.0.1", port);
        for (String sound : new File(data, "COMMONS").list((dir, name) -> name.endsWith(".wav"))) {
            // The player shadow needs media info for a data source before it can prepare it; each
            // .wav gets SOUND_MILLIS of length and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url + "COMMONS/" + sound),
                    new ShadowMediaPlayer.MediaInfo(SOUND_MILLIS, 0));
        }
        // setup takes the activity through create, start, resume and becoming visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Returns once row 0 exists, so callers see a bound list; if that takes longer than
        // waitUntil's limit it returns anyway.
        waitUntil(() -> row(controller.get(), 0) != null);
        return controller;
    }

    /**
     * Runs the main thread 50 ms at a time, as long as done is false, for 10 s at most.
     */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // 200 steps of 50 ms bound the wait to about 10 s; the sleep gives background threads
        // time, and idleFor then runs what they posted. Running out of time is not an error, so
        // callers check the condition themselves.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    static View row(MainActivity activity, int position) {
        return ((ViewGroup) activity.findViewById(R.id.recyclerview_forecast)).getChildAt(position);
    }

    static MediaPlayer player(MainActivity activity) {
        // Reads the adapter's private mediaPlayer field by reflection; null while no player is
        // held.
        return ReflectionHelpers.getField(activity.adapter, "mediaPlayer");
    }

    /**
     * The texts a view shows, and the id and a colour of each image it shows.
     */
    static String describe(View view) {
        StringBuilder shown = new StringBuilder();
        // A hidden view and everything inside it print nothing.
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                shown.append(describe(((ViewGroup) view).getChildAt(i)));
            }
        } else if (view instanceof TextView) {
            // Each text ends with " | "; an image prints as its id name and a colour in brackets.
            shown.append(((TextView) view).getText()).append(" | ");
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            shown.append('[').append(view.getResources().getResourceEntryName(view.getId()));
            Drawable image = ((ImageView) view).getDrawable();
            if (image instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
                // Samples one pixel at 45% of width and height, masking off alpha so only six hex
                // digits print; a 100x100 bitmap is sampled at (45, 45).
                shown.append(String.format(" #%06X", bitmap.getPixel(bitmap.getWidth() * 9 / 20, bitmap.getHeight() * 9 / 20) & 0xFFFFFF));
            }
            shown.append("] | ");
        }
        return shown.toString();
    }

    private static void print(MainActivity activity) {
        ViewGroup list = activity.findViewById(R.id.recyclerview_forecast);
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("row " + i + ": " + describe(list.getChildAt(i)));
        }
        // player is read twice; null means no sound is held.
        System.out.println("sound playing: " + (player(activity) != null && player(activity).isPlaying()));
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = launch(System.getProperty("city", "Lisbon")).get();
        // A condition that never holds makes this wait the full 10 s, so background loads settle
        // before the first print.
        waitUntil(() -> false);
        print(activity);
        // An empty property splits into one empty string, which the next line skips.
        for (String click : System.getProperty("click", "").split(",")) {
            if (click.isEmpty()) continue;
            // "2" clicks row 2 itself; "2/name" clicks the view with that id resource name inside
            // row 2.
            String[] target = click.split("/");
            View row = row(activity, Integer.parseInt(target[0]));
            View view = target.length == 1 ? row : row.findViewById(activity.getResources()
                    .getIdentifier(target[1], "id", activity.getPackageName()));
            System.out.println("click " + click);
            view.performClick();
            // Printing waits 1.5 s of uptime, which waitUntil advances through idleFor, so work
            // posted within that span runs first.
            long printAt = SystemClock.uptimeMillis() + 1500;
            waitUntil(() -> SystemClock.uptimeMillis() >= printAt);
            print(activity);
        }
    }
}
