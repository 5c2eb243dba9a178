/*
 * Builds a scrolling weather list from two cursors: today's card first, then one row per forecast
 * day, then a city photo, an animal photo and an empty placeholder item. The caller supplies the
 * data through swapCursor and swapCursorNow. cursorForecast sets the item count and every
 * position, while cursorNow fills only the current conditions on today's card. Photos load through
 * Glide, and an animal's sound is fetched from storage and played through one MediaPlayer shared
 * by the whole adapter, which the host releases through onPause, onStop and onDestroy. Every click
 * first goes to AdapterOnClickHandler; the holder then shows extra details for a few seconds or
 * moves to the next photo.
 */
package com.privotra.android.sunshine;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CenterInside;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.privotra.android.sunshine.data.Preferences;
import com.privotra.android.sunshine.sync.SyncUtils;
import com.privotra.android.sunshine.util.DateUtils;
import com.privotra.android.sunshine.util.GlideApp;
import com.privotra.android.sunshine.util.LogUtils;
import com.privotra.android.sunshine.util.NetworkUtils;
import com.privotra.android.sunshine.util.Utils;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

public class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = LogUtils.makeLogTag(Adapter.class);
    /**
     * How long, in milliseconds, the extra details view stays on today's card or on a forecast day
     * after a click.
     */
    private static final long TIME_OF_DETAILS_VIEW = 5000;//5 sec
    /**
     * Values returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder; they only need to be distinct.
     */
    private static final int VIEW_TYPE_PHOTO_CITY = 0;
    private static final int VIEW_TYPE_TODAY = 1;
    private static final int VIEW_TYPE_FUTURE_DAY = 2;
    private static final int VIEW_TYPE_PHOTO_ANIMAL = 3;
    //placeholder item after the animal photo (list_item_fake.xml)
    private static final int VIEW_TYPE_FAKE = 4;
    private final Context context;
    /**
     * One row per day: row 0 fills today's card and row k fills adapter position k. Null means the
     * list has no items.
     */
    private Cursor cursorForecast;
    /**
     * Current conditions; only row 0 is read, for today's card and its extra details.
     */
    private Cursor cursorNow;
    private final AdapterOnClickHandler clickHandler;
    /**
     * One player for the whole adapter, so loading a new animal sound resets or replaces the
     * previous one. It is null whenever it has been released, and each user checks for null before
     * using it.
     */
    private MediaPlayer mediaPlayer;

    Adapter(@NonNull final Context context, AdapterOnClickHandler clickHandler
    ) {
        this.context = context;
        this.clickHandler = clickHandler;

        // Sync place details from Google maps (photos)
        SyncUtils.syncPlaceDetailsGmaps(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        View view;
        switch (viewType) {
            case VIEW_TYPE_TODAY:
                view = LayoutInflater.from(context).inflate(R.layout.list_item_today, parent, false);
                view.setFocusable(true);
                return new ViewHolderToday(view);
            case VIEW_TYPE_PHOTO_CITY:
                view = LayoutInflater.from(context).inflate(R.layout.list_item_photo_city, parent, false);
                view.setFocusable(true);
                return new ViewHolderCity(view);
            case VIEW_TYPE_FUTURE_DAY:
                view = LayoutInflater.from(context).inflate(R.layout.list_item, parent, false);
                view.setFocusable(true);
                return new ViewHolderFutureDay(view);
            case VIEW_TYPE_PHOTO_ANIMAL:
                view = LayoutInflater.from(context).inflate(R.layout.list_item_photo_animal, parent, false);
                view.setFocusable(true);
                return new ViewHolderAnimals(view);
            case VIEW_TYPE_FAKE:
                view = LayoutInflater.from(context).inflate(R.layout.list_item_fake, parent, false);
                return new ViewHolderAnimals(view);
            default:
                throw new IllegalArgumentException("Invalid view type, value of " + viewType);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Binding is chosen from the same position mapping that getItemViewType uses, so each cast
        // below matches the holder that onCreateViewHolder created for that type.
        switch (getItemViewType(position)) {
            case VIEW_TYPE_PHOTO_CITY:
                bindViewPhotoCity((ViewHolderCity) holder);
                break;
            case VIEW_TYPE_TODAY:
                bindToday((ViewHolderToday) holder);
                break;
            case VIEW_TYPE_FUTURE_DAY:
                // The position is passed on because bindFutureDay reads the forecast row with the
                // same index as the adapter position.
                bindFutureDay((ViewHolderFutureDay) holder, position);
                break;
            case VIEW_TYPE_PHOTO_ANIMAL:
                bindViewAnimal((ViewHolderAnimals) holder);
                break;
            case VIEW_TYPE_FAKE:
                break;
            default:
                throw new IllegalArgumentException("Invalid view type, value of " + getItemViewType(position));
        }
    }

    @Override
    public int getItemCount() {
        // Without a forecast cursor the list is empty, even if cursorNow is set.
        if (cursorForecast == null) {
            return 0;
        } else {
            // Row 0 is shown as today, so the three extra items follow the last forecast row.
            // Example: 7 rows give 10 items, where positions 1 to 6 are forecast days, 7 is the
            // city photo, 8 the animal and 9 the placeholder.
            return cursorForecast.getCount() + 3;//today and forecast, then the city photo, the animal photo and the placeholder item
        }
    }

    @Override
    public int getItemViewType(final int position) {
        // Position 0 is tested first, so with an empty forecast cursor (count 3) position 0 stays
        // today rather than the city photo, and positions 1 and 2 become the animal and the
        // placeholder.
        if (position == 0) {
            return VIEW_TYPE_TODAY;
        } else if ((cursorForecast != null) && (position == cursorForecast.getCount())) {//the position of the photo
            return VIEW_TYPE_PHOTO_CITY;
        } else if ((cursorForecast != null) && (position == cursorForecast.getCount() + 1)) {
            return VIEW_TYPE_PHOTO_ANIMAL;
        } else if ((cursorForecast != null) && (position == cursorForecast.getCount() + 2)) {
            return VIEW_TYPE_FAKE;
        }
        // Only positions 1 to count-1 of the cursor reach this line, plus any position when
        // cursorForecast is null, which cannot happen because getItemCount is then 0.
        return VIEW_TYPE_FUTURE_DAY;
    }

    private void bindViewPhotoCity(final ViewHolderCity viewHolder) {
        // Reloads the photo at holder.url with no disk cache, so every bind and every click
        // fetches it again. The current drawable is the placeholder, so the old photo stays until
        // the new one slides in.
        GlideApp.
                with(context)
                .load(viewHolder.url)
                .placeholder(viewHolder.imageViewCity.getDrawable())
                .transition(GenericTransitionOptions.with(android.R.anim.slide_in_left))
                .transforms(new CenterInside())
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable final GlideException e, final Object model, final Target<Drawable> target, final boolean isFirstResource) {
                        // A failed load, including a null url when no photo references are stored,
                        // hides the photo. Returning false leaves Glide's own error handling in
                        // place.
                        viewHolder.imageViewCity.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(final Drawable resource, final Object model, final Target<Drawable> target, final DataSource dataSource, final boolean isFirstResource) {
                        //Photo OK. Show it
                        viewHolder.imageViewCity.setVisibility(View.VISIBLE);
                        // The click listener is attached only after a photo has loaded, so cycling
                        // to the next photo starts from a visible image.
                        viewHolder.imageViewCity.setOnClickListener(viewHolder);
                        return false;
                    }
                })
                .into(viewHolder.imageViewCity);
    }


    private void bindToday(final ViewHolderToday holderToday) {
        // High and low come from forecast row 0 (columns 1 and 2), so today's card needs only
        // cursorForecast for those two values.
        if (cursorForecast == null || !cursorForecast.moveToPosition(0)) return;

        // Read high temperature from cursor
        double highInCelsius = cursorForecast.getDouble(1);
        String highTemperatureFormatted = Utils.formatTemperature(context, highInCelsius);
        String highTemperature = context.getString(R.string.a11y_high_temp, highTemperatureFormatted);
        holderToday.highTempView.setText(highTemperatureFormatted);
        holderToday.highTempView.setContentDescription(highTemperature);

        // Read low temperature from cursor
        double lowInCelsius = cursorForecast.getDouble(2);
        String lowTemperatureFormatted = Utils.formatTemperature(context, lowInCelsius);
        String lowTemperature = context.getString(R.string.a11y_low_temp, lowTemperatureFormatted);
        holderToday.lowTempView.setText(lowTemperatureFormatted);
        holderToday.lowTempView.setContentDescription(lowTemperature);

        // Without current conditions the method stops here, and the rest of a reused card keeps
        // whatever it showed before.
        if (cursorNow == null || !cursorNow.moveToPosition(0)) return;
        double currentInCelsius = cursorNow.getDouble(3);
        String currentTemperature = Utils.formatTemperature(context, currentInCelsius);
        holderToday.textViewNow.setText(currentTemperature);
        String tempNow = context.getString(R.string.a11y_temp_now, currentTemperature);
        holderToday.textViewNow.setContentDescription(tempNow);

        // Read wind speed from cursor
        float windSpeed = cursorNow.getFloat(6);
        float windDegrees = cursorNow.getFloat(7);
        // The wind speed is passed through Utils.normalize before it drives the mill rotation, and
        // the wind direction is used as the angle.
        Utils.rotate(holderToday.millView, Utils.normalize(windSpeed), windDegrees);

        // Read weather forecast from cursor
        // From description
        String forecast = cursorNow.getString(1);
        String forecastA11y = context.getString(R.string.a11y_forecast, forecast);
        holderToday.descriptionView.setText(forecast);
        holderToday.descriptionView.setContentDescription(forecastA11y);

        //Description icon
        String icon = cursorNow.getString(2);
        int resourceId = Utils.getIconResourceFromOWMIconName(icon);
        holderToday.iconView.setImageResource(resourceId);

        //Sunrise (seconds to millis)
        final long sunriseMillsUTC = cursorNow.getLong(9) * 1000L;
        //Sunset (seconds to millis)
        final long sunsetMillsUTC = cursorNow.getLong(10) * 1000L;

        // Only range 1 (from 3 hours before sunrise until 1 hour after sunset) shows the sun
        // layout. Both 0 (too early) and 2 (too late) hide it.
        int sunRange = getSunRange(sunriseMillsUTC, sunsetMillsUTC);
        if (sunRange == 1) {
            holderToday.sunriseLayout.setVisibility(View.VISIBLE);
            //Sun image (Day sun icon, always 01d)
            String iconCode = "01d";
            String urlIconSun = Utils.buildUrlIconsOWM(iconCode);
            Glide.with(holderToday.sun)
                    .load(urlIconSun)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onResourceReady(final Drawable resource, final Object model, final Target<Drawable> target, final DataSource dataSource, final boolean isFirstResource) {
                            // Placing the sun and writing the times happens 1.5 s after the icon
                            // is ready, on the looper of the thread that handled the callback. It
                            // is skipped entirely when the icon fails to load.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    positionSunOnHorizont(sunriseMillsUTC, sunsetMillsUTC, holderToday);
                                }
                            }, 1500);
                            return false;//so it will do .into() (holderToday.sun)
                        }

                        @Override
                        public boolean onLoadFailed(@Nullable final GlideException e, final Object model, final Target<Drawable> target, final boolean isFirstResource) {
                            return false; //let Glide handle the error
                        }
                    })
                    .into(holderToday.sun);
        } else {
            holderToday.sunriseLayout.setVisibility(View.GONE);
        }
    }

    private void bindFutureDay(final ViewHolderFutureDay day, final int position) {
        // The adapter position is used directly as the cursor row. If the cursor cannot move
        // there, the reused row keeps its previous contents.
        if (cursorForecast == null || !cursorForecast.moveToPosition(position)) return;

        // Read date from cursor
        long dateInMillis = cursorForecast.getLong(0);
        String dateString = DateUtils.getFriendlyDateString(context,
                dateInMillis, false);
        day.dateView.setText(dateString);

        // Read high temperature from cursor
        double highInCelsius = cursorForecast.getDouble(1);
        String highTemperatureFormatted = Utils.formatTemperature(context, highInCelsius);
        String highTemperature = context.getString(R.string.a11y_high_temp, highTemperatureFormatted);
        day.highTempView.setText(highTemperatureFormatted);
        day.highTempView.setContentDescription(highTemperature);

        // For weather icon
        int weatherId = cursorForecast.getInt(3);
        int iconResourceId = Utils.getSmallArtResourceIdForWeatherCondition(weatherId);
        day.iconView.setImageResource(iconResourceId);

        // Read low temperature from cursor
        double lowInCelsius = cursorForecast.getDouble(2);
        String lowTemperatureFormatted = Utils.formatTemperature(context, lowInCelsius);
        String lowTemperature = context.getString(R.string.a11y_low_temp, lowTemperatureFormatted);
        day.lowTempView.setText(lowTemperatureFormatted);
        day.lowTempView.setContentDescription(lowTemperature);
    }

    private void bindViewAnimal(final ViewHolderAnimals holder) {
        // photoNo always lies in 0 to ANIMALS.length-1, because the holder draws it at random and
        // wraps it on each click.
        final String animal = City.ANIMALS[holder.photoNo];
        // The photo is read from storage at COMMONS/<animal>.jpg, and that same animal name is
        // later used to look up the sound.
        StorageReference storageRef = FirebaseStorage.getInstance().getReference().child("COMMONS").child(animal + ".jpg");
        GlideApp.with(context)
                .load(storageRef)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable final GlideException e, final Object model, final Target<Drawable> target, final boolean isFirstResource) {
                        holder.imageViewAnimal.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(final Drawable resource, final Object model, final Target<Drawable> target, final DataSource dataSource, final boolean isFirstResource) {
                        //Sound
                        tryLoadSound(animal, holder);
                        holder.imageViewAnimal.setVisibility(View.VISIBLE);
                        holder.imageViewAnimal.setOnClickListener(holder);
                        return false;
                    }
                })
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .placeholder(holder.imageViewAnimal.getDrawable())//keep the previous image while loading
                .transition(GenericTransitionOptions.with(android.R.anim.slide_in_left))
                .into(holder.imageViewAnimal);
    }

    private int getSunRange(final long sunriseMillsUTC, final long sunsetMillsUTC) {
        final long nowMillsUTC = System.currentTimeMillis();
        //The sun is shown from 3 hours before sunrise until 1 hour after sunset
        if (nowMillsUTC > (sunsetMillsUTC + (1 * 60 * 60 * 1000))) {//+1 hour
            return 2;
        } else if (nowMillsUTC > (sunriseMillsUTC - (3 * 60 * 60 * 1000))) {//-3 hours
            return 1;//show
        } else {
            return 0;//not yet
        }
    }

    /**
     * Moves the sun along an arc over the horizon image, then writes the city's local sunrise and
     * sunset times.
     */
    private void positionSunOnHorizont(final long sunriseMillsUTC, final long sunsetMillsUTC, final ViewHolderToday holder) {
        final float horizontWidth = context.getResources().getDimensionPixelSize(R.dimen.icon_horizont_width);
        final int sunDimen = context.getResources().getDimensionPixelSize(R.dimen.icon_sun_size);
        int sunriseLayoutPadding = context.getResources().getDimensionPixelSize((R.dimen.sunriseLayoutPadding));
        //0 means this moment sunrise and 1 sunset
        final float percentDay = (float) (System.currentTimeMillis() - sunriseMillsUTC) / (sunsetMillsUTC - sunriseMillsUTC);
        //offset from the top of the layout, smallest at midday
        final double percentHeight = Math.pow((percentDay - 0.5f) * 1.3f, 2) + .2f;
        // percentDay is 0 at sunrise and 1 at sunset, and goes below 0 or above 1 in the hours
        // around them. The square gives 0.2 at midday and 0.6225 at sunrise and sunset, so with a
        // 200 px width the sun's centre sits 40 px from the top at noon and 124.5 px at the ends.
        final float height = (float) (percentHeight * horizontWidth);

        // x is the fraction of the day times the width, minus half the icon (integer division),
        // plus the layout padding. Example: 0.25 × 200 − 20 + 16 = 46 px.
        holder.sun.setX(percentDay * horizontWidth - (sunDimen / 2) + sunriseLayoutPadding);
        holder.sun.setY(height - (sunDimen / 2));

        //Pattern with hours and minutes, adapted to the locale
        String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "HH mm");

        //Set local time for sunrise and sunset
        long sunriseLocal = sunriseMillsUTC + DateUtils.getCityOffsetMillis() - DateUtils.getDeviceUTCoffset();
        // Both timestamps are shifted by the city's offset minus the device's offset, so that
        // formatting in the device's default time zone shows the clock time at the city.
        long sunsetLocal = sunsetMillsUTC + DateUtils.getCityOffsetMillis() - DateUtils.getDeviceUTCoffset();
        SimpleDateFormat simpleDateFormatSunrise = new SimpleDateFormat(pattern, Locale.getDefault());
        SimpleDateFormat simpleDateFormatSunset = new SimpleDateFormat(pattern, Locale.getDefault());
        // DateFormat.format(Object) takes a Number as epoch milliseconds, so the long values are
        // formatted as times directly.
        String sunriseString = simpleDateFormatSunrise.format(sunriseLocal);
        String sunsetString = simpleDateFormatSunset.format(sunsetLocal);

        holder.textViewSunrise.setText(sunriseString);
        holder.textViewSunset.setText(sunsetString);
    }

    /**
     * Count and every position depend on this cursor, so the whole list is refreshed. Passing null
     * empties it.
     */
    void swapCursor(Cursor cursorForecast) {
        this.cursorForecast = cursorForecast;
        notifyDataSetChanged();
    }

    void swapCursorNow(Cursor cursorNow) {
        this.cursorNow = cursorNow;
        // Only item 0 reads cursorNow, so only today's card is rebound.
        notifyItemChanged(0);//update the mill
    }

    /**
     * Reads cursorNow at its current row, so the caller must move it to row 0 first. Columns: 5
     * humidity, 4 pressure, 6 and 7 wind speed and direction.
     */
    private void bindTodayExtrasToUI(View linearLayout) {
        // Read humidity from cursor and update view
        TextView humidityView = linearLayout.findViewById(R.id.humidity);
        TextView humidityLabel = linearLayout.findViewById(R.id.humidity_label);
        float humidity = cursorNow.getFloat(5);
        String formatHumidity = context.getString(R.string.format_humidity, humidity);
        String formatHumidityA11y = context.getString(R.string.a11y_humidity, formatHumidity);
        humidityView.setText(formatHumidity);
        humidityView.setContentDescription(formatHumidityA11y);
        humidityLabel.setContentDescription(formatHumidityA11y);

        // Read pressure from cursor and update view
        float pressure = cursorNow.getFloat(4);
        String formatPressure = context.getString(R.string.format_pressure, pressure);
        String formatPressureA11y = context.getString(R.string.a11y_pressure, formatPressure);
        TextView pressureView = linearLayout.findViewById(R.id.pressure);
        TextView pressureLabel = linearLayout.findViewById(R.id.pressure_label);
        pressureView.setText(formatPressure);
        pressureView.setContentDescription(formatPressureA11y);
        pressureLabel.setContentDescription(formatPressureA11y);

        // Read wind speed and direction from cursor and update view
        float windSpeed = cursorNow.getFloat(6);
        float windDirection = cursorNow.getFloat(7);
        String formatWind = Utils.getFormattedWind(context, windSpeed, windDirection);
        String formatWindA11y = context.getString(R.string.a11y_wind, formatWind);
        TextView windLabel = linearLayout.findViewById(R.id.wind_label);
        TextView windMeasurement = linearLayout.findViewById(R.id.wind_measurement);
        windMeasurement.setText(formatWind);
        windMeasurement.setContentDescription(formatWindA11y);
        windLabel.setContentDescription(formatWindA11y);
    }

    /**
     * Fills the extra details of a clicked forecast day
     */
    private void bindExtrasToUI(View linearLayout) {
        // Read humidity from cursor and update view
        TextView humidityView = linearLayout.findViewById(R.id.humidity);
        TextView humidityLabel = linearLayout.findViewById(R.id.humidity_label);
        // Reads cursorForecast at its current row, which the caller sets to the clicked position.
        // The columns differ from cursorNow: 7 humidity, 8 pressure, 5 and 6 wind.
        float humidity = cursorForecast.getFloat(7);
        String formatHumidity = context.getString(R.string.format_humidity, humidity);
        String formatHumidityA11y = context.getString(R.string.a11y_humidity, formatHumidity);
        humidityView.setText(formatHumidity);
        humidityView.setContentDescription(formatHumidityA11y);
        humidityLabel.setContentDescription(formatHumidityA11y);

        // Read pressure from cursor and update view
        float pressure = cursorForecast.getFloat(8);
        String formatPressure = context.getString(R.string.format_pressure, pressure);
        String formatPressureA11y = context.getString(R.string.a11y_pressure, formatPressure);
        TextView pressureView = linearLayout.findViewById(R.id.pressure);
        TextView pressureLabel = linearLayout.findViewById(R.id.pressure_label);
        pressureView.setText(formatPressure);
        pressureView.setContentDescription(formatPressureA11y);
        pressureLabel.setContentDescription(formatPressureA11y);

        // Read wind speed and direction from cursor and update view
        float windSpeed = cursorForecast.getFloat(5);
        float windDirection = cursorForecast.getFloat(6);
        String formatWind = Utils.getFormattedWind(context, windSpeed, windDirection);
        String formatWindA11y = context.getString(R.string.a11y_wind, formatWind);
        TextView windLabel = linearLayout.findViewById(R.id.wind_label);
        TextView windMeasurement = linearLayout.findViewById(R.id.wind_measurement);
        windMeasurement.setText(formatWind);
        windMeasurement.setContentDescription(formatWindA11y);
        windLabel.setContentDescription(formatWindA11y);
    }

    /**
     * Called when an item of the recycler view is clicked
     */
    interface AdapterOnClickHandler {
        void onClick(View view);
    }

    /**
     * The holder keeps the current photo index and url, so a click can advance to the next stored
     * photo reference without a rebind from the adapter.
     */
    class ViewHolderCity extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView imageViewCity;
        int cityPhotoNo;
        URL url;

        ViewHolderCity(View view) {
            super(view);
            imageViewCity = view.findViewById(R.id.imageViewCity);

            Set<String> photoRefSet = Preferences.getRefsPhotosGmap(context);
            if (photoRefSet != null && photoRefSet.size() > 0) {
                // The starting photo is random. If no references are stored yet, url stays null
                // and the load fails, which hides the photo.
                cityPhotoNo = new Random().nextInt(photoRefSet.size());
                url = getCityPhotoURL(cityPhotoNo, photoRefSet);
            }
        }

        @Override
        public void onClick(View view) {
            clickHandler.onClick(view);

            //Show the next city photo
            Set<String> photoRefSet = Preferences.getRefsPhotosGmap(context);
            // The index wraps around; for example, with 3 references it goes 2 → 0. The set is
            // read again here, so the bound is its current size.
            cityPhotoNo++;
            if (cityPhotoNo >= photoRefSet.size()) cityPhotoNo = 0;
            url = getCityPhotoURL(cityPhotoNo, photoRefSet);
            bindViewPhotoCity(this);
        }
    }

    // Shows the extra details of a day for a while when clicked
    class ViewHolderFutureDay extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView iconView;
        final TextView dateView;
        final TextView highTempView;
        final TextView lowTempView;
        LinearLayout linearLayout;

        ViewHolderFutureDay(View view) {
            super(view);
            iconView = view.findViewById(R.id.weather_icon);
            dateView = view.findViewById(R.id.dateView);
            highTempView = view.findViewById(R.id.high_temperature);
            lowTempView = view.findViewById(R.id.low_temperature);
            // The listener sits on the inner LinearLayout, so onClick receives that layout, and it
            // is cast to LinearLayout there.
            view.findViewById(R.id.linearLayoutFutureDay).setOnClickListener(this);
            linearLayout = view.findViewById(R.id.linearLayoutFutureDay);
        }

        /*
         * Adds the extra details to the clicked day and removes them after TIME_OF_DETAILS_VIEW
         */
        @Override
        public void onClick(View view) {
            clickHandler.onClick(view);

            // A second click while the details are shown does nothing, so only one details view is
            // added at a time.
            if (view.findViewById(R.id.extra_details) != null) return;//already there

            // getAdapterPosition returns -1 for a holder no longer in the list; moveToPosition
            // then fails and nothing is added.
            if (!cursorForecast.moveToPosition(getAdapterPosition())) return;

            LinearLayout linearLayout = (LinearLayout) view;
            final View detailsView = LayoutInflater.from(view.getContext()).inflate(R.layout.extra_details, linearLayout, false);
            linearLayout.addView(detailsView);
            bindExtrasToUI(view);
            // The details view added by this click is removed after TIME_OF_DETAILS_VIEW; a later
            // click can add it again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    linearLayout.removeView(detailsView);
                }
            }, TIME_OF_DETAILS_VIEW);
        }
    }

    /**
     * The sunrise layout holds the sun icon and the two time labels that positionSunOnHorizont
     * moves and fills.
     */
    class ViewHolderToday extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView iconView;
        ImageView sun;
        ImageView horizont;
        ImageView millView;
        TextView textViewSunrise;
        TextView textViewSunset;

        TextView textViewNow;
        TextView highTempView;
        TextView lowTempView;
        TextView descriptionView;

        View sunriseLayout;

        ViewHolderToday(View view) {
            super(view);
            iconView = view.findViewById(R.id.weather_icon);
            sun = view.findViewById(R.id.icon_sun);
            horizont = view.findViewById(R.id.horizont);
            millView = view.findViewById(R.id.mill);
            sunriseLayout = view.findViewById(R.id.sunriseLayout);

            textViewNow = view.findViewById(R.id.tempNow);
            textViewSunrise = view.findViewById(R.id.sunriseTextView);
            textViewSunset = view.findViewById(R.id.sunsetTextView);

            descriptionView = view.findViewById(R.id.weather_description);
            highTempView = view.findViewById(R.id.high_temperature);
            lowTempView = view.findViewById(R.id.low_temperature);
            view.findViewById(R.id.linearLayoutToday).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            clickHandler.onClick(v);

            final LinearLayout layout = (LinearLayout) v;
            if (layout.findViewById(R.id.extra_details) != null) return;//already there

            // Details are added only when current conditions exist, because bindTodayExtrasToUI
            // reads cursorNow without checking it.
            if (cursorNow == null || !cursorNow.moveToPosition(0)) return;

            View detailsView = LayoutInflater.from(layout.getContext()).inflate(R.layout.extra_details, layout, false);
            layout.addView(detailsView);
            bindTodayExtrasToUI(layout);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Removal happens only if the details are still attached at that point.
                    if (layout.findViewById(R.id.extra_details) != null) {
                        layout.removeView(detailsView);
                    }
                }
            }, TIME_OF_DETAILS_VIEW);
        }
    }

    /**
     * photoNo picks the animal, and soundUrl holds that animal's sound address once it is known.
     * iconPlay is shown only after the shared player is prepared.
     */
    class ViewHolderAnimals extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView imageViewAnimal;
        ImageView iconPlay;
        int photoNo;
        String soundUrl;

        ViewHolderAnimals(View view) {
            super(view);
            imageViewAnimal = view.findViewById(R.id.imageViewPhotoAnimal);
            iconPlay = view.findViewById(R.id.ic_action_play);
            // Each new holder starts at a random animal in 0 to ANIMALS.length-1.
            photoNo = new Random().nextInt(City.ANIMALS.length);
        }

        @Override
        public void onClick(View v) {
            clickHandler.onClick(v);

            // Advances to the next animal, wrapping to 0 after the last one.
            photoNo++;
            if (photoNo >= City.ANIMALS.length) {
                photoNo = 0;
            }
            iconPlay.setVisibility(View.GONE);
            // The previous animal's sound is released and its icon hidden, so neither can play
            // while the next photo and sound load.
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            soundUrl = null;
            bindViewAnimal(this);
        }
    }

    /**
     * Indexes the set through toArray, so the index refers to the set's iteration order. An empty
     * set gives null, and an index at or beyond the size throws.
     */
    private URL getCityPhotoURL(int cityPhotoNo, Set<String> photoRefSet){
        URL url = null;
        String photoRef;
        if (photoRefSet.iterator().hasNext()) {
            photoRef = (String) photoRefSet.toArray()[cityPhotoNo];
            url = NetworkUtils.buildPhotoGmapUrl(photoRef, context);
        }
        return url;
    }

    /**
     * Pausing also rewinds, so the sound starts from the beginning next time.
     */
    void onPause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            mediaPlayer.seekTo(0);
        }
    }

    /**
     * A stopped player stays referenced and must be prepared again before it can play.
     */
    void onStop() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }

    /**
     * Releases the shared player; a later play click creates a new one through prepareMediaPlayer.
     */
    void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Resolves the animal's sound to a download URL asynchronously, then prepares the shared
     * player with it.
     */
    private void tryLoadSound(final String animal, final ViewHolderAnimals viewHolder) {
        Utils.getSoundReference(animal).getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri) {
                viewHolder.soundUrl = uri.toString();
                prepareMediaPlayer(viewHolder.soundUrl, viewHolder.iconPlay);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                viewHolder.iconPlay.setVisibility(View.GONE);
                // On failure, any player left from a previous animal is released so its sound
                // cannot play for this photo.
                if(mediaPlayer!=null){
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
        });
    }

    /**
     * Reuses the shared player after reset, or creates one, and prepares it asynchronously. The
     * play icon appears only in onPrepared; playback starts only when the user clicks it.
     */
    private void prepareMediaPlayer(final String soundUrl, final ImageView iconPlay){
        if (mediaPlayer == null) mediaPlayer = new MediaPlayer();
        else mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(soundUrl);
        } catch (IOException e) {
            e.printStackTrace();
            // If the source cannot be set, the player is left idle and the play icon stays hidden.
            return;
        }
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mp) {
                // The click listener is bound to this URL, so a click after a release re-prepares
                // the same sound.
                iconPlay.setVisibility(View.VISIBLE);
                iconPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        startStopMediaPlayer(soundUrl, iconPlay);
                    }
                });
            }
        });
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);//although the documentation advises using setAudioAttributes
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
        );
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(final MediaPlayer mp) {
                // Rewinds after playback ends, so the next click plays from the start, then asks
                // MainActivity to load or show an interstitial.
                mp.seekTo(0);
                //Show an interstitial ad
                MainActivity.loadOrShowInterstitial(context);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(final MediaPlayer mp, final int what, final int extra) {
                // Releases the player and returns true, which marks the error as handled, so
                // MediaPlayer does not also call the completion listener.
                mediaPlayer.release();
                mediaPlayer = null;
                return true;
            }
        });
        // Asynchronous preparation keeps network buffering off the calling thread; onPrepared runs
        // when it finishes.
        mediaPlayer.prepareAsync();
    }

    /**
     * Starts or stops the sound; prepares the media player again if it was released.
     */
    private void startStopMediaPlayer(final String soundUrl, final ImageView iconPlay) {
        // A released player is prepared again; it only shows the icon and needs one more click to
        // play.
        if (mediaPlayer == null) {
            prepareMediaPlayer(soundUrl, iconPlay);
        } else if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            mediaPlayer.seekTo(0);
        } else {
            try {
                // start can throw if the player is not in a playable state; the player is then
                // released, so the next click prepares it again.
                mediaPlayer.start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }
}
