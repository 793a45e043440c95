/*
 * Posts form-encoded requests to the server API and parses the JSON replies, and also provides
 * lookups for language names and country codes and an MD5 hex digest. requestServer is the entry
 * point for API calls. When DApplication.SESSION_KEY is empty, it first opens a session through
 * getPostData and stores the returned token in that shared static field. It then posts the method
 * call with the device token and session key appended. The language and country maps are built
 * from the languages table on first use and cached in static fields.
 */
package com.draribex.superwords;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DUtils {

	/**
	 * These are distinct codes 1 through 9. requestServer never reads them; it passes the server's
	 * error integer only inside its exception message.
	 */
	public static final int AUTH_ERROR_WRONG_USERNAME = 1;
	public static final int AUTH_ERROR_WRONG_DEVICE = 2;
	public static final int AUTH_ERROR_WRONG_DEVICE_TOKEN = 3;
	public static final int AUTH_ERROR_CREDENTIALS_REQUIRED = 4;
	public static final int AUTH_ERROR_WRONG_CREDENTIALS = 5;
	public static final int AUTH_ERROR_NOT_ENOUGH_ARGUMENTS = 6;
	public static final int AUTH_ERROR_WRONG_EMAIL = 7;
	public static final int AUTH_ERROR_EMAIL_REGISTERED = 8;
	public static final int AUTH_ERROR_USERNAME_REGISTERED = 9;
	
	/**
	 * Both timeouts are in milliseconds, so 30000 allows 30 seconds to connect and 30 seconds
	 * between reads.
	 */
	private static final int REQUEST_READ_TIMEOUT = 30000;

	private static final int REQUEST_CONNECT_TIMEOUT = 30000;

	private static Map<String, String> languages_map;
    private static Map<String, String> country_map;

    /**
     * Holds one form field. Its fields are package-private and read directly by getPostData, which
     * URL-encodes the value but not the name.
     */
    public static class RequestNameValuePair {
        String name;
        String value;
        public RequestNameValuePair(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }
	
	/**
	 * Posts the pairs as a form body in list order and returns the reply with its line breaks
	 * removed. Exceptions are caught and printed, so after a failure the result is whatever was
	 * read so far, often an empty string.
	 */
	public static String getPostData(String url, List<RequestNameValuePair> nameValuePairs) {

	    BufferedReader bufferedReader = null;
	    StringBuilder stringBuilder = new StringBuilder();
	    StringBuilder urldata = new StringBuilder();
	    HttpURLConnection urlc = null;

	    try {
	        for (RequestNameValuePair nameValuePair: nameValuePairs) {
                // An ampersand goes before every pair except the first, so pairs (d, ab) and (s, x
                // y) give "d=ab&s=x+y", because URLEncoder turns a space into a plus.
                if(urldata.length()!=0) {
                    urldata.append("&");
                }
	            urldata.append(nameValuePair.name).append("=").append(URLEncoder.encode(nameValuePair.value, "UTF-8"));
	        }

	        URL urlobj = new URL(url);
	        urlc = (HttpURLConnection) urlobj.openConnection();

	        // All request settings must be made before connect(), because changing them afterwards
	        // throws IllegalStateException.
	        urlc.setDoOutput(true);
	        urlc.setRequestMethod("POST");
	        urlc.setRequestProperty("Accept-Charset", "UTF-8");

	        urlc.setRequestProperty("Content-Type",
	            "application/x-www-form-urlencoded");
	        urlc.setRequestProperty("Accept",
	            "application/x-www-form-urlencoded");

	        urlc.setReadTimeout(REQUEST_READ_TIMEOUT);
	        urlc.setConnectTimeout(REQUEST_CONNECT_TIMEOUT);

	        urlc.connect();

	        String postinfo = urldata.toString();
	        DataOutputStream output = new DataOutputStream(
	                urlc.getOutputStream());
	        // writeBytes keeps only the low byte of each char, which is enough here because URL
	        // encoding leaves only ASCII in the body.
	        output.writeBytes(postinfo);
	        output.flush();
	        output.close();

	        BufferedInputStream ins = new BufferedInputStream(
	                urlc.getInputStream());

	        String line;
            bufferedReader = new BufferedReader(
                    new InputStreamReader(ins));

	        // readLine drops line terminators, so a multi-line reply is joined into one line. JSON
	        // still parses, because newlines between its tokens are only whitespace.
	        while ((line = bufferedReader.readLine()) != null) {
	        	stringBuilder.append(line);
	        }
	        bufferedReader.close();
	    } catch (UnsupportedEncodingException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        // Also on an error, so the connection and its streams are released.
	        if (urlc != null) urlc.disconnect();
	    }
	    return stringBuilder.toString();
	}

    /**
     * Modifies the caller's list by appending the d and s pairs, so reusing one list for two calls
     * sends those fields twice. A reply that is not JSON, such as the empty result of a failed
     * post, makes the JSONObject constructor throw JSONException.
     */
    public static JSONObject requestServer(String method, List<RequestNameValuePair> nameValuePairs, String deviceToken) throws Exception {

        // A session is opened only when no key is stored. The token then stays in the static field
        // for all later calls until something else resets it.
        if ("".equals(DApplication.SESSION_KEY)) {
            List<RequestNameValuePair> start_pairs = new ArrayList<>();
            start_pairs.add(new RequestNameValuePair("d", deviceToken));
            String response = DUtils.getPostData(DServer.getServerApiUrl() + "start_session/", start_pairs);
            JSONObject jObject = new JSONObject(response);
            // A failed session start throws before the method call is sent, and SESSION_KEY is
            // left unchanged.
            if (jObject.has(DStrings.ERROR)) {
                throw new Exception("api error code " + jObject.getInt(DStrings.ERROR));
            } else {
                DApplication.SESSION_KEY = jObject.getString("session_token");
            }
        }

        if (nameValuePairs == null) {
            nameValuePairs = new ArrayList<>();
        }

        // The device token and session key come after the caller's own pairs in the posted body.
        nameValuePairs.add(new RequestNameValuePair("d", deviceToken));
        nameValuePairs.add(new RequestNameValuePair("s", DApplication.SESSION_KEY));

        String response = DUtils.getPostData(DServer.getServerApiUrl() + method, nameValuePairs);
        Log.w("REQ", response);
        JSONObject jObject = new JSONObject(response);
        if (jObject.has(DStrings.ERROR)) {
            int code = jObject.getInt(DStrings.ERROR);
            throw new Exception("api error code " + code);

        } else {
            return jObject;
        }

    }

    /**
     * Each row holds a code, an English name and a country code, and row 0 has all three empty.
     * Both maps are keyed by the first column, so a repeated code would keep only its last row.
     */
    final static public String[][] languages = new String[][] { { "", "", "" }, { "zh", "Chinese", "CN" },
			{ "it", "Italian", "IT" }, { "ja", "Japanese", "JP" }, { "ru", "Russian", "RU" },
			{ "en", "English", "GB" }, { "fr", "French", "FR" }, { "de", "German", "DE" }, { "uk", "Ukrainian", "UA" },
            { "tr", "Turkish", "TR" }, { "es", "Spanish", "ES" }
	};

	/**
	 * The map is built on the first call and reused, so later edits to languages never reach it.
	 */
	static Map<String, String> getLanguagesMap() {
		if (languages_map == null) {
			languages_map = new HashMap<>();
			for (String[] l : languages) {
				languages_map.put(l[0], l[1]);
			}
		}
		return languages_map;
	}

	static Map<String, String> getCountriesMap() {
		if (country_map == null) {
			country_map = new HashMap<>();
			for (String[] l : languages) {
				country_map.put(l[0], l[2]);
			}
		}
		return country_map;
	}

	/**
	 * Returns the input when the code is unknown: "de" gives "DE", while "pt" is not in the table
	 * and comes back as "pt".
	 */
	public static String getDefaultCountryCode(String languageCode) {
		Map<String, String> c = getCountriesMap();
		if (c.containsKey(languageCode)) {
			return c.get(languageCode);
		} else {
			return languageCode;
		}
	}

	/**
	 * Uses the same fallback as getDefaultCountryCode but with the name column, so "uk" gives
	 * "Ukrainian" and an unknown code comes back unchanged.
	 */
	public static String getLanguageName(String languageCode) {
		Map<String, String> c = getLanguagesMap();
		if (c.containsKey(languageCode)) {
			return c.get(languageCode);
		} else {
			return languageCode;
		}
	}

	/**
	 * Hashes the UTF-8 bytes of str and writes each digest byte in lowercase hex. The & 0xFF turns
	 * a negative byte such as -1 into 255, which gives "ff" instead of a sign-extended "ffffffff".
	 */
	static String getMd5Sign(String str)
			throws NoSuchAlgorithmException, UnsupportedEncodingException {
	    MessageDigest md = MessageDigest.getInstance("MD5");
	    byte[] array = md.digest(str.getBytes("UTF-8"));
	    StringBuilder sb = new StringBuilder();
	    for (byte anArray : array) {
	        sb.append(Integer.toHexString(anArray & 0xFF));
	    }
	    return sb.toString();
	}


}
