/*
 * Sends the dictionaries string given as the first parameter to the server on a background thread.
 * It passes the JSON reply to DServer, which stores the dictionaries and returns how many it
 * added, and the count reaches the notification on the main thread.
 */
package com.draribex.superwords.task;

import android.os.AsyncTask;

import com.draribex.superwords.DApplication;
import com.draribex.superwords.DServer;
import com.draribex.superwords.DUtils;
import com.draribex.superwords.activities.PublicDictionariesActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AddDictionaryTask extends AsyncTask<String, Void, Integer> {

    private final static String COPY_DICTIONARIES_URL = "copy_dictionaries_local/";

    /**
     * Read only in onPostExecute and called there without a null check, so it must be set by the
     * time the task finishes. setNotification can swap the receiver while the task runs.
     */
    private PublicDictionariesActivity.AddDictionaryNotification notification;

    public AddDictionaryTask(PublicDictionariesActivity.AddDictionaryNotification notification) {
        this.notification = notification;
    }

    public void setNotification(PublicDictionariesActivity.AddDictionaryNotification notification) {
        this.notification = notification;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // notification about complete
        notification.complete(result);
    }

    @Override
    protected void onProgressUpdate(Void... values) {
    }

    @Override
    protected Integer doInBackground(String... params) {
        // Stays 0 whenever any step throws, so the notification cannot tell a failed request from
        // a reply that added nothing.
        int cnt = 0;
        JSONObject json;
        try {

            List<DUtils.RequestNameValuePair> nvps = new ArrayList<DUtils.RequestNameValuePair>();

            // A call with no parameters throws ArrayIndexOutOfBoundsException here, which the
            // catch below turns into a result of 0.
            String selectedDictionaries = params[0];

            nvps.add(new DUtils.RequestNameValuePair("dictionaries", String.valueOf(selectedDictionaries)));

            json = DUtils.requestServer(COPY_DICTIONARIES_URL, nvps, DApplication.getDeviceToken());
            DServer server = new DServer();
            // Only reached when the request returns without throwing; a failure inside
            // addNewDictionaries also falls through to the catch and leaves cnt at 0.
            cnt = server.addNewDictionaries(json);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return cnt;
    }
}
