/*
 * Sign-in screen that checks the email and password are not empty, runs a SignInRequestTask in the
 * background and handles its result in onComplete. While a request runs, the button is disabled
 * and shows a loading label. A running request survives a configuration change through FormState,
 * and its listener is pointed at the new instance. On success the user name and login flag are
 * saved and the dictionaries screen opens. On failure an error message is shown and the button is
 * restored.
 */
package com.draribex.superwords.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.draribex.superwords.DApplication;
import com.draribex.superwords.R;
import com.draribex.superwords.model.LoginCredentials;
import com.draribex.superwords.model.OnRequestCompleteListener;
import com.draribex.superwords.model.SignInResultMessage;
import com.draribex.superwords.service.SettingsService;
import com.draribex.superwords.task.SignInRequestTask;

public class SignInActivity extends AccountActivity {

	SignInRequestTask request = null;

	/**
	 * Carries the running request from onRetainCustomNonConfigurationInstance to the next
	 * instance's onCreate.
	 */
	static class FormState {
		SignInRequestTask request;
		Boolean simple_mode;
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_in);

		FormState fs = (FormState) getLastCustomNonConfigurationInstance();
		if (fs != null) {
			request = fs.request;
            if (request != null) {
                // The old listener refers to the destroyed activity, so a new one delivers the
                // result to this instance.
                request.setOnCompleteListener(new OnRequestCompleteListener<SignInResultMessage>(){
                    @Override
                    public void onRequestComplete(SignInResultMessage result) {
                        onComplete(result);
                    }
                });
            }
		}

		
		initControls();

		((Button) findViewById(R.id.signInButton))
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View arg0) {

						if ("".equals(getEmail())) {
							showToast(l(R.string.Please_enter_email_or_username));
						} else if ("".equals(getPassword())) {
							showToast(l(R.string.Please_enter_password));
						} else {
                            request = new SignInRequestTask();
                            request.setOnCompleteListener(new OnRequestCompleteListener<SignInResultMessage>(){
                                @Override
                                public void onRequestComplete(SignInResultMessage result) {
                                    onComplete(result);
                                }
                            });
                            // The button is disabled while the request runs so it cannot be sent
                            // twice; onComplete restores it on failure.
                            request.execute(new LoginCredentials(getEmail(), getPassword()));
                            Button button = ((Button) findViewById(R.id.signInButton));
							button.setEnabled(false);
							button.setText(l(R.string.loading));
						}
					}
				});
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		FormState fs = new FormState();
		fs.request = request;
		return fs;
	}

	public void onComplete(SignInResultMessage sr) {
		// On success the user name and logged-in flag are saved before navigating, so they persist
		// even if this activity is finished. A request that failed outright (null) shows the
		// generic message.
		if (sr != null && sr.success) {
			SettingsService settingsService = getSettingsService();
			settingsService.setUserName(sr.email);
			settingsService.setAlreadyLoggedIn(true);
			settingsService.saveSettings(getApplicationContext());
			DApplication.instance.setDeviceToken(sr.device_token);
			DApplication.instance.setDatabaseVersion(-1);
			DApplication.instance.loadDictionariesFlag = true;
			DApplication.showDictionaries(this);
		} else {
			// A null result maps to error code 0 for the message lookup.
			showToast(DApplication.instance.getErrorMessage(sr == null ? 0 : sr.error_code));
			Button button = ((Button) findViewById(R.id.signInButton));
			button.setEnabled(true);
			button.setText(l(R.string.Sign_In));
		}

		// Cleared so a finished request is not handed to a recreated activity.
		request = null;
	}

	
}
