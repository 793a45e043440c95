/*
 * Schedules one exact wake-up alarm per dictionary, which broadcasts to AlarmReceiver with the
 * dictionary id as an extra. A map from dictionary id to the alarm's request code is kept in a
 * private file, so scheduling again for the same dictionary first cancels the earlier alarm. The
 * whole map is read at the start of each call and rewritten before the new alarm is set.
 */
package com.draribex.superwords.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.draribex.superwords.AlarmReceiver;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.HashMap;

public class ReminderService {

    final String DICTIONARY_ID = "dictionaryId";
    final String REMINDER_FILENAME = "reminder_elements";

    public void scheduleReminder(Context context, long dictionaryId, long delay) {
        // A zero delay schedules nothing and leaves any existing alarm for the dictionary in
        // place.
        if (delay == 0) return;

        HashMap<Long, Integer> reminders = getReminders(context);
        if (reminders.containsKey(dictionaryId)) {
            Integer k = reminders.get(dictionaryId);
            // Cancelling rebuilds a pending intent with the same stored request code and target;
            // intent matching ignores extras, so this finds the alarm set earlier without the
            // dictionary id.
            cancelReminder(k, context);
        }

        // The current time truncated to int is the request code; it is stored in the map so the
        // alarm can be cancelled on the next call.
        int notificationId = (int) System.currentTimeMillis();
        reminders.put(dictionaryId, notificationId);
        saveCache(reminders, context);

        Intent intent =  new Intent(context, AlarmReceiver.class);
        intent.putExtra(DICTIONARY_ID, dictionaryId);

        PendingIntent pIntent = PendingIntent.getBroadcast(context.getApplicationContext(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (alarmManager != null) {
            long alarmTimeAtUTC = System.currentTimeMillis() + delay;
            // Alarms are set only on KitKat and later; on older versions the map is still updated
            // but nothing fires.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTimeAtUTC, pIntent);
            }
        }

    }

    private void cancelReminder(Integer value, Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);

        PendingIntent pIntent = PendingIntent.getBroadcast(context.getApplicationContext(), value, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (alarmManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.cancel(pIntent);
            }
        }
    }

    private HashMap<Long, Integer> getReminders(Context context) {
        HashMap<Long, Integer> result = new HashMap<>();
        try {
            FileInputStream input = context.getApplicationContext().openFileInput(REMINDER_FILENAME);

            ObjectInputStream ois = new ObjectInputStream(input);
            // Any failure, including a missing file on first use, leaves the empty map, so earlier
            // entries are dropped on the next save.
            result = (HashMap<Long, Integer>)ois.readObject();
            ois.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }

        return result;
    }

    /**
     * MODE_PRIVATE replaces the whole file on each save.
     */
    private void saveCache(HashMap<Long, Integer> elements, Context context) {
        try {
            FileOutputStream output = context.openFileOutput(REMINDER_FILENAME, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(output);
            oos.writeObject(elements);
            oos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

}
