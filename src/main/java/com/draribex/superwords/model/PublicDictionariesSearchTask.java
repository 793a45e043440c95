/*
 * Runs a public dictionary search on a background thread: doInBackground sends the offset, search
 * terms and both language codes to search_dictionaries with the device token, and fills a
 * SearchResult with the found and returned counts plus one DictionaryItem per record. Any
 * exception publishes an error message as progress and returns whatever was filled so far.
 * AsyncTask delivers progress and the final result on the UI thread to the current Notification.
 */
package com.draribex.superwords.model;

import android.os.AsyncTask;

import com.draribex.superwords.DApplication;
import com.draribex.superwords.DUtils;
import com.draribex.superwords.R;
import com.draribex.superwords.activities.PublicDictionariesActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PublicDictionariesSearchTask extends AsyncTask<PublicDictionariesActivity.SearchCriteria, PublicDictionariesActivity.ProgressMessage, PublicDictionariesActivity.SearchResult> {
	  
	/**
	 * Receives both progress and completion; setNotification can swap it while the task runs, and
	 * later callbacks then go to the new target.
	 */
	private PublicDictionariesActivity.Notification notification;

	public PublicDictionariesSearchTask(PublicDictionariesActivity.Notification notification){
		this.notification = notification;
	}
	
	public void setNotification(PublicDictionariesActivity.Notification notification){
		this.notification = notification;
	}
	
	@Override
	protected void onProgressUpdate(PublicDictionariesActivity.ProgressMessage... values) {
		// Only the first message of each batch is forwarded.
		notification.progress(values[0]);
	}
	
	
	@Override
    protected void onPostExecute(PublicDictionariesActivity.SearchResult result) {
        // Called after failures as well, with a result whose search_success was not set to true
        // here.
        notification.complete(result);
    }
	
	
	@Override
    protected PublicDictionariesActivity.SearchResult doInBackground(PublicDictionariesActivity.SearchCriteria... searchOptions) {
		PublicDictionariesActivity.ProgressMessage msg = new PublicDictionariesActivity.ProgressMessage();
    	PublicDictionariesActivity.SearchResult result = new PublicDictionariesActivity.SearchResult();
    	try {
            
            List<DUtils.RequestNameValuePair> nameValuePairs = new ArrayList<DUtils.RequestNameValuePair>();
        	// Only the first criteria object is read; any others passed to execute are ignored.
        	nameValuePairs.add(new DUtils.RequestNameValuePair("offset", "" + searchOptions[0].offset));
        	nameValuePairs.add(new DUtils.RequestNameValuePair("terms", searchOptions[0].terms));
        	nameValuePairs.add(new DUtils.RequestNameValuePair("source_lang", searchOptions[0].source_lang));
        	nameValuePairs.add(new DUtils.RequestNameValuePair("destination_lang", searchOptions[0].destination_lang));
        	JSONObject xres = DUtils.requestServer("search_dictionaries/", nameValuePairs, DApplication.getDeviceToken());
        	
			List<PublicDictionariesActivity.DictionaryItem> dictionaries = new ArrayList<PublicDictionariesActivity.DictionaryItem>();
			
			// found and returned come from the reply as given, while the number of items follows
			// the length of the records array.
			result.found = xres.getInt("found");
			result.loaded = xres.getInt("returned");
			result.items = dictionaries;
			
			JSONArray xitems = xres.getJSONArray("records");
			int loaded = xitems.length();
			for (int i = 0; i<loaded; i++){
				// Each record is a positional array: id, title, source, destination, word count,
				// meaning count.
				JSONArray xitem = xitems.getJSONArray(i);
	        	PublicDictionariesActivity.DictionaryItem dictionary = new PublicDictionariesActivity.DictionaryItem();
	        	dictionary.id = xitem.getLong(0);
	        	dictionary.title = xitem.getString(1);
	        	dictionary.source = xitem.getString(2);
	        	dictionary.destination = xitem.getString(3);
	        	dictionary.words = xitem.getInt(4);
	        	dictionary.meanings = xitem.getInt(5);
	        	dictionaries.add(dictionary);
			}
			result.search_success = true;
            return result;
            
    	} catch (final Exception e) {
    		// Any failure, whether network, server or JSON, ends here; items already added and
    		// counts already read stay in the returned result.
    		msg.message = DApplication.instance
    				.l(R.string.Error_during_request);
    		
    		publishProgress(msg);
            e.printStackTrace();
            return result;
        }
    }
}
