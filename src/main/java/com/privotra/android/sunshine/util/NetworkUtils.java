/*
 * Builds request URLs from base URLs kept in preferences, downloads whole responses and turns the
 * weather and Places JSON into cursors and sets. getWeather sets the icon base URL in Utils, makes
 * two requests and parses each into a MatrixCursor; parsing the current weather also stores the
 * city's UTC offset in DateUtils, which getFriendlyDateString then uses. getPlaceId and
 * getPhotoRefs serve the place-photo sync, and buildPhotoGmapUrl turns a stored reference into a
 * photo URL.
 */
package com.privotra.android.sunshine.util;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.privotra.android.sunshine.R;
import com.privotra.android.sunshine.data.Preferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

public final class NetworkUtils {
    // The columns that Adapter reads, by index
    private static final String[] FORECAST_COLUMNS = {"date", "max", "min", "weather_id", "description",
            "wind_speed", "wind_degrees", "humidity", "pressure"};
    /**
     * The order must match the values in getNowCursor's addRow, position by position, with sunrise
     * and sunset last.
     */
    private static final String[] NOW_COLUMNS = {"date", "description", "icon", "temperature", "pressure",
            "humidity", "wind_speed", "wind_degrees", "weather_id", "sunrise", "sunset"};
    /**
     * Sent as the maxwidth query of every Places photo request.
     */
    private static final String PHOTO_MAX_WIDTH = "800";

    /**
     * The URL of path under the base URL that the setting baseKeyId holds, with the query's
     * name, value pairs.
     */
    public static URL buildUrl(Context context, int baseKeyId, int baseDefaultId, String path, String... query) {
        // The base is the setting's value when set, else the default string resource.
        Uri.Builder builder = Uri.parse(Preferences.getSetting(context, baseKeyId, baseDefaultId))
                .buildUpon().appendEncodedPath(path);
        // query holds alternating names and values, so it is walked two at a time: ("q", "Lisbon",
        // "units", "metric") gives ?q=Lisbon&units=metric. An odd count reads past the end at the
        // last name and throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < query.length; i += 2) {
            builder.appendQueryParameter(query[i], query[i + 1]);
        }
        try {
            return new URL(builder.build().toString());
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * Builds the Places photo URL for one stored reference, asking for an image at most
     * PHOTO_MAX_WIDTH pixels wide.
     */
    public static URL buildPhotoGmapUrl(String photoRef, Context context) {
        return buildUrl(context, R.string.pref_places_url_key, R.string.places_url, "place/photo",
                "maxwidth", PHOTO_MAX_WIDTH, "photoreference", photoRef);
    }

    /**
     * The whole answer; an IOException for a failed call or an error status.
     */
    public static String getResponseFromHttpUrl(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Try-with-resources closes the stream before the finally block disconnects.
        try (InputStream in = connection.getInputStream()) {
            // The \A delimiter matches only the start of input, so next() returns the whole body
            // as one token; an empty body has no token, hence the empty string.
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Fetches the city's weather in metric units: {the daily forecast for 7 days, the current weather}.
     */
    public static Cursor[] getWeather(Context context, String city) throws IOException, JSONException {
        // Set before the requests, so icon URLs follow the current setting even if the requests
        // then fail.
        Utils.setUrlIconsOWM(Preferences.getSetting(context, R.string.pref_icons_url_key, R.string.icons_url));
        // cnt=7 asks for seven days. Any failed request or parse aborts the whole call, so the
        // caller never receives one cursor without the other.
        String forecast = getResponseFromHttpUrl(buildUrl(context, R.string.pref_weather_url_key, R.string.weather_url,
                "data/2.5/forecast/daily", "q", city, "units", "metric", "cnt", "7"));
        String now = getResponseFromHttpUrl(buildUrl(context, R.string.pref_weather_url_key, R.string.weather_url,
                "data/2.5/weather", "q", city, "units", "metric"));
        // Both answers are parsed only after both downloads succeed.
        return new Cursor[]{getForecastCursor(forecast), getNowCursor(now)};
    }

    /**
     * A row a day of the daily forecast's answer.
     */
    private static Cursor getForecastCursor(String json) throws JSONException {
        MatrixCursor cursor = new MatrixCursor(FORECAST_COLUMNS);
        // One row per element of list, in the order received; an empty list gives an empty cursor.
        JSONArray days = new JSONObject(json).getJSONArray("list");
        for (int i = 0; i < days.length(); i++) {
            JSONObject day = days.getJSONObject(i);
            JSONObject temp = day.getJSONObject("temp");
            // Only the first weather entry of each day is kept.
            JSONObject weather = day.getJSONArray("weather").getJSONObject(0);
            // dt is in seconds and is multiplied by 1000 for the millisecond dates DateUtils works
            // with: 1700000000 becomes 1700000000000.
            cursor.addRow(new Object[]{day.getLong("dt") * 1000, temp.getDouble("max"), temp.getDouble("min"),
                    weather.getInt("id"), weather.getString("description"), day.getDouble("speed"),
                    day.getDouble("deg"), day.getDouble("humidity"), day.getDouble("pressure")});
        }
        return cursor;
    }

    /**
     * The one row of the current weather's answer; its timezone becomes the city's offset.
     */
    private static Cursor getNowCursor(String json) throws JSONException {
        JSONObject now = new JSONObject(json);
        JSONObject main = now.getJSONObject("main");
        JSONObject wind = now.getJSONObject("wind");
        JSONObject sys = now.getJSONObject("sys");
        JSONObject weather = now.getJSONArray("weather").getJSONObject(0);
        MatrixCursor cursor = new MatrixCursor(NOW_COLUMNS);
        // Unlike date, sunrise and sunset stay in seconds.
        cursor.addRow(new Object[]{now.getLong("dt") * 1000, weather.getString("description"),
                weather.getString("icon"), main.getDouble("temp"), main.getDouble("pressure"),
                main.getDouble("humidity"), wind.getDouble("speed"), wind.getDouble("deg"),
                weather.getInt("id"), sys.getLong("sunrise"), sys.getLong("sunset")});
        // timezone is the city's offset in seconds, so 3600 becomes 3600000 ms. This runs after
        // the row is built, so a JSON failure above leaves the previous offset in place.
        DateUtils.setCityOffsetMillis(now.getLong("timezone") * 1000);
        return cursor;
    }

    /**
     * The place_id of the first place found.
     */
    public static String getPlaceId(String json) throws JSONException {
        // Only the first candidate is used; an empty candidates array throws JSONException.
        return new JSONObject(json).getJSONArray("candidates").getJSONObject(0).getString("place_id");
    }

    /**
     * Every photo_reference of a place's details.
     */
    public static Set<String> getPhotoRefs(String json) throws JSONException {
        // A set, so duplicate references collapse; a result without a photos key throws
        // JSONException rather than giving an empty set.
        Set<String> refs = new HashSet<>();
        JSONArray photos = new JSONObject(json).getJSONObject("result").getJSONArray("photos");
        for (int i = 0; i < photos.length(); i++) {
            refs.add(photos.getJSONObject(i).getString("photo_reference"));
        }
        return refs;
    }
}
