/*
 * Posts a reminder notification for one dictionary. setupDictionary loads the dictionary and a
 * batch of its words from the local database into fields, and getDictionaryName and getWords then
 * read those fields to build the title and text. Tapping the notification opens LearnActivity for
 * that dictionary in a fresh task. The channel is created at most once per instance before the
 * notification is built.
 */
package com.draribex.superwords.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.draribex.superwords.DDataSource;
import com.draribex.superwords.R;
import com.draribex.superwords.ServiceLocator;
import com.draribex.superwords.activities.LearnActivity;
import com.draribex.superwords.model.Dictionary;
import com.draribex.superwords.model.WordMeaningExt;

import java.util.List;
import java.util.Locale;

public class NotificationService {

    final String CHANNEL_ID = "superwords_notification";
    /**
     * Set before the API check, so on pre-O devices the version test also runs only once per
     * instance.
     */
    boolean channelCreated = false;
    Dictionary dictionary;
    List<WordMeaningExt> wordsToLearn;
    private void createNotificationChannel(Context ctx) {
        if (channelCreated) return;
        channelCreated = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        CharSequence name = ctx.getString(R.string.learnReminderChannelTitle);
        String description = ctx.getString(R.string.learnReminderChannelDescription);

        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(description);

        NotificationManager notificationManager = ctx.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    public void showNotification(Context ctx, long dictionaryId) {
        // Stops without posting if the dictionary id is unknown; setupDictionary must run first,
        // since getDictionaryName and getWords read the fields it fills.
        if (!setupDictionary(ctx, dictionaryId)) return;
        String dictionaryName = getDictionaryName();
        String words = getWords();

        createNotificationChannel(ctx);

        Intent intent = new Intent(ctx, LearnActivity.class);
        intent.putExtra("wordId", 0);
        intent.putExtra("dictionaryId", dictionaryId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The current time cast to int is the request code, so successive notifications get their
        // own pending intents instead of sharing one and its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, (int) System.currentTimeMillis(), intent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(String.format(Locale.getDefault(), ctx.getString(R.string.learnReminderTitle), dictionaryName))
                .setContentText(String.format(Locale.getDefault(), ctx.getString(R.string.learnReminderDescription), words))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        // getSystemService(Class) needs API 23; below M the method ends here and nothing is
        // posted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        NotificationManager notificationManager = ctx.getSystemService(NotificationManager.class);
        // The notification id also comes from the time, so a new reminder is posted beside earlier
        // ones instead of replacing them.
        notificationManager.notify((int)System.currentTimeMillis(), builder.build());

    }

    private boolean setupDictionary(Context ctx, long dictionaryId) {
        DDataSource ds = new DDataSource(ctx);
        ds.open();
        this.dictionary  = ds.getDictionaryById(dictionaryId);
        if (dictionary == null){
            ds.close();
            return false;
        }
        // Loads as many words as the words-to-learn setting asks for; the database is closed on
        // both the found and not-found paths.
        wordsToLearn = ds.getWordsForTest(ServiceLocator.getInstance().getSettingsService(ctx).getCountWordsToLearn(), dictionaryId, 0);
        ds.close();

        return true;
    }

    private String getDictionaryName(){
        return dictionary.getTitle();
    }

    private String getWords(){
        StringBuilder wordsStr = new StringBuilder();
        for (WordMeaningExt word : wordsToLearn){
            // A comma goes before every word but the first, so the words cat and dog give
            // "cat,dog"; an empty list gives an empty string.
            if (wordsStr.length() != 0) wordsStr.append(",");
            wordsStr.append(word.getWord());
        }
        return wordsStr.toString();
    }

}
