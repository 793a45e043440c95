package com.draribex.superwords.tts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.draribex.superwords.service.VoiceService;

/**
 * Turns each playback broadcast into a command for VoiceService: start COMMAND_START, pause
 * COMMAND_STOP, next COMMAND_NEXT, previous COMMAND_PREVIOUS, stop COMMAND_HALT. The command goes
 * through a static field instead of the intent, so it is written before startService. A later
 * broadcast overwrites it. Unknown actions do nothing.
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
            VoiceService.command = VoiceService.COMMAND_START;
            context.startService(new Intent(context, VoiceService.class));
        }
        if (ACTION_PLAYING_PAUSE.equals(intentAction)) {
            VoiceService.command = VoiceService.COMMAND_STOP;
            context.startService(new Intent(context, VoiceService.class));
        }
        if (ACTION_PLAYING_NEXT.equals(intentAction)) {
            VoiceService.command = VoiceService.COMMAND_NEXT;
            context.startService(new Intent(context, VoiceService.class));
        }
        if (ACTION_PLAYING_PREVIOUS.equals(intentAction)) {
            VoiceService.command = VoiceService.COMMAND_PREVIOUS;
            context.startService(new Intent(context, VoiceService.class));
        }
        if (ACTION_PLAYING_STOP.equals(intentAction)) {
            VoiceService.command = VoiceService.COMMAND_HALT;
            context.startService(new Intent(context, VoiceService.class));
        }
    }
}
