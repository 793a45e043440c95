/*
 * Sign-up screen built on the account form. After checking the email and password locally, it
 * sends an asynchronous create-account request and disables the sign-up button until a reply
 * arrives. The pending request and the input mode are kept across configuration changes, and the
 * new activity instance re-attaches itself as the listener. On success, onComplete stores the
 * returned device token and user settings; otherwise it shows the mapped error and re-enables the
 * button.
 */
package com.draribex.superwords;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.draribex.superwords.model.CreateAccountRequestMessage;
import com.draribex.superwords.model.CreateAccountResponseMessage;
import com.draribex.superwords.model.OnRequestCompleteListener;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class CreateAccountActivity extends AccountActivity {

	CreateAccountRequest request = null;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.create_account);

		// Non-null only when the activity is recreated after a configuration change, in which case
		// it holds the FormState returned by onRetainCustomNonConfigurationInstance.
		final Object data = getLastCustomNonConfigurationInstance();
		if (data != null) {
			final FormState state = (FormState) data;
			// Restored before initControls, which may still set it to false when no email accounts
			// are found.
			simple_mode = state.simple_mode;

			request = state.request;
			if (request != null) { //pass the listener again so results reach this activity instance
				request.setOnCompleteListener(new OnRequestCompleteListener<CreateAccountResponseMessage>(){
						   @Override
							public void onRequestComplete(CreateAccountResponseMessage response) {
								CreateAccountActivity.this.onComplete(response);
						   }
					});
			}
		}

		initControls();

		TextView tw = (TextView) findViewById(R.id.create_account_hint);
		tw.setText(Html.fromHtml(
		getResources().getString(R.string.create_account_hint))
		);
		tw.setMovementMethod(LinkMovementMethod.getInstance());

		
		final Button button = (Button) findViewById(R.id.signUpButton);

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checks run in order: empty email, email format, empty password. The first
				// failure shows a toast and stops.
				if (getEmail().equals("")) {
					showToast(l(R.string.Please_enter_email));
					return;
				}

				final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
				if (!emailPattern.matcher(getEmail()).matches()){
					showToast(l(R.string.Email_is_wrong));
					return;
				}

				if (getPassword().equals("")) {
					showToast(l(R.string.Please_enter_password));
					return;
				}

				request = new CreateAccountRequest(new OnRequestCompleteListener<CreateAccountResponseMessage>() {
					@Override
					public void onRequestComplete(CreateAccountResponseMessage response) {
						CreateAccountActivity.this.onComplete(response);
					}
				});
				CreateAccountRequestMessage obj = new CreateAccountRequestMessage();
				obj.password = getPassword();
				obj.email = getEmail();
				obj.username = getUsername();
				// The device locale's language code, such as "en", is sent with the request.
				obj.lang = getBaseContext().getResources().getConfiguration().locale.getLanguage();
				request.execute(obj);
				Button el = (Button) findViewById(R.id.signUpButton);
				// Disabling the button stops a second request while this one is running;
				// onComplete re-enables it only on failure.
				el.setEnabled(false); //blocks UI
				el.setText(l(R.string.loading));
			}
		});
	}

	String getUsername(){
		return ((EditText)findViewById(R.id.username)).getText().toString();
	}

	static class FormState { //Form state kept across screen rotation.
		Boolean simple_mode;
		CreateAccountRequest request;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		FormState state = new FormState();
		state.simple_mode = simple_mode;
		state.request = request;
		return state;
	}

	
	protected void onComplete(CreateAccountResponseMessage obj) {
		if (obj.success) {
			// On success the database version is set to -1 and the device token is stored. The
			// email is then saved as the user name and marked as logged in before the dictionary
			// list opens.
			DApplication.instance.setDatabaseVersion(-1);
			DApplication.instance.setDeviceToken(obj.device_token);
			final SettingsService settingsService = getSettingsService();
			settingsService.setUserName(obj.email);
			settingsService.setAlreadyLoggedIn(true);
			settingsService.saveSettings(getApplicationContext());
			DApplication.showDictionaries(this);

		} else {
			// The server's numeric error code is turned into a message by the application.
			showToast(DApplication.instance.getErrorMessage(obj.error_code));
			
			final Button button = (Button) findViewById(R.id.signUpButton);
			button.setEnabled(true);
			button.setText(l(R.string.Sign_In));
		}
		// Clearing the field means a later rotation no longer retains this finished request.
		request = null;
	}


	
	/**
	 * Runs the sign-up POST off the UI thread and hands the response to the listener's complete
	 * method on the UI thread. The listener can be replaced, so a recreated activity still
	 * receives the result.
	 */
	static class CreateAccountRequest extends AsyncTask<CreateAccountRequestMessage, Void, CreateAccountResponseMessage> {
		OnRequestCompleteListener<CreateAccountResponseMessage> listener;

		CreateAccountRequest(OnRequestCompleteListener<CreateAccountResponseMessage> listener){
			this.listener = listener;
		}

		void setOnCompleteListener(OnRequestCompleteListener<CreateAccountResponseMessage> listener){
			this.listener = listener;
		}

		@Override
		protected void onPostExecute(CreateAccountResponseMessage response) {
			listener.complete(response);
		}
		

		@Override
		protected void onProgressUpdate(Void... values) {
            // Do nothing
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected CreateAccountResponseMessage doInBackground(CreateAccountRequestMessage... params) {
			final CreateAccountResponseMessage result = new CreateAccountResponseMessage();
			try{
				List<DUtils.RequestNameValuePair> pairs = new ArrayList<DUtils.RequestNameValuePair>();
				pairs.add(new DUtils.RequestNameValuePair("email", params[0].email));
				pairs.add(new DUtils.RequestNameValuePair("password", params[0].password));
				// The device is described by manufacturer and model, and its build fingerprint is
				// sent as the guid.
				pairs.add(new DUtils.RequestNameValuePair("model", String.format("%s %s", Build.MANUFACTURER, Build.MODEL))); //model
				pairs.add(new DUtils.RequestNameValuePair("guid", Build.FINGERPRINT)); //guid
				pairs.add(new DUtils.RequestNameValuePair("type", "Android")); //type
				pairs.add(new DUtils.RequestNameValuePair("username", params[0].username));
				pairs.add(new DUtils.RequestNameValuePair("lang", params[0].lang));
				
				String resultServer = DUtils.getPostData(DServer.getServerApiUrl() + "mobilecreateaccount/", pairs);
				
				JSONObject object = new JSONObject(resultServer);
				// A reply with an "error" key is a failure, and its integer code is returned at
				// once.
				if (object.has("error")){
					result.success = false;
					result.error_code = object.getInt("error");
					return result;
				} 
				
				// A missing device_token or an unparsable reply throws and is caught below, which
				// leaves the result as filled so far.
				result.device_token =  object.getString("device_token");
				result.success = true;						
				// The email is copied from the request, not read from the reply.
				result.email = params[0].email;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
	}
}
