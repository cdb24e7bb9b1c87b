/*
 * Holds the alarm list in memory and converts it to and from one JSON string under the alarm_macro
 * key of the default shared preferences. Times are integers in HHMM form; formatTime displays them
 * and addMinutesToTime shifts them, wrapping at midnight. load replaces the list contents and
 * returns that same list object, so callers share it with AlarmScheduler; save writes whatever
 * list it is given.
 */
package com.welrovio.alarm;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import app.autostart.MacroFiles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import model.Alarm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.touch.macro.Logger;

/* Loads and saves the alarm list in the shared preferences. */
public class AlarmStorage {
    List<Alarm> alarms = new ArrayList<>();

    /**
     * Example: 930 gives 9:30 and 5 gives 0:05.
     */
    public static String formatTime(int t) {
        return  String.format(
                Locale.getDefault(),
                "%d:%02d",
                t / 100,
                t % 100
        );
    }

    static int addMinutesToTime(int time, int minutesToAdd) {
        int hour = time / 100;
        int min = time % 100;

        // Example: 2350 plus 130 gives 50 + 10 = 60 minutes, so the hour becomes 23 + 2 + 1 = 26
        // and the minute 0; the wrap to 24 hours yields 200, shown as 2:00.
        int totalMinutes = min + minutesToAdd % 60;
        hour += minutesToAdd / 60 + totalMinutes / 60;
        min = totalMinutes % 60;

        hour %= 24;

        return hour * 100 + min;
    }

    public void clearAlarms() {
        alarms.clear();
    }

    public List load(Context context,boolean includeDisable) {
        SharedPreferences sharedPreferences =  PreferenceManager.getDefaultSharedPreferences(context);
        String jsonString = sharedPreferences.getString("alarm_macro", "");
        // Cleared before parsing, so an absent or empty stored string yields an empty list.
        alarms.clear();

        if (!jsonString.isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);

                // A missing count, list or item field throws JSONException, and the catch keeps
                // the items read before the failure.
                int count = jsonObject.getInt("count");
                JSONArray jsonArray = jsonObject.getJSONArray("list");

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObjectItem = jsonArray.getJSONObject(i);
                    Alarm alarm = new Alarm();

                    alarm.name = jsonObjectItem.getString("name");
                    alarm.macroFile = jsonObjectItem.getString("macroFile");
                    alarm.startTime = jsonObjectItem.getInt("startTime");
                    alarm.uptime = jsonObjectItem.getInt("uptime");
                    alarm.enabled = jsonObjectItem.getBoolean("enable");
                    alarm.error = jsonObjectItem.getBoolean("error");
                    // An entry whose macro file no longer exists is treated as disabled, so a load
                    // with includeDisable false drops it.
                    if (!MacroFiles.macroFileExists(alarm.macroFile))
                        alarm.enabled = false ;

                    Logger.logInfo("ContentValues", "load: " + alarm.name + ": " + formatTime(alarm.startTime)+" uptime: " + alarm.uptime) ;
                    // With includeDisable false only enabled entries are kept; with true every
                    // entry is kept.
                    if (!includeDisable && alarm.enabled) alarms.add(alarm) ;
                    else if (includeDisable)
                        alarms.add(alarm) ;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Sorted with Alarm's own ordering, which sets the order in which findAlarm meets
        // duplicate start times.
        Collections.sort(alarms);

        return alarms ;
    }

    /**
     * Elements must be Alarm objects, or the cast fails; apply writes to storage in the
     * background.
     */
    public void save(Context context, List alarms) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("alarm", "alarm");
            jsonObject.put("count", alarms.size());

            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < alarms.size(); i++) {
                Alarm alarm = (Alarm) alarms.get(i);
                JSONObject jsonObjectItem = new JSONObject();

                jsonObjectItem.put("name", alarm.name);
                jsonObjectItem.put("macroFile", alarm.macroFile);
                jsonObjectItem.put("startTime", alarm.startTime);
                jsonObjectItem.put("uptime", alarm.uptime);
                jsonObjectItem.put("enable", alarm.enabled);
                jsonObjectItem.put("error", alarm.error);

                jsonArray.put(jsonObjectItem);
            }
            jsonObject.put("list", jsonArray);

            String jsonString = jsonObject.toString();
            editor.putString("alarm_macro", jsonString);
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
