/*
 * A toolbar action view with previous, next and play/pause buttons that drive VoiceService. Each
 * control first writes a command constant into the static VoiceService.command field and then
 * calls startService with an intent that carries no extras, so the field is the only way the
 * service learns the command. Expanding the view schedules a start on the main-thread handler.
 * Collapsing clears that handler's queue and sends COMMAND_HALT.
 */
package com.draribex.superwords.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.view.CollapsibleActionView;

import com.draribex.superwords.R;
import com.draribex.superwords.service.VoiceService;

/**
 * Implementing CollapsibleActionView makes this view receive onActionViewExpanded and
 * onActionViewCollapsed when it is used as a menu item's action view.
 */
public class PlayerControls extends LinearLayout implements CollapsibleActionView {
    Context myContext;
    /**
     * Starts true, so the first play tap sends COMMAND_STOP and shows ic_play; this flag lives
     * only in this view and is not read back from the service.
     */
    boolean isPlaying = true;
    /**
     * Bound to the main looper so the delayed start runs on the UI thread; it is also the queue
     * that onActionViewCollapsed empties.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    public PlayerControls(Context context) {
        super(context);
        myContext = context;
        init(myContext);
    }

    public PlayerControls(Context context, AttributeSet attrs) {
        super(context, attrs);
        myContext = context;
        init(myContext);
    }

    public PlayerControls(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        myContext = context;
        init(myContext);
    }

    public PlayerControls(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        myContext = context;
        init(myContext);
    }

    public void init(Context context) {
        // Inflating with this as root attaches the layout's children to this LinearLayout and
        // returns this, so view.findViewById here and plain findViewById below search the same
        // buttons.
        View view = inflate(context, R.layout.player_controls, this);
        ImageButton bPrevious = view.findViewById(R.id.buttonPrevious);
        bPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The command must be stored before startService, because the intent carries
                // nothing and the service reads this shared static.
                VoiceService.command = VoiceService.COMMAND_PREVIOUS;
                Intent intent = new Intent(myContext, VoiceService.class);
                myContext.startService(intent);
            }
        });
        ImageButton bNext = view.findViewById(R.id.buttonNext);
        bNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VoiceService.command = VoiceService.COMMAND_NEXT;
                Intent intent = new Intent(myContext, VoiceService.class);
                myContext.startService(intent);
            }
        });

        ImageButton bPlay = findViewById(R.id.buttonPlay);
        bPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap flips isPlaying, swaps the icon and sends the matching command:
                // COMMAND_STOP when it was playing, COMMAND_START otherwise.
                if (isPlaying == true) {
                    isPlaying = false;
                    bPlay.setImageResource(R.drawable.ic_play);
                    VoiceService.command = VoiceService.COMMAND_STOP;
                    Intent intent = new Intent(myContext, VoiceService.class);
                    myContext.startService(intent);
                } else {
                    isPlaying = true;
                    bPlay.setImageResource(R.drawable.ic_pause);
                    VoiceService.command = VoiceService.COMMAND_START;
                    Intent intent = new Intent(myContext, VoiceService.class);
                    myContext.startService(intent);
                }
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public void onActionViewExpanded() {
        // Sends COMMAND_START after 500 ms, unless a collapse within that time cancels it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run () {
                Log.i("PLAYER", "expanded");

                VoiceService.command = VoiceService.COMMAND_START;
                Intent intent = new Intent(myContext, VoiceService.class);
                myContext.startService(intent);
            }
        }, 500);
    }

    @Override
    public void onActionViewCollapsed() {
        Log.i("PLAYER", "collapsed");
        // A null token removes every pending callback and message on this handler, which cancels a
        // start scheduled by expand. For example, expanding at 0 ms and collapsing at 300 ms sends
        // only COMMAND_HALT, never COMMAND_START.
        handler.removeCallbacksAndMessages(null);

        // HALT is sent even when no start was ever delivered, and isPlaying is left unchanged, so
        // the play button icon keeps whatever state it had before the collapse.
        VoiceService.command = VoiceService.COMMAND_HALT;
        Intent intent = new Intent(myContext, VoiceService.class);
        myContext.startService(intent);
    }
}
