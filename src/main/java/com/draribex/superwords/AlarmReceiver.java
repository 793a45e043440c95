package com.draribex.superwords;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BroadcastReceiver for scheduled alarms.
 * Shows a notification for the dictionary passed in the intent.
 */
public class AlarmReceiver extends BroadcastReceiver {
    
	final String DICTIONARY_ID = "dictionaryId";
	
	@Override
    public void onReceive(Context context, Intent intent) {        
        // A missing extra yields 0, which is handed to the notification service unchanged.
        long dictionaryId = intent.getLongExtra(DICTIONARY_ID, 0);
        
        ServiceLocator.getInstance().getNotificationService().showNotification(context, dictionaryId);
    }
}
