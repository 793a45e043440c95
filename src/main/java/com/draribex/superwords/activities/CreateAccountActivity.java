/*
 * Sign-up screen. It checks the email, password and consent box, then posts the account details to
 * the server's mobilecreateaccount endpoint on a background AsyncTask. A running task is kept
 * across configuration changes through FormState and onRetainCustomNonConfigurationInstance, then
 * pointed at the new activity's onComplete in onCreate. On success the returned device token and
 * email are stored and the dictionaries open. On failure a toast shows the error message for the
 * returned code and the button is enabled again.
 */
package com.draribex.superwords.activities;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.draribex.superwords.DApplication;
import com.draribex.superwords.DServer;
import com.draribex.superwords.DUtils;
import com.draribex.superwords.R;
import com.draribex.superwords.model.CreateAccountRequestMessage;
import com.draribex.superwords.model.CreateAccountResponseMessage;
import com.draribex.superwords.model.OnRequestCompleteListener;
import com.draribex.superwords.service.SettingsService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CreateAccountActivity extends AccountActivity {
    CheckBox cb;

    /**
     * Carries the in-flight request from the old activity instance to the recreated one.
     */
    static class FormState{
        CreateAccountRequest request;
    }

    /**
     * Non-null only while a sign-up request is running; onComplete sets it back to null.
     */
    CreateAccountRequest request = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);

        Object formState = getLastCustomNonConfigurationInstance();

        if (formState != null){
            FormState m = (FormState) formState;
            request = m.request;
            if (request != null){
                // Re-points the surviving task at this new instance, so the result reaches the
                // live screen and not the destroyed one.
                request.setOnCompleteListener(new OnRequestCompleteListener<CreateAccountResponseMessage>(){
                    @Override
                    public void onRequestComplete(CreateAccountResponseMessage result){
                        CreateAccountActivity.this.onComplete(result);
                    }
                });
            }
        }

        // Must come after setContentView, since initControls looks up views in the layout.
        initControls();

        TextView t = (TextView) findViewById(R.id.create_account_hint);
        t.setText(Html.fromHtml(getResources().getString(R.string.create_account_hint)));
        // LinkMovementMethod makes the links in the HTML hint clickable.
        t.setMovementMethod(LinkMovementMethod.getInstance());
        cb = (CheckBox) findViewById(R.id.agreeCheckBox);
        Button btn = (Button) findViewById(R.id.signUpButton);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The checks run in order and the first failure shows a toast and stops: empty
                // email, an email that fails Patterns.EMAIL_ADDRESS, empty password, then the
                // consent box. Username is not checked.
                if ("".equals(getEmail())) {
                    showToast(l(R.string.Please_enter_email));
                    return;
                }

                if (!Patterns.EMAIL_ADDRESS.matcher(getEmail()).matches()) {
                    showToast(l(R.string.Email_is_wrong));
                    return;
                }

                if ("".equals(getPassword())) {
                    showToast(l(R.string.Please_enter_password));
                    return;
                }

                if (!cb.isChecked()) {
                    showToast(l(R.string.signupAgreeTheConsent));
                    return;
                }

                request = new CreateAccountRequest(new OnRequestCompleteListener<CreateAccountResponseMessage>() {
                    @Override
                    public void onRequestComplete(CreateAccountResponseMessage result) {
                        CreateAccountActivity.this.onComplete(result);
                    }
                });
                CreateAccountRequestMessage rm = new CreateAccountRequestMessage();
                rm.password = getPassword();
                rm.email = getEmail();
                rm.username = getUsername();
                // Sends the language of the current configuration's locale, which initLanguage may
                // have set from settings.
                rm.lang = getBaseContext().getResources().getConfiguration().locale.getLanguage();
                request.execute(rm);

                Button button = (Button) findViewById(R.id.signUpButton);
                // Disabling the button blocks a second request while this one runs; onComplete
                // enables it again only on failure.
                button.setEnabled(false);
                button.setText(l(R.string.loading));
            }
        });

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        FormState fs = new FormState();
        fs.request = request;
        return fs;
    }

    String getUsername(){
        return ((EditText) findViewById(R.id.username)).getText().toString();
    }

    protected void onComplete(CreateAccountResponseMessage result) {

        // After an exception, doInBackground returns res without setting it, so the branch then
        // depends on the message's initial field values.
        if (result.success){
            // On success the database version is reset to 0, the device token is stored, and the
            // returned email is saved as the user name with the logged-in flag before the
            // dictionaries open.
            DApplication.instance.setDatabaseVersion(0);
            DApplication.instance.setDeviceToken(result.device_token);

            SettingsService settingsService = getSettingsService();
            settingsService.setUserName(result.email);
            settingsService.setAlreadyLoggedIn(true);
            settingsService.saveSettings(getApplicationContext());

            DApplication.showDictionaries(this);
        } else {
            showToast(DApplication.instance.getErrorMessage(result.error_code));
            Button button = (Button) findViewById(R.id.signUpButton);
            button.setEnabled(true);
            button.setText(l(R.string.Sign_In));
        }

        // Clearing the request means a later rotation retains no finished task.
        request = null;
    }


    /**
     * Static nested class, so it holds no reference to the activity and reaches it only through
     * listener, which onCreate swaps after recreation.
     */
    static class CreateAccountRequest extends AsyncTask<CreateAccountRequestMessage, Void, CreateAccountResponseMessage> {

        OnRequestCompleteListener<CreateAccountResponseMessage> listener;

        CreateAccountRequest(OnRequestCompleteListener<CreateAccountResponseMessage> listener) {

            this.listener = listener;
        }

        void setOnCompleteListener(OnRequestCompleteListener<CreateAccountResponseMessage> listener) {

            this.listener = listener;
        }

        @Override
        protected void onPostExecute(CreateAccountResponseMessage result) {
            // onPostExecute runs on the main thread, so the listener may update views.
            listener.complete(result);
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected CreateAccountResponseMessage doInBackground(CreateAccountRequestMessage... messages) {
            CreateAccountResponseMessage res = new CreateAccountResponseMessage();

        /* Register User in the Server */
            try {

                // Form fields are email, password, the device as "manufacturer model", the build
                // fingerprint as guid, the type Android, username and lang.
                List<DUtils.RequestNameValuePair> params = new ArrayList<DUtils.RequestNameValuePair>();
                params.add(new DUtils.RequestNameValuePair("email", messages[0].email));
                params.add(new DUtils.RequestNameValuePair("password", messages[0].password));
                params.add(new DUtils.RequestNameValuePair("model", String.format("%s %s", Build.MANUFACTURER,
                        Build.MODEL)));
                params.add(new DUtils.RequestNameValuePair("guid", Build.FINGERPRINT));
                params.add(new DUtils.RequestNameValuePair("type", "Android"));
                params.add(new DUtils.RequestNameValuePair("username", messages[0].username));
                params.add(new DUtils.RequestNameValuePair("lang", messages[0].lang));

                // Posts to the server API base URL plus "mobilecreateaccount/" and parses the
                // reply as a JSON object.
                String result = DUtils.getPostData(DServer.getServerApiUrl()
                        + "mobilecreateaccount/", params);

                JSONObject jobj = new JSONObject(result);

                // An "error" key marks failure with its integer code. Otherwise device_token must
                // be present; if it is missing, getString throws and the catch below handles it.
                if (jobj.has("error")) {
                    res.success = false;
                    res.error_code = jobj.getInt("error");
                    return res;
                }

                res.device_token = jobj.getString("device_token");
                res.success = true;
                res.email = messages[0].email;

            } catch (Exception e) {

                // Any exception, whether from the network or from JSON parsing, is printed and res
                // is returned without the fields set here.
                e.printStackTrace();
            }

            return res;
        }
    }
}
