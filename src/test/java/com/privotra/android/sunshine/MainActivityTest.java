/*
 * Drives MainActivity under Robolectric through Start.launch, which serves stubs/data over a local
 * server and waits for the first row, then checks what the rows show and how they react to clicks,
 * time and lifecycle calls. The helpers read a row's texts and icon, reach a view holder, and swap
 * in a current-weather cursor; cat moves the animal row to its first animal and waits for its
 * sound. Posted and delayed work runs only when a test advances the main looper with idle, idleFor
 * or Start.waitUntil.
 */
package com.privotra.android.sunshine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privotra.android.sunshine.data.Preferences;
import com.privotra.android.sunshine.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Seconds, not milliseconds, because sunrise and sunset in the current-weather cursor are UTC
     * seconds.
     */
    private static final long HOUR = 3600;

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int icon(View row) {
        // Reads the resource id the shown drawable was created from, so icons are compared by id
        // rather than by pixels.
        return shadowOf(((ImageView) row.findViewById(R.id.weather_icon)).getDrawable()).getCreatedFromResId();
    }

    @SuppressWarnings("unchecked")
    private static <T> T holder(MainActivity activity, int position) {
        // Unchecked cast: the caller chooses the holder type, and a wrong choice fails with
        // ClassCastException where the result is assigned; a position not laid out gives null.
        return (T) ((RecyclerView) activity.findViewById(R.id.recyclerview_forecast)).findViewHolderForAdapterPosition(position);
    }

    @Test
    public void startShowsTodayAndTheNextDaysOfTheCity() throws Exception {
        MainActivity activity = Start.launch("Lisbon").get();
        // The Lisbon stub data yields ten laid-out rows.
        assertEquals(10, ((ViewGroup) activity.findViewById(R.id.recyclerview_forecast)).getChildCount());
        View today = Start.row(activity, 0);
        // Row 0 carries the current weather (tempNow, description, icon) as well as a high and a
        // low.
        assertEquals("25°", text(today, R.id.tempNow));
        assertEquals("clear sky", text(today, R.id.weather_description));
        assertEquals("28°", text(today, R.id.high_temperature));
        assertEquals("19°", text(today, R.id.low_temperature));
        assertEquals(R.drawable.ic_clear, icon(today));
        View day = Start.row(activity, 3);
        // Row 3 is labelled by weekday name, so in the city's days it is neither today nor
        // tomorrow.
        assertEquals("Tuesday", text(day, R.id.dateView));
        assertEquals("21°", text(day, R.id.high_temperature));
        assertEquals("16°", text(day, R.id.low_temperature));
        assertEquals(R.drawable.ic_rain, icon(day));
    }

    @Test
    public void clickAddsTheDetailsOfThatDayOnceForFiveSeconds() throws Exception {
        MainActivity activity = Start.launch("Lisbon").get();
        ViewGroup day = (ViewGroup) Start.row(activity, 2);
        // Clicking twice must still add only one details view to the row.
        day.performClick();
        day.performClick();
        // The row's original child plus a single details view.
        assertEquals(2, day.getChildCount());
        assertEquals("68 %", text(day, R.id.humidity));
        assertEquals("1013 hPa", text(day, R.id.pressure));
        assertEquals("6.3 m/s W", text(day, R.id.wind_measurement));
        // The click also reaches MainActivity.onClick, whose log line names the row layout's id.
        assertEquals("Clicked linearLayoutFutureDay", ShadowLog.getLogsForTag("Sunshine_MainActivity").get(0).msg);
        View today = Start.row(activity, 0);
        today.performClick();
        assertEquals("49 %", text(today, R.id.humidity));
        assertEquals("3.6 m/s NW", text(today, R.id.wind_measurement));
        // Both rows were clicked at the same looper time, so after five seconds neither keeps its
        // details view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(day.findViewById(R.id.extra_details));
        assertNull(today.findViewById(R.id.extra_details));
    }

    /** Shows the today row with this current weather, its sunrise and sunset in UTC seconds. */
    private static View todayWith(MainActivity activity, long sunrise, long sunset) {
        // The column names are arbitrary since only the order is read; the values follow
        // NOW_COLUMNS.
        MatrixCursor cursor = new MatrixCursor(new String[]{"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k"});
        // Weather id 800 and icon 01d both mean clear sky.
        cursor.addRow(new Object[]{0, "calm", "01d", 20, 1000, 50, 0, 0, 800, sunrise, sunset});
        activity.adapter.swapCursorNow(cursor);
        return Start.row(activity, 0);
    }

    @Test
    public void sunShowsFromThreeHoursBeforeSunriseToAnHourAfterSunsetAtTheCitysTimes() throws Exception {
        MainActivity activity = Start.launch("Lisbon").get();
        // now is in seconds, like the sunrise and sunset it is compared with.
        long now = System.currentTimeMillis() / 1000;
        // Sunrise four hours ahead is more than three hours away, so the sunrise layout is hidden.
        assertEquals(View.GONE, todayWith(activity, now + 4 * HOUR, now + 12 * HOUR).findViewById(R.id.sunriseLayout).getVisibility());
        // Sunset two hours ago is past the one-hour margin, so the layout is hidden again.
        assertEquals(View.GONE, todayWith(activity, now - 14 * HOUR, now - 2 * HOUR).findViewById(R.id.sunriseLayout).getVisibility());
        // Sunrise two hours ahead falls inside the three-hour window, so the layout shows.
        View today = todayWith(activity, now + 2 * HOUR, now + 12 * HOUR);
        assertEquals(View.VISIBLE, today.findViewById(R.id.sunriseLayout).getVisibility());
        // The times are filled in later on the main thread, so the test waits for non-empty text
        // before comparing.
        Start.waitUntil(() -> !text(today, R.id.sunriseTextView).isEmpty());
        SimpleDateFormat lisbon = new SimpleDateFormat("HH:mm");
        // The expected offset from the Lisbon stub's timezone, so the times are shown in the
        // city's zone rather than the device's.
        lisbon.setTimeZone(TimeZone.getTimeZone("GMT+01:00"));
        assertEquals(lisbon.format((now + 2 * HOUR) * 1000), text(today, R.id.sunriseTextView));
        assertEquals(lisbon.format((now + 12 * HOUR) * 1000), text(today, R.id.sunsetTextView));
    }

    @Test
    public void iconsFollowTheServicesRangesAndWindItsCompass() {
        // Weather id and drawable pairs at range edges: 232 and 300 are range ends, while 233
        // falls between ranges and 804 lies past 801, so both give ic_cloudy.
        int[][] icons = {{232, R.drawable.ic_storm}, {300, R.drawable.ic_light_rain}, {531, R.drawable.ic_rain},
                {600, R.drawable.ic_snow}, {781, R.drawable.ic_fog}, {800, R.drawable.ic_clear},
                {801, R.drawable.ic_light_clouds}, {804, R.drawable.ic_cloudy}, {233, R.drawable.ic_cloudy}};
        for (int[] icon : icons) assertEquals(icon[1], Utils.getSmallArtResourceIdForWeatherCondition(icon[0]));
        // Only the first two characters of an icon code count, so day and night variants map
        // alike; 04 has no case and falls to ic_cloudy.
        assertEquals(R.drawable.ic_light_rain, Utils.getIconResourceFromOWMIconName("09n"));
        assertEquals(R.drawable.ic_snow, Utils.getIconResourceFromOWMIconName("13d"));
        assertEquals(R.drawable.ic_cloudy, Utils.getIconResourceFromOWMIconName("04d"));
        // 350° lies closer to a full turn than to the previous sector, so the final modulo wraps
        // it to the first direction, N.
        assertEquals("1.0 m/s N", Utils.getFormattedWind(RuntimeEnvironment.getApplication(), 1, 350));
        assertEquals("1.0 m/s SE", Utils.getFormattedWind(RuntimeEnvironment.getApplication(), 1, 130));
    }

    @Test
    public void unknownCityLeavesTheListEmpty() throws Exception {
        // For a city the stub data cannot answer, the fetch fails, loadWeather only logs, and the
        // activity stays open with an empty list.
        MainActivity activity = Start.launch("Atlantis").get();
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.recyclerview_forecast)).getChildCount());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cityPhotoIsOneOfThePlacesAndAClickShowsTheNextCyclically() throws Exception {
        MainActivity activity = Start.launch("Lisbon").get();
        // Position 7 holds the city photo row; its listener is set up asynchronously, so the test
        // waits for it before reading the references.
        Adapter.ViewHolderCity city = holder(activity, 7);
        Start.waitUntil(city.imageViewCity::hasOnClickListeners);
        // Three stored references, so three clicks cycle back to the first URL.
        assertEquals(3, Preferences.getRefsPhotosGmap(activity).size());
        assertEquals(View.VISIBLE, city.imageViewCity.getVisibility());
        URL first = city.url;
        city.imageViewCity.performClick();
        assertNotEquals(first, city.url);
        city.imageViewCity.performClick();
        city.imageViewCity.performClick();
        assertEquals(first, city.url);

        // Storing a single reference the server cannot serve makes the next click's load fail,
        // which hides the image view.
        Preferences.setRefsPhotosGmap(activity, Collections.singleton("Lisbon/missing.jpg"));
        city.imageViewCity.performClick();
        Start.waitUntil(() -> city.imageViewCity.getVisibility() == View.GONE);
        assertEquals(View.GONE, city.imageViewCity.getVisibility());
    }

    /** The animal row, moved by a click from the last animal to the first, cat, its sound prepared. */
    private static Adapter.ViewHolderAnimals cat(MainActivity activity) throws Exception {
        // Position 8 holds the animal row.
        Adapter.ViewHolderAnimals animal = holder(activity, 8);
        Start.waitUntil(animal.imageViewAnimal::hasOnClickListeners);
        // Pointing at the last animal makes the click wrap to index 0, cat: with three animals,
        // index 2 moves to 0.
        animal.photoNo = City.ANIMALS.length - 1;
        animal.imageViewAnimal.performClick();
        // Right after the click the play icon is hidden and no player is held; the icon returns
        // once the new sound is prepared.
        assertEquals(View.GONE, animal.iconPlay.getVisibility());
        assertNull(Start.player(activity));
        Start.waitUntil(() -> animal.iconPlay.getVisibility() == View.VISIBLE);
        return animal;
    }

    @Test
    public void animalRowShowsItsPhotoAndAClickTheNextAnimal() throws Exception {
        MainActivity activity = Start.launch("Lisbon").get();
        Adapter.ViewHolderAnimals animal = cat(activity);
        assertEquals(0, animal.photoNo);
        Bitmap shown = ((BitmapDrawable) animal.imageViewAnimal.getDrawable()).getBitmap();
        // Compares one pixel of the shown bitmap with the same pixel of the cat photo in the data
        // folder that storage serves.
        assertEquals(BitmapFactory.decodeFile("stubs/data/COMMONS/cat.jpg").getPixel(0, 0), shown.getPixel(0, 0));
    }

    @Test
    public void playIconPlaysAndStopsAndTheEndOfASoundRunsTheInterstitial() throws Exception {
        MainActivity activity = Start.launch("Lisbon").get();
        Adapter.ViewHolderAnimals animal = cat(activity);
        // Cleared so that the first loadOrShowInterstitial call in this test only starts a load.
        MainActivity.interstitialAd = null;
        animal.iconPlay.performClick();
        MediaPlayer player = Start.player(activity);
        assertTrue(player.isPlaying());
        // 500 ms into the sound, a second click stops it and rewinds to position 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        animal.iconPlay.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.isPlaying());
        assertEquals(0, player.getCurrentPosition());

        animal.iconPlay.performClick();
        // Letting SOUND_MILLIS pass ends the sound; the end rewinds the player and calls
        // loadOrShowInterstitial, which finds no loaded ad and loads one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Start.SOUND_MILLIS));
        assertFalse(player.isPlaying());
        assertEquals(0, player.getCurrentPosition());
        assertTrue(MainActivity.interstitialAd.isLoaded());
        animal.iconPlay.performClick();
        // The next finished sound finds the loaded ad and shows it, after which it no longer
        // reports loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Start.SOUND_MILLIS));
        assertFalse(MainActivity.interstitialAd.isLoaded());
    }

    @Test
    public void onPauseRewindsAPlayingSoundAndOnStopStopsIt() throws Exception {
        ActivityController<MainActivity> controller = Start.launch("Lisbon");
        Adapter.ViewHolderAnimals animal = cat(controller.get());
        MediaPlayer player = Start.player(controller.get());
        animal.iconPlay.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Pausing mid-sound rewinds and stops playback; after a restart, stopping the activity
        // leaves the player in the STOPPED state.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.isPlaying());
        assertEquals(0, player.getCurrentPosition());
        animal.iconPlay.performClick();
        controller.stop();
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
    }

    @Test
    public void animalWithoutASoundHidesThePlayIcon() throws Exception {
        MainActivity activity = Start.launch("Lisbon").get();
        Adapter.ViewHolderAnimals animal = cat(activity);
        // Pointing the holder at the last animal and rebinding position 8 shows an animal with no
        // registered sound, so the play icon hides and no player is held.
        animal.photoNo = City.ANIMALS.length - 1;
        activity.adapter.onBindViewHolder(animal, 8);
        Start.waitUntil(() -> animal.iconPlay.getVisibility() == View.GONE);
        assertEquals(View.GONE, animal.iconPlay.getVisibility());
        assertNull(Start.player(activity));
    }
}
