/*
 * Stores one weather observation in a record as a JSON string, shows it as text and an icon, and
 * lets the user edit it in a dialog or fetch it from the server by location. Weather parses and
 * writes that string, keeping temperature in Celsius and wind speed in km/h, and converts to the
 * chosen unit only for display. createWritableView keeps its text and icon views in instance
 * fields, which autoFill later updates. Its button opens WeatherDialog, which fills its widgets
 * from the stored value, reads them back on OK and writes the record. getWeather runs the server
 * request off the main thread and hands the result, or null, to a callback on the main thread.
 */
package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.sync.Server;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1014.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A form field whose record value is the JSON string built by Weather.toDbString; the autofill
 * flag passed to the constructor decides whether autoFill may fill it.
 */
public class WeatherField extends AppField {

    /**
     * Value holder for one observation. The Double fields stay null when a value is absent, so
     * absent values are neither shown nor written. tempC and windSpeedKmph are always in Celsius
     * and km/h; tempUnit and windSpeedUnit only choose how they are displayed.
     */
    public static class Weather {
        //db format is just JSON object
        public String icon;
        public String condition;
        public Double tempC;
        public String tempUnit; //celsius or fahrenheit
        public Double humidity;

        public String windDirection;//like N, NE, SW
        public Double windSpeedKmph;
        public String windSpeedUnit;

        public Weather() {}

        /**
         * A null string gives an all-null Weather. Text that is not JSON is kept whole as the
         * condition. Each key is read only when present and non-null, because isNull is also true
         * for a missing key. A typed getter that fails, e.g. "temp_c":"warm", stops the remaining
         * keys and is reported, but fields read before it are kept. Example:
         * {"temp_c":20,"temp_unit":"Celsius"} gives tempC 20.0 and tempUnit "Celsius".
         */
        public Weather(String dbStr) {
            if (dbStr != null) {
                JSONObject obj;
                try {
                    obj = new JSONObject(dbStr);
                } catch (JSONException e) {
                    //not JSON: the whole string is taken as the condition
                    condition = dbStr;
                    Log.e("", "error", e);
                    return;
                }
                try {
                    if (!obj.isNull("icon")) {
                        icon = obj.optString("icon", null);
                    }
                    if (!obj.isNull("condition")) {
                        condition = obj.optString("condition", null);
                    }

                    if (!obj.isNull("temp_c")) {
                        tempC = obj.getDouble("temp_c");
                    }
                    if (!obj.isNull("temp_unit")) {
                        tempUnit = obj.getString("temp_unit");
                    }

                    if (!obj.isNull("humidity")) {
                        humidity = obj.getDouble("humidity");
                    }
                    if (!obj.isNull("wind_direction")) {
                        windDirection = obj.getString("wind_direction");
                    }

                    if (!obj.isNull("wind_speed_kmph")) {
                        windSpeedKmph = obj.getDouble("wind_speed_kmph");
                    }
                    if (!obj.isNull("wind_speed_unit")) {
                        windSpeedUnit = obj.getString("wind_speed_unit");
                    }
                } catch (JSONException e) {
                    Log.e("", e.getMessage(), e);
                    Server.sendCrashreport(e);
                }
            }
        }

        /**
         * A null unit or "celsius" in any case returns the stored value; any other string converts
         * to Fahrenheit, e.g. 25 * 9 / 5 + 32 = 77.
         */
        public Double tempInUnit(String unit) {
            if (unit == null || "celsius".equals(unit.toLowerCase())) {
                return tempC;
            } else {
                return tempC * 9 / 5 + 32;
            }
        }

        /**
         * Same conversion as above, but driven by this object's own tempUnit. toUserString calls
         * it only when tempC is set, and tempUnit is read with no null check.
         */
        public Double tempInUnit() {
            return "celsius".equals(tempUnit.toLowerCase()) ? tempC : Double.valueOf(tempC * 9 / 5 + 32);
        }

        /**
         * A null unit or "kmph" in any case returns the stored km/h value; any other string
         * divides by 1.6. For example, 16 km/h gives 10.
         */
        public Double windSpeedInUnit(String unit) {
            if (unit == null || "kmph".equals(unit.toLowerCase())) {
                return windSpeedKmph;
            } else {
                return windSpeedKmph / 1.6;
            }
        }

        public Double windSpeedInUnit() {
            return "kmph".equals(windSpeedUnit.toLowerCase()) ? windSpeedKmph : Double.valueOf(windSpeedKmph / 1.6);
        }

        /**
         * Builds the text shown in the field. Each part is added only when its value is present,
         * and line breaks follow the temperature and humidity parts. An empty Weather gives "".
         * Example: condition "Rain", tempC 20 and tempUnit "Fahrenheit" give "Rain, 68
         * Fahrenheit\n".
         */
        public String toUserString(Context c) {
            String ret = "";
            if (condition != null) {
                ret += condition;
            }
            if (tempC != null) {
                ret += ", " + max2FractionalFormat.format(tempInUnit()) + " " + tempUnit + "\n";
            }
            if (humidity != null) {
                ret += c.getString(R.string.humidity) + ": " + max2FractionalFormat.format(humidity) + "%\n";
            }
            if (windSpeedKmph != null) {
                ret += c.getString(R.string.wind) + ": " + windDirection + " at "
                        + max2FractionalFormat.format(windSpeedInUnit()) + " " + windSpeedUnit;
            }
            return ret;
        }

        /**
         * Writes only non-null fields under the same keys the constructor reads. A string produced
         * here therefore parses back to the same values.
         */
        public String toDbString() {
            JSONObject ret = new JSONObject();
            try {
                if (icon != null) {
                    ret.put("icon", icon);
                }
                if (condition != null) {
                    ret.put("condition", condition);
                }
                if (tempC != null) {
                    ret.put("temp_c", tempC);
                }
                if (tempUnit != null) {
                    ret.put("temp_unit", tempUnit);
                }

                if (humidity != null) {
                    ret.put("humidity", humidity);
                }
                if (windDirection != null) {
                    ret.put("wind_direction", windDirection);
                }

                if (windSpeedKmph != null) {
                    ret.put("wind_speed_kmph", windSpeedKmph);
                }
                if (windSpeedUnit != null) {
                    ret.put("wind_speed_unit", windSpeedUnit);
                }
            } catch (JSONException e) {
                Log.e("", e.getMessage(), e);
                Server.sendCrashreport(e);
            }
            return ret.toString();
        }
    }

    /**
     * Shared by every display path. It prints at most two fractional digits and drops trailing
     * zeros, e.g. 68.456 gives "68.46" and 20.0 gives "20". US symbols keep the decimal point a
     * dot on every device locale, which the dialog's Double.parseDouble needs when the text is
     * read back.
     */
    private static DecimalFormat max2FractionalFormat = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));

    static {
        // With grouping off, large values such as 1234.5 print without separators, so they still
        // parse as numbers.
        max2FractionalFormat.setGroupingUsed(false);
    }

    /**
     * One preset in the icon picker. Its display name and drawable id are resolved on first use
     * and cached in the instance.
     */
    public static class Condition {
        private String name;
        private int resId;
        public String icon;
        private String translatedName;

        /**
         * Translated once through translate and cached. Later calls return the cached text
         * whatever activity is passed.
         */
        public String getName(Activity activity) {
            if (translatedName == null) {
                translatedName = translate(name, activity);
            }
            return translatedName;
        }

        /**
         * Zero means the drawable has not been looked up yet. getIdentifier also returns 0 for a
         * missing drawable, so a missing one is looked up again on every call.
         */
        public int getResId(Activity activity) {
            if (resId == 0) {
                resId = activity.getResources().getIdentifier(this.icon,
                        "drawable", activity.getPackageName());
            }
            return resId;
        }

        public Condition(String name, String icon) {
            this.name = name;
            this.icon = icon;
        }
    }

    //selectable conditions with the name of their icon drawable
    public static Condition[] conditions = new Condition[]{
            //clear, sunny
            new Condition("Sunny", "ic_weather_sunny"),
            new Condition("Clear", "ic_weather_sunny"),
            //partly cloudy
            new Condition("Mostly sunny", "ic_weather_mostly_sunny"),
            new Condition("Partly cloudy", "ic_weather_partly_cloudy"),
            //cloudy
            new Condition("Mostly cloudy", "ic_weather_mostly_cloudy"),
            new Condition("Cloudy", "ic_weather_cloudy"),
            new Condition("Overcast", "ic_weather_cloudy"),
            //shower
            new Condition("Showers", "ic_weather_showers"),
            new Condition("Scattered showers", "ic_weather_showers"),
            //storm
            new Condition("Storm", "ic_weather_storm"),
            //fog
            new Condition("Fog", "ic_weather_fog"),
            new Condition("Mist", "ic_weather_mist"),
            //rain
            new Condition("Chance of rain", "ic_weather_chance_of_rain"),
            new Condition("Light rain", "ic_weather_rain"),
            new Condition("Rain", "ic_weather_rain"),
            //storm
            new Condition("Chance of storm", "ic_weather_chance_of_storm"),
            new Condition("Thunderstorm", "ic_weather_thunderstorm"),
            new Condition("Scattered thunderstorms", "ic_weather_thunderstorm"),
            //snow
            new Condition("Chance of snow", "ic_weather_chance_of_snow"),
            new Condition("Flurries", "ic_weather_flurries"),
            new Condition("Light snow", "ic_weather_snow"),
            new Condition("Snow", "ic_weather_snow"),
            new Condition("Rain and snow", "ic_weather_rain_snow"),
            //ice, sleet
            new Condition("Icy", "ic_weather_icy"),
            new Condition("Sleet", "ic_weather_sleet")
    };


    /**
     * Turns the text into a string resource name by lowercasing it and replacing spaces with
     * underscores, so "Partly cloudy" looks up partly_cloudy. The localized text is returned if
     * that resource exists, and the input unchanged otherwise. Null passes through.
     */
    public static String translate(String str, Context c) {
        if (str == null) {
            return str;
        }
        int resId = c.getResources().getIdentifier(
                str.toLowerCase().replace(" ", "_"),
                "string", c.getPackageName());
        return resId == 0 ? str : c.getString(resId);
    }


    /**
     * The order of the strings sets the spinner positions; the temperature listener relies on
     * position 0 being Celsius and 1 being Fahrenheit.
     */
    private static ArrayAdapter<String> getSimpleAdapter(Context c, String... strings) {
        ArrayAdapter<String> aa = new ArrayAdapter<>(c, android.R.layout.simple_spinner_item);
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for (String string : strings) {
            aa.add(string);
        }
        return aa;
    }

    /**
     * Runs only when the record structure has a WeatherField, found with getFirstField(56), whose
     * autofill is on, and when the record has a location. The callback writes only if the field is
     * still empty when the answer arrives, so a value entered while the request ran is kept. A
     * null result changes nothing.
     */
    public static void autoFill(final Activity activity, final Record record) {
        final WeatherField weatherField = (WeatherField) record.recordStruct.getFirstField(56);
        if (weatherField == null || !weatherField.autofill) {
            return;
        }

        Location loc = record.getFirstLocation();
        if (loc != null) {
            getWeather(activity, loc, new WeatherCallback() {
                @Override
                public void onWeather(Weather weather) {
                    if (record.getString(weatherField, null) == null && weather != null) {
                        //there is no weather info yet
                        record.setString(weatherField, weather.toDbString());
                        // textView and icon belong to the most recent writable view; they are null
                        // if none was created, and a view that is not shown is left alone.
                        if (weatherField.textView != null && weatherField.textView.isShown()) {
                            weatherField.textView.setText(weather.toUserString(activity));
                        }

                        if (weatherField.icon != null && weatherField.icon.isShown()) {
                            if (weather.icon != null) {
                                weatherField.icon.setImageResource(activity.getResources().getIdentifier(
                                        weather.icon, "drawable", activity.getPackageName()));
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Sends an action with the coordinates through Server.sendRequestSlow on a background thread,
     * takes the "weather" object from the answer and parses it with the Weather constructor. Any
     * exception, including a missing "weather" key, yields null. onPostExecute delivers the result
     * on the main thread, so callbacks may update views.
     */
    public static void getWeather(final Context context, final Location location, final WeatherCallback callback) {
        new AsyncTask<Void, Void, Weather>() {
            @Override
            protected Weather doInBackground(Void... arg0) {
                Weather ret;
                try {
                    JSONObject json = new JSONObject();
                    json.put("action", "get_weather");
                    json.put("latitude", location.getLatitude());
                    json.put("longitude", location.getLongitude());
                    json = Server.sendRequestSlow(json);
                    json = json.getJSONObject("weather");
                    ret = new Weather(json.toString());
                    // The condition is translated before it is returned, so the stored value
                    // already holds the localized text.
                    ret.condition = translate(ret.condition, context);
                } catch (Exception e) {
                    ret = null;
                }
                return ret;
            }

            @Override
            protected void onPostExecute(Weather result) {
                callback.onWeather(result);
            }
        }.execute();
    }

    public interface WeatherCallback {
        void onWeather(Weather weather);
    }

    /**
     * The constructor passes the field settings on to AppField, with null in the one slot this
     * field does not supply.
     */
    public WeatherField(AppFieldGroup parent, int id, Integer appEnumId, String name, String help, int type_id, int reqlevel, boolean autofill, Integer subAppStructId, Integer contactFieldId) {
        super(parent, id, appEnumId, name, help, type_id, reqlevel, autofill, null, subAppStructId, contactFieldId);
    }

    /**
     * Set by createWritableView and read by autoFill; they refer to the latest writable view only.
     */
    private ImageView icon;
    private TextView textView;

    /**
     * The stored string is rendered once when the view is built. Each click on the dialog button
     * reads the record again, so the dialog starts from the current value, including anything
     * written by autoFill or an earlier dialog.
     */
    @Override
    public View createWritableView(final Activity activity, final Record record) {
        LinearLayout ll = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.field_weather, null);
        setTitle(ll);
        textView = (TextView) ll.findViewById(R.id.text);
        textView.setTypeface(MainActivity.font);


        String dbStr = record.getString(this, null);
        // An empty field gives a null string, hence an all-null Weather, empty text and no icon.
        Weather weather = new Weather(dbStr);

        textView.setText(weather.toUserString(activity));

        icon = ((ImageView) ll.findViewById(R.id.icon));
        if (weather.icon != null) {
            icon.setImageResource(activity.getResources().getIdentifier(
                    weather.icon, "drawable", activity.getPackageName()));
        }

        final ImageButton addButton = ((ImageButton) ll.findViewById(R.id.dialogButton));
        addButton.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View v) {
                                             WeatherDialog weatherDialog = new WeatherDialog(activity,
                                                     record, textView, icon, new Weather(record.getString(WeatherField.this, null)));
                                             weatherDialog.show();
                                         }
                                     }
        );

        return ll;
    }

    /**
     * Renders the same way as the writable view, but keeps its views local, so autoFill never
     * updates them. The dialog button is hidden.
     */
    @Override
    public View createReadonlyView(final Activity activity, final Record record) {

        LinearLayout ll = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.field_weather, null);
        setTitle(ll);


        TextView textView = (TextView) ll.findViewById(R.id.text);
        textView.setTypeface(MainActivity.font);

        String dbStr = record.getString(this, null);
        Weather weather = new Weather(dbStr);

        textView.setText(weather.toUserString(activity));
        ImageView icon = ((ImageView) ll.findViewById(R.id.icon));
        if (weather.icon != null) {
            icon.setImageResource(activity.getResources().getIdentifier(
                    weather.icon, "drawable", activity.getPackageName()));
        }

        ll.findViewById(R.id.dialogButton).setVisibility(View.GONE);
        return ll;
    }

    /**
     * An inner class so that OK can store into the enclosing field through WeatherField.this. The
     * constructor finds the widgets, wires them in init and then fills them in fromWeather; that
     * order matters because both steps use the widgets.
     */
    public class WeatherDialog extends Dialog {
        private Spinner tempSpinner;
        private EditText tempEditText;
        private EditText windEditText;
        private Spinner windSpinner;
        private Spinner windSpeedUnitSpinner;
        private EditText humidityEditText;
        private AutoCompleteTextView conditionEditText;

        private Button autoButton;
        private Button okButton;
        private Button cancelButton;
        private ImageButton iconButton;

        /**
         * Drawable name of the chosen icon; it stays null until the loaded weather or the icon
         * picker sets it.
         */
        private String icon;
        private LinearLayout ll;

        private final Activity activity;
        private final Record record;
        private final TextView textView;
        private final ImageView iconView;

        /**
         * Matches the item labels ignoring case, so "celsius" selects "Celsius". A null or
         * unmatched value leaves the current selection as it is.
         */
        private void select(Spinner spinner, String value) {
            if (value == null) {
                return;
            }
            for (int i = 0; i < spinner.getCount(); i++) {
                if (value.equalsIgnoreCase(spinner.getItemAtPosition(i).toString())) {
                    spinner.setSelection(i);
                    return;
                }
            }
        }

        /**
         * Copies only non-null values into the widgets, so weather fetched by the auto button
         * merges into what is already shown. The temperature unit is selected before the
         * temperature text is written, because the conversion reads the selected label.
         */
        private void fromWeather(Weather weather) {
            if (weather != null) {
                if (weather.icon != null) {
                    this.icon = weather.icon;
                    iconButton.setImageResource(activity.getResources().getIdentifier(
                            weather.icon, "drawable", activity.getPackageName()));
                }
                if (weather.condition != null) {
                    conditionEditText.setText(weather.condition);
                }
                if (weather.tempUnit != null) {
                    select(tempSpinner, weather.tempUnit);
                    // Recording the position here makes the spinner's later selection callback see
                    // no change, so it does not convert the value just filled in.
                    oldTempSpinnerPos = tempSpinner.getSelectedItemPosition();
                }
                if (weather.tempC != null) {
                    // Example: tempC 20 with "Fahrenheit" selected gives tempInUnit 68, which is
                    // shown as "68".
                    tempEditText.setText(max2FractionalFormat.format(weather.tempInUnit(tempSpinner.getSelectedItem().toString())));
                }

                if (weather.humidity != null) {
                    humidityEditText.setText(max2FractionalFormat.format(weather.humidity));
                }
                if (weather.windDirection != null) {
                    select(windSpinner, weather.windDirection);
                }

                if (weather.windSpeedUnit != null) {
                    select(windSpeedUnitSpinner, weather.windSpeedUnit);
                }
                if (weather.windSpeedKmph != null) {
                    // The wind speed field is filled in the unit windSpeedUnitSpinner shows.
                    windEditText.setText(max2FractionalFormat.format(weather.windSpeedInUnit(windSpeedUnitSpinner.getSelectedItem().toString())));
                }
            }
        }


        /**
         * Reads the widgets back into canonical units. A number field that is empty or does not
         * parse leaves its value null, so it is left out of the stored JSON. The condition is
         * always set, possibly to "". Wind direction and both units always come from the spinners.
         */
        private Weather toWeather() {
            Weather ret = new Weather();
            ret.condition = conditionEditText.getText().toString();
            ret.icon = icon;
            ret.tempUnit = tempSpinner.getSelectedItem().toString();
            try {
                ret.tempC = Double.parseDouble(tempEditText.getText().toString());
                // The exact spinner label is compared. For example, 68 entered in Fahrenheit is
                // stored as (68 - 32) * 5 / 9 = 20.
                if ("Fahrenheit".equals(ret.tempUnit)) {
                    ret.tempC = (ret.tempC - 32) * 5 / 9;
                }
            } catch (NumberFormatException e) {
            }
            try {
                ret.humidity = Double.parseDouble(humidityEditText.getText().toString());
            } catch (NumberFormatException e) {
            }
            ret.windDirection = windSpinner.getSelectedItem().toString();
            ret.windSpeedUnit = windSpeedUnitSpinner.getSelectedItem().toString();
            try {
                ret.windSpeedKmph = Double.parseDouble(windEditText.getText().toString());
                // A value entered in mph is stored in km/h, multiplied by 1.6; the comparison
                // matches the exact spinner label "mph".
                if ("mph".equals(ret.windSpeedUnit)) {
                    ret.windSpeedKmph = ret.windSpeedKmph * 1.6;
                }
            } catch (NumberFormatException e) {
            }

            return ret;
        }

        private int oldTempSpinnerPos;//we save it so we know whether it was really changed, or this is the initial call

        /**
         * Sets the spinner contents and the listeners. The order of the adapter labels gives the
         * positions that the temperature listener and select depend on.
         */
        private void init() {
            tempSpinner.setPrompt(activity.getString(R.string.temperature_unit));
            tempSpinner.setAdapter(getSimpleAdapter(activity, "Celsius", "Fahrenheit"));

            windSpinner.setPrompt(activity.getString(R.string.wind_direction));
            windSpinner.setAdapter(getSimpleAdapter(activity,
                    "N", "NE", "E", "SE", "S", "SW", "W", "NW"));

            windSpeedUnitSpinner.setPrompt(activity.getString(R.string.wind_speed_unit));
            windSpeedUnitSpinner.setAdapter(getSimpleAdapter(activity,
                    "kmph", "mph"));

            iconButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showIconDialog();
                }
            });

            // Fires on user changes and also when the spinner first settles on its selection.
            // Comparing with oldTempSpinnerPos keeps that first call from converting the value
            // already shown.
            tempSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        double d = Double.parseDouble(tempEditText.getText().toString());
                        // The text is converted only when the position really differs from the
                        // last one; e.g. 20 typed while on Celsius, switching to Fahrenheit gives
                        // 20 * 9 / 5 + 32 = 68. Unparsable text is not converted, but the new
                        // position is kept.
                        if (i == 0 && oldTempSpinnerPos != i) {//changed to Celsius
                            tempEditText.setText(max2FractionalFormat.format((d - 32) * 5 / 9));
                        } else if (i == 1 && oldTempSpinnerPos != i) {//changed to Fahrenheit
                            tempEditText.setText(max2FractionalFormat.format(d * 9 / 5 + 32));
                        }
                        oldTempSpinnerPos = i;
                    } catch (NumberFormatException e) {
                        oldTempSpinnerPos = i;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // The auto button is hidden when getFirstField(50) finds no field in the record
            // structure.
            if (record.recordStruct.getFirstField(50) == null) {
                autoButton.setVisibility(View.GONE);
            }

            // Needs a record location; without one an alert is shown instead. A fetched result is
            // merged through fromWeather, and a null result shows a download error.
            autoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Location loc = record.getFirstLocation();
                    if (loc != null) {
                        getWeather(activity, loc, new WeatherCallback() {
                            @Override
                            public void onWeather(Weather weather) {
                                if (weather != null) {
                                    fromWeather(weather);
                                } else {
                                    //error
                                    Util.showAlert(activity, WeatherDialog.this.getContext().getString(R.string.could_not_download_weather_information));
                                }
                            }
                        });
                    } else {
                        Util.showAlert(activity, WeatherDialog.this.getContext().getString(R.string.automatic_weather_info_needs_gps_internet_connection));
                    }
                }
            });

            // Stores the edited weather and refreshes the field's text and icon. When no icon was
            // chosen, the icon view keeps its previous image.
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Weather weather = toWeather();
                    record.setString(WeatherField.this, weather.toDbString());
                    textView.setText(weather.toUserString(activity));
                    if (WeatherDialog.this.icon != null) {
                        iconView.setImageResource(activity.getResources().getIdentifier(
                                WeatherDialog.this.icon, "drawable", activity.getPackageName()));
                    }
                    dismiss();
                }
            });

            // Closes the dialog without touching the record.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        }

        /**
         * The adapter is created with layout 0 and never holds items; getView and getCount draw
         * straight from the conditions array. Picking a preset sets only the condition text and
         * the icon, and leaves the numbers untouched.
         */
        private void showIconDialog() {
            final ArrayAdapter<Pair<String, String>> arrayAdapter = new ArrayAdapter<Pair<String, String>>(activity, 0) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        // A recycled row is reused and only gets new text and image.
                        convertView = getLayoutInflater().inflate(R.layout.spinner_image, null);
                    }
                    final TextView textView = (TextView) convertView.findViewById(R.id.textView);
                    final ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
                    textView.setText(conditions[position].getName(activity));
                    imageView.setImageResource(conditions[position].getResId(activity));
                    return convertView;
                }

                @Override
                public int getCount() {
                    return conditions.length;
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final Condition cond = conditions[which];
                    conditionEditText.setText(cond.getName(activity));
                    icon = cond.icon;
                    iconButton.setImageResource(activity.getResources().getIdentifier(
                            WeatherDialog.this.icon, "drawable", activity.getPackageName()));
                    dialog.dismiss();
                }
            });
            builder.show();
        }


        /**
         * The layout is inflated and searched for widgets before init and fromWeather, and it
         * becomes the content only after it is filled.
         */
        protected WeatherDialog(final Activity activity, final Record record, final TextView textView, final ImageView icon, Weather weather) {
            super(activity);
            this.activity = activity;
            this.record = record;
            this.textView = textView;
            this.iconView = icon;

            setTitle(R.string.weather);

            ll = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.dialog_weather, null);

            findViews();

            init();
            fromWeather(weather);
            setContentView(ll);
        }

        /**
         * The condition box is found under the id conditionSpinner, and the wind speed unit
         * spinner under windSpinner2.
         */
        private void findViews() {
            conditionEditText = (AutoCompleteTextView) ll.findViewById(R.id.conditionSpinner);

            tempEditText = (EditText) ll.findViewById(R.id.tempEditText);
            tempSpinner = (Spinner) ll.findViewById(R.id.tempSpinner);

            humidityEditText = (EditText) ll.findViewById(R.id.humidityEditText);

            windSpinner = (Spinner) ll.findViewById(R.id.windSpinner);
            windEditText = (EditText) ll.findViewById(R.id.windEditText);
            windSpeedUnitSpinner = (Spinner) ll.findViewById(R.id.windSpinner2);

            iconButton = (ImageButton) ll.findViewById(R.id.iconButton);

            autoButton = (Button) ll.findViewById(R.id.autoButton);
            okButton = (Button) ll.findViewById(R.id.okButton);
            cancelButton = (Button) ll.findViewById(R.id.cancelButton);
        }
    }

}
