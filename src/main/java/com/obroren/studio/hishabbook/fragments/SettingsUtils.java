package com.obroren.studio.hishabbook.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import com.obroren.studio.hishabbook.R;

import java.text.SimpleDateFormat;

/**
 * Reads display settings from the app's default shared preferences. Each setting is keyed by a
 * string resource and falls back to a resource default when unset, except the date pattern, which
 * falls back to the device's own date pattern.
 */
public class SettingsUtils {

    // CURRENCY
    public static String getCurrencySymbol(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                context.getString(R.string.pref_key_currency),
                context.getString(R.string.india));
    }

    // NUMBER SYSTEM
    public static String getNumberPattern(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                context.getString(R.string.pref_key_number_system),
                context.getString(R.string.indian_num_format_value));

    }

    // DATE FORMAT
    public static String getDatePattern(Context context) {

        SharedPreferences dateFormatPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        String dateFormatPrefKey = context.getString(R.string.pref_key_date_format),
                systemDateFormatPattern = getSystemDatePattern(context),
                dateFormatPrefValue = dateFormatPrefs.
                        getString(dateFormatPrefKey, systemDateFormatPattern);

        // A stored value equal to the system-format marker means follow the device, so the live
        // system pattern is returned instead of the marker itself.
        return ((dateFormatPrefValue)
                .equals(context.getString(R.string.system_date_format_value)))
                ? systemDateFormatPattern
                : dateFormatPrefValue;
    }

    private static String getSystemDatePattern(Context context){
        // The cast requires the device's date format to be a SimpleDateFormat; any other
        // DateFormat subclass throws ClassCastException here.
        return ((SimpleDateFormat) DateFormat.getDateFormat(context)).
                toPattern();
    }
}
