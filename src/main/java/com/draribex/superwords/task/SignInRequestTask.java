/*
 * Runs LoginRequest with the first credentials on a background thread and delivers its
 * SignInResultMessage to the listener on the main thread. setOnCompleteListener must be called
 * before the task finishes, because onPostExecute calls the listener without a null check.
 */
package com.draribex.superwords.task;

import android.os.AsyncTask;

import com.draribex.superwords.api.security.LoginRequest;
import com.draribex.superwords.model.LoginCredentials;
import com.draribex.superwords.model.OnRequestCompleteListener;
import com.draribex.superwords.model.SignInResultMessage;

public class SignInRequestTask extends AsyncTask<LoginCredentials, Void, SignInResultMessage> {

    private OnRequestCompleteListener<SignInResultMessage> listener;

    public void setOnCompleteListener(OnRequestCompleteListener<SignInResultMessage> listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(final SignInResultMessage result) {
        // Receives null when the request failed, so the listener must handle a null result.
        listener.complete(result);
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onProgressUpdate(Void... values) {
    }

    @Override
    protected SignInResultMessage doInBackground(LoginCredentials... recs) {
        try {
            LoginCredentials credentials = recs[0];
            return new LoginRequest().request(credentials);
        } catch (Throwable e) {
            // Any Throwable, errors included, becomes a null result.
            e.printStackTrace();
            return null;
        }
    }
}
