package com.draribex.superwords.tts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.draribex.superwords.service.VoiceService;

/**
 * Turns each playback broadcast into a numeric command for VoiceService: start 1, pause 2, next 3,
 * previous 4, stop 5. The command goes through a static field instead of the intent, so it is
 * written before startService. A later broadcast overwrites it. Unknown actions do nothing.
 */
public class MediaButtonsReceiver extends BroadcastReceiver {

    public static final String ACTION_PLAYING_START = "com.draribex.superwords.tts.PLAYING_START";
    public static final String ACTION_PLAYING_PAUSE = "com.draribex.superwords.tts.PLAYING_PAUSE";
    public static final String ACTION_PLAYING_NEXT = "com.draribex.superwords.tts.PLAYING_NEXT";
    public static final String ACTION_PLAYING_PREVIOUS = "com.draribex.superwords.tts.PLAYING_PREVIOUS";
    public static final String ACTION_PLAYING_STOP = "com.draribex.superwords.tts.PLAYING_STOP";

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        if (ACTION_PLAYING_START.equals(intentAction)) {
            VoiceService.command = 1;
            context.startService(new Intent(context, VoiceService.class));
        }
        if (ACTION_PLAYING_PAUSE.equals(intentAction)) {
            VoiceService.command = 2;
            context.startService(new Intent(context, VoiceService.class));
        }
        if (ACTION_PLAYING_NEXT.equals(intentAction)) {
            VoiceService.command = 3;
            context.startService(new Intent(context, VoiceService.class));
        }
        if (ACTION_PLAYING_PREVIOUS.equals(intentAction)) {
            VoiceService.command = 4;
            context.startService(new Intent(context, VoiceService.class));
        }
        if (ACTION_PLAYING_STOP.equals(intentAction)) {
            VoiceService.command = 5;
            context.startService(new Intent(context, VoiceService.class));
        }
    }
}
