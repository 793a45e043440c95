/*
 * Runs a foreground service that drives a VoiceReader for the current dictionary. The action a
 * start request performs is taken from the static command field, not from the intent, so the field
 * must be set before the service is started. onCreate builds the channel, the reader and a custom
 * notification whose buttons send explicit broadcasts carrying playback action strings. A start
 * command promotes the service with that notification, and a halt command stops the reader and
 * then the service.
 */
package com.draribex.superwords.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.draribex.superwords.DApplication;
import com.draribex.superwords.R;
import com.draribex.superwords.activities.DictionariesActivity;
import com.draribex.superwords.tts.VoiceReader;

public class VoiceService extends Service {

    public static final int COMMAND_START = 1;
    public static final int COMMAND_STOP = 2;
    public static final int COMMAND_NEXT = 3;
    public static final int COMMAND_PREVIOUS = 4;
    public static final int COMMAND_HALT = 5;


    /**
     * Static and shared across instances; it defaults to start, so a start request with no command
     * set begins playback.
     */
    public static int command = COMMAND_START;

    /**
     * Notification id passed to startForeground.
     */
    final int SERVICE_ID = 1099;
    final String CHANNEL_ID = "VoiceServiceChanelID";
    VoiceReader voiceReader;
    NotificationCompat.Builder customNotification;


    @Override
    public void onCreate() {
        createNotificationChannel();
        // The dictionary is taken from DApplication once, when the service is created.
        voiceReader = new VoiceReader(VoiceService.this, DApplication.currentDictionary);
        createNotificationMessage();
    }

    private PendingIntent createPendingIntent(String action){
        // All buttons share request code 0; their different action strings keep the pending
        // intents distinct. The package makes each broadcast explicit, so it reaches the
        // manifest's receiver.
        return PendingIntent.getBroadcast(this, 0, new Intent(action).setPackage(getPackageName()), 0);
    }

    private void createNotificationMessage() {
        // Tapping the notification body opens DictionariesActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, DictionariesActivity.class), 0);

        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_small);
        contentView.setOnClickPendingIntent(R.id.notificationStopButton, createPendingIntent("com.draribex.superwords.tts.PLAYING_STOP"));
        contentView.setOnClickPendingIntent(R.id.notificationPauseButton, createPendingIntent("com.draribex.superwords.tts.PLAYING_PAUSE"));
        contentView.setOnClickPendingIntent(R.id.notificationNextButton, createPendingIntent("com.draribex.superwords.tts.PLAYING_NEXT"));
        contentView.setOnClickPendingIntent(R.id.notificationPreviousButton, createPendingIntent("com.draribex.superwords.tts.PLAYING_PREVIOUS"));
        contentView.setOnClickPendingIntent(R.id.notificationPlayButton, createPendingIntent("com.draribex.superwords.tts.PLAYING_START"));

        customNotification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setSmallIcon(R.drawable.icon)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(contentView)
                .setContentIntent(contentIntent);
    }


    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.SuperWords);
            String description = getString(R.string.SuperWords);
            // Low importance keeps the ongoing playback notification from making a sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(command == COMMAND_START){
            // startForeground runs only for the start command; the other commands act on the
            // reader created in onCreate.
            startForeground(SERVICE_ID, customNotification.build());
            voiceReader.start();
        }else if(command == COMMAND_STOP){
            voiceReader.stop();
        }else if(command == COMMAND_NEXT){
            voiceReader.next();
        }else if(command == COMMAND_PREVIOUS){
            voiceReader.previous();
        }else if(command == COMMAND_HALT){
            voiceReader.halt();
            stopSelf();
        }
        // START_STICKY asks the system to restart the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Passing true removes the notification as the service leaves the foreground.
        stopForeground(true);
    }


    /**
     * Only started, never bound; returning null refuses binding.
     */
    @Override public IBinder onBind(Intent arg0) {
        return null;
    }
}
