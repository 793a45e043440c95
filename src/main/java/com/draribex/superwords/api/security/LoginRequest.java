/*
 * Signs a user in by posting the email, password, a device description made of manufacturer and
 * model, the build fingerprint as guid and the fixed type "Android" to the server's mobilesignin
 * endpoint. It then turns the JSON reply into a SignInResultMessage: a reply containing "error"
 * yields success false with that integer code; any other reply supplies the device token, and the
 * email is copied from the credentials.
 */
package com.draribex.superwords.api.security;

import android.os.Build;

import com.draribex.superwords.DServer;
import com.draribex.superwords.DUtils;
import com.draribex.superwords.model.LoginCredentials;
import com.draribex.superwords.model.SignInResultMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginRequest {
	
	
	public SignInResultMessage request(LoginCredentials credentials) throws JSONException {
		SignInResultMessage response = new SignInResultMessage();
		
		List<DUtils.RequestNameValuePair> nameValuePairs = new ArrayList<DUtils.RequestNameValuePair>();
		nameValuePairs.add(new DUtils.RequestNameValuePair("email", credentials.getEmail()));
		nameValuePairs.add(new DUtils.RequestNameValuePair("password", credentials.getPassword()));
		nameValuePairs.add(new DUtils.RequestNameValuePair("model", String.format("%s %s", Build.MANUFACTURER, Build.MODEL)));
		nameValuePairs.add(new DUtils.RequestNameValuePair("guid", Build.FINGERPRINT));
		nameValuePairs.add(new DUtils.RequestNameValuePair("type", "Android"));
		String json_result = DUtils.getPostData(DServer.getServerApiUrl() + "mobilesignin/", nameValuePairs);
    	// A reply that is not valid JSON, or a success reply without device_token, throws
    	// JSONException to the caller instead of producing a failed message.
    	JSONObject result = new JSONObject(json_result);
    	
    	if (result.has("error")){
    		//'errors' caught
    		response.success = false;
    		response.error_code = result.getInt("error");
    	} else {
    		response.device_token = result.getString("device_token");
    		response.success = true;
    		response.email = credentials.getEmail();
    	}
    	
    	return response;
	}
}
