/*
 * Converts values Room cannot store directly into text columns and back. Dates are stored as
 * timestamp text, times through java.sql.Time, integer lists as comma-joined text and string maps
 * as JSON. Each writer has a matching reader, and null maps to null in both directions.
 */
package com.lannevex.reklamoid.services.data;

import android.arch.persistence.room.TypeConverter;
import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.sql.Time;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public class Converter {
    /**
     * The pattern has no zone and no milliseconds, so a date is written and read in the device's
     * default time zone and any sub-second part is lost.
     */
    public static final String DatePattern = "yyyy-MM-dd'T'HH:mm:ss";

    @TypeConverter
    public static Date fromDateString(String value) {
        if (value == null || value.isEmpty()) return null;

        SimpleDateFormat dateFormat = new SimpleDateFormat(DatePattern, Locale.US);
        Date result;
        try {
            result = dateFormat.parse(value);
        } catch (ParseException e) {
            // A malformed stored value becomes the current time instead of failing the read.
            result= Calendar.getInstance().getTime();
        }

        return result;
    }

    @TypeConverter
    public static String fromDate(Date date) {
        if (date == null) return null;
        return new SimpleDateFormat(DatePattern, Locale.US).format(date);
    }

    @TypeConverter
    public static Time fromString(String value) {
        if (value == null || value.isEmpty()) return null;
        // Expects "hh:mm:ss", the same form fromTime writes. Any other text makes valueOf throw
        // IllegalArgumentException.
        return Time.valueOf(value);
    }

    @TypeConverter
    public static String fromTime(Time date) {
        if (date == null) return null;
        return date.toString();
    }

    @TypeConverter
    public static String fromIntegerList(List<Integer> value) {
        if (value == null) return null;
        // An empty list becomes "" and a null list becomes null, so the reader can tell them
        // apart. For example, [3, 7, 12] is stored as "3,7,12".
        if (value.isEmpty()) return "";
        return TextUtils.join(",", value);
    }

    @TypeConverter
    public static String fromLinkedHashMap(LinkedHashMap<String, String> value) {
        if (value == null) return null;
        // Gson keeps the map's insertion order in the JSON object, so a map with a→1 then b→2
        // becomes {"a":"1","b":"2"}.
        Type type = new TypeToken<LinkedHashMap<String,String>>(){}.getType();
        return new GsonBuilder().create().toJson(value, type);
    }

    @TypeConverter
    public List<Integer> fromIntegerListString(String value) {
        if (value == null) return null;
        if (value.isEmpty()) return new ArrayList<>();
        List<Integer> list = new ArrayList<>();
        // Each piece must be a plain integer. A piece such as " 7" from "3, 7" throws
        // NumberFormatException.
        for (String val: value.split(","))
            list.add(Integer.valueOf(val));
        return list;
    }

    @TypeConverter
    public LinkedHashMap<String, String> fromLinkedHashMapString(String value) {
        if (value == null) return null;
        // Empty text yields an empty map without going through Gson.
        if (value.isEmpty()) return new LinkedHashMap<>();
        Type type = new TypeToken<LinkedHashMap<String,String>>(){}.getType();
        return new GsonBuilder().create().fromJson(value, type);
    }
}
