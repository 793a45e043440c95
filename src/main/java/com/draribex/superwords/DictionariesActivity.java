/*
 * Shows the user's dictionaries in a list read from a local data source, and lets the user open,
 * edit, learn or delete one, create a new one, or run a server synchronisation. onResume rebuilds
 * the list from DDataSource, and after a delete or a finished sync the shared values list is
 * refilled in place so the adapter, which wraps that same list, only has to be told it changed.
 * Synchronisation runs in a DataLoader AsyncTask that reports progress and its result through a
 * ProgressNotifications callback: showLoadingDialog opens the modal dialog, showProgress rewrites
 * its text, and showDone refreshes the list, shows a toast and closes the dialog. On a
 * configuration change the running loader and the dialog text are carried over in a
 * DictionariesActivityState, and the loader gets a new callback bound to the new activity.
 */
package com.draribex.superwords;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.draribex.superwords.model.Dictionary;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DictionariesActivity extends BaseListActivity {

	/**
	 * Opened in onCreate and closed in onDestroy; every list refresh and dictionary action goes
	 * through it.
	 */
	private DDataSource datasource;
	/**
	 * The adapter is built on this same list object, so refreshes clear it and addAll into it;
	 * assigning a new list would leave the adapter showing the old one.
	 */
	ArrayList<DictionaryItem> values;
	DictionariesAdapter adapter;

	/**
	 * Set only when onCreateDialog builds the sync dialog; while it is null, setLoadingMessage
	 * ignores messages.
	 */
	Dialog loading_dialog=null;

	/**
	 * Non-null while a synchronisation task is running; showDone sets it back to null.
	 */
	DataLoader loader = null;
	/**
	 * Last text shown in the loading dialog, kept so a rebuilt dialog can show it again.
	 */
	String loading_dialog_message=null;



	/**
	 * One row of the list; the four counts start at 0 and are shown by the adapter as four bold
	 * numbers.
	 */
	public static class DictionaryItem {
		public long id = 0;
		public String title;
		public String source;
		public String destination;
		public int words = 0;
		public int meanings = 0;
		public int toLearn = 0;
		public int newWords = 0;
	}
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dictionaries);
        
        datasource = new DDataSource(this);
        datasource.open();
        
        // After a configuration change this returns the state built in
        // onRetainCustomNonConfigurationInstance; on a first start it is null.
        DictionariesActivityState saved_state = (DictionariesActivityState) this.getLastCustomNonConfigurationInstance();
		if (saved_state!=null)
		{
			loader = saved_state.loader;
			loading_dialog_message = saved_state.loading_dialog_message;
			if (loader!=null) {
				// The retained loader still holds a callback into the destroyed activity, so it is
				// replaced to send progress and the result to this instance.
				loader.setNotifications(new ProgressNotifications() {
					@Override
					void onNotifyProgress(ProgressMessage progress) {
						showProgress(progress);
					}

					@Override
					void onNotifyDone(SynchResult res) {
						showDone(res);
					}
				});
			}
		}
        
        final ListView listview = getListView();
        listview.setTextFilterEnabled(true);
        
        final DictionariesActivity self = this;

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                int position, long id) {
            	
            	// The click position indexes values directly, which matches the rows because the
            	// adapter wraps this same list.
            	long dictionary_id = values.get(position).id;
            	
            	Intent a = new Intent(self, DictionaryActivity.class); 
            	a.putExtra("dict_id", dictionary_id);
            	startActivity(a);
            }
          });
        
        //registering context menu
        registerForContextMenu(listview);
        
        // Without a login the welcome screen opens and the load flag is left set, so loading can
        // still happen on a later creation.
        if (!this.settingsService.isAlreadyLoggedIn())
        {
        	startActivity(new Intent(this, WelcomeActivity.class));
        } else {
        	if (DApplication.instance.load_dictionaries_flag)
        	{
        		loadDictionaries();
        		// Clearing the flag once the load starts keeps a recreated activity from starting
        		// a second synchronisation.
        		DApplication.instance.load_dictionaries_flag = false;
        	}
        }
        
        getButton(R.id.moreDictionariesButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	getMoreDictionaries();
            }
        });
        
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
        // Reloading on every resume picks up changes made in the dictionary and editor screens; a
        // new adapter is needed because values is now a different list.
        values = datasource.getAllDictionaries();
        adapter = new DictionariesAdapter(this, R.layout.dictionary_item);
        this.setListAdapter(adapter);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.dictionaries_context_menu, menu);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
      // The long-pressed row position maps into values the same way as a plain click.
      long dictionary_id = values.get(info.position).id;
      
      int itemId = item.getItemId();
      if (itemId == R.id.context_menu_edit) {
    	  editDictionary(dictionary_id);
      } else if (itemId == R.id.context_menu_learn) {
    	  learnDictionary(dictionary_id);
      } else if (itemId == R.id.context_menu_delete) {
    	  deleteDictionary(dictionary_id);
      }
      // True is returned for every item, matched or not, so the event always counts as handled.
      return true;
    }
    
    /**
     * shows a confirmation dialog box
     * @param dict_id
     */
    public void deleteDictionary(final long dict_id) {
    	
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(R.string.Delete_dictionary);
        alertDialog.setMessage(l(R.string.Are_you_sure));
        
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE , l(R.string.Cancel), 
        		new DialogInterface.OnClickListener() {		
            public void onClick(DialogInterface dialog, int whichButton) {
            	//do nothing
		      } });
        
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE , l(R.string.OK), 
        		new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
        		// The record is deleted first, then the same list is refilled so the adapter sees
        		// the current rows.
        		datasource.deleteDictionary(dict_id);
        		values.clear();
        		values.addAll(datasource.getAllDictionaries());
        		adapter.notifyDataSetChanged();
            } });
        
        alertDialog.setIcon(R.drawable.icon);
        alertDialog.show();
		
    	
    }		
    
    public void learnDictionary(long dictionary_id){

    	Intent intent = new Intent(this, LearnActivity.class);
    	Dictionary dict = datasource.getDictionaryById(dictionary_id);
    	
    	// Static learning state is prepared before LearnActivity starts: a word set sized by the
    	// configured count, the chosen dictionary, both counters reset to 0, and its translation
    	// types.
    	DApplication.words_to_learn = datasource.getWordsForTest(this.settingsService.getCountWordsToLearn(), dict.getId(), 0);
    	DApplication.current_dictionary = dict;
    	DApplication.count_correct = 0;
    	DApplication.count_errors = 0;
    	DApplication.instance.setTranslationTypes(this.datasource.getTranslationTypes(dict.getId()));
    	
    	startActivity(intent);

    }


    /**
     * The options menu passes 0 here for its create-dictionary item; the id reaches the editor as
     * the dict_id extra.
     */
    public void editDictionary(long dictionary_id){
    	Intent a = new Intent(this, DictionaryEditorActivity.class); 
    	a.putExtra("dict_id", dictionary_id);
    	startActivity(a); 
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
  	    MenuItem si = menu.findItem(R.id.options_menu_synchronisation);
	    // The synchronisation item is shown only while a user name is stored.
	    if ("".equals(settingsService.getUserName())) {
  		    si.setVisible(false);
  	    } else {
  		    si.setVisible(true);
  	    }
  	    

    	return true;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.dictionaries_options_menu, menu);
        // Menu icons are made visible only when the menu is the appcompat MenuBuilder type; other
        // menu types are left as they are.
        if (menu instanceof MenuBuilder) {
            MenuBuilder m = (MenuBuilder) menu;
            m.setOptionalIconsVisible(true);
        }
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
         int itemId = item.getItemId();
         if (itemId == R.id.options_menu_settings) {
            	showSettings();
         } else if (itemId == R.id.options_menu_synchronisation) {
            	showSynchronisation();
         } else if (itemId == R.id.options_menu_create_dictionary) {
        		editDictionary(0);
         } else if (itemId == R.id.options_menu_get_more_dictionaries) {
        		getMoreDictionaries();
    	 }
        // Every branch falls through to the superclass, whose return value is what gets reported.
        return super.onOptionsItemSelected(item);
    }
    
    @SuppressWarnings({"EmptyMethod"})
	private static class QueryTextListener implements SearchView.OnQueryTextListener {
        @Override
        public boolean onQueryTextChange(String newText) {
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
	        return true;
        }
    }



	public class DictionariesAdapter extends ArrayAdapter<DictionaryItem> {
    	
    	public DictionariesAdapter(Context context, int textViewResourceId) {
    		// Handing values to ArrayAdapter makes the row count follow that list.
    		super(context, textViewResourceId, values);
    	}
    	
    	/**
    	 * is called for each Dictionary object when he creates a view row 
    	 */
    	@Override
    	public View getView(final int position, View v, ViewGroup parent) {
    		// A recycled row view is reused; a new one is inflated only when none is passed in.
    		if (v == null) {
    		    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		    v = vi.inflate(R.layout.dictionary_item, null);
    		}
    		
    		final DictionaryItem o = values.get(position);
    		
    		if (o != null) {
    			TextView title = (TextView) v.findViewById(R.id.title);
    			TextView lang_source = (TextView) v.findViewById(R.id.lang_source);
    			TextView lang_destination = (TextView) v.findViewById(R.id.lang_destination);
    			TextView words = (TextView) v.findViewById(R.id.words);
    			
    			title.setText(o.title);
    			lang_source.setText(o.source);
    			lang_destination.setText(o.destination);
    			// Renders words, meanings, toLearn and newWords separated by slashes, all bold and
    			// the last one coloured; counts of 120, 150, 30 and 5 show as "120 / 150 / 30 /
    			// 5".
    			words.setText(Html.fromHtml(String.format(Locale.getDefault(), "<b>%d</b> / <b>%d</b> / <b>%d</b> / <b><font color=\"#6d7659\">%d</font></b>", o.words, o.meanings, o.toLearn, o.newWords)));
    		}
    		return v;
    	}
        
    }
    
    protected void getMoreDictionaries()
    {
    	startActivity(new Intent(this, PublicDictionariesActivity.class));
    }
    
    protected void loadDictionaries()
    {
		// The dialog is shown before the task starts so its progress messages have a text view to
		// write into.
		showLoadingDialog();
		loader = new DataLoader(new ProgressNotifications()
		{
			@Override
			void onNotifyProgress(ProgressMessage progress) {
				showProgress(progress);
			}
			@Override
			void onNotifyDone(SynchResult result) {
				showDone(result);
			}
		});
		loader.execute();
    }
    
    /**
     * creates the loading dialog shown during synchronization
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	// Only the sync id builds a dialog; any other id gets null.
    	switch(id) {
    	case DApplication.SYNC_DIALOG:
    		this.loading_dialog = new Dialog(this);
    		
    		
    		this.loading_dialog.setContentView(R.layout.loading_dialog);
    		this.loading_dialog.setTitle(R.string.Synchronization);
    		// It cannot be cancelled by the user; showDone dismisses it when the task finishes.
    		this.loading_dialog.setCancelable(false);

    		
    		TextView text = (TextView) loading_dialog.findViewById(R.id.TextView01);
    		
    		// Puts back the text retained across a configuration change.
    		text.setText(loading_dialog_message);
    		
    		ImageView image = (ImageView) loading_dialog.findViewById(R.id.ImageView01);
    		image.setImageResource(android.R.drawable.stat_notify_sync);
    		return loading_dialog;
    		
    	default:
    		break;
    	}
    	return null;
    }
    
    void setLoadingMessage(String message)
    {
    	// Messages that arrive before the dialog exists are dropped and not stored.
    	if (this.loading_dialog == null) return;
    	this.loading_dialog_message = message;
		TextView text = (TextView) loading_dialog.findViewById(R.id.TextView01);
		text.setText(loading_dialog_message);
    }
    
    /**
     * Synchronise Dictionaries with server
     */
    protected void showSynchronisation()
    {
		// Runs the same DataLoader sequence as loadDictionaries, with the same dialog and
		// callbacks.
		showLoadingDialog();
		loader = new DataLoader(new ProgressNotifications()
		{
			@Override
			void onNotifyProgress(ProgressMessage progress) {
				showProgress(progress);
			}
			@Override
			void onNotifyDone(SynchResult result) {
				showDone(result);
			}
		});
		loader.execute();
    }
    
    protected void showSettings()
    {
    	startActivity(new Intent(this, PreferencesActivity.class));
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	DictionariesActivityState state = new DictionariesActivityState();
    	state.loader = loader;
    	state.loading_dialog_message = loading_dialog_message;
    	return state;
    }


    private static class DictionariesActivityState {
    	DataLoader loader = null;
    	String loading_dialog_message="";
    }
    
	/**
	 * It has two tasks. 1. Notifies progress of synchronization. 2.
	 * Notifies about successful or failed synchronization
	 */
	static abstract class ProgressNotifications {
		/**
		 * Both notify methods just forward to the abstract hooks, which each caller implements as
		 * an anonymous subclass.
		 */
		void notifyProgress(final ProgressMessage progress) {
			onNotifyProgress(progress);
		}

		void notifyDone(final SynchResult result) {
			onNotifyDone(result);
		}

		abstract void onNotifyProgress(final ProgressMessage progress);

		abstract void onNotifyDone(final SynchResult result);
	}

	static class ProgressMessage {
		String message = "";
	}

	public static class SynchResult {
		String message;
	}

	/**
	 * data loader to be used in separate thread
	 */
	static class DataLoader extends
			AsyncTask<Void, ProgressMessage, SynchResult> {

		/**
		 * Replaceable through setNotifications; AsyncTask uses it only in onProgressUpdate and
		 * onPostExecute, on the main thread.
		 */
		ProgressNotifications notifications;

		protected DataLoader(ProgressNotifications notifications) {
			this.notifications = notifications;
		}

		void setNotifications(ProgressNotifications notifications) {
			this.notifications = notifications;
		}

		@Override
		protected void onProgressUpdate(ProgressMessage... progress) {
			// Only the first message of each publishProgress call is used; doInBackground
			// publishes a single one.
			notifications.notifyProgress(progress[0]);

		}

		@Override
		protected void onPostExecute(SynchResult result) {
			notifications.notifyDone(result);
		}

		@Override
		protected SynchResult doInBackground(Void... arg0) {
			boolean must_load_full = false;

			ProgressMessage pm = new ProgressMessage();

			SynchResult result = new SynchResult();

			try {

				int serialnum = DUtils.requestServer("get_serialnum/", null,
						DApplication.getDeviceToken()).getInt("serialnum");
				int current_ver = DApplication.getDatabaseVersion();
				// serial number reported back to the server; stays 0 after a full load
				int new_serialnum = 0;

				// If the server reports 7 and the local version is 7, an incremental sync runs and
				// 8 is stored and sent back; if the server reports 9 and the local version is 7, a
				// full load runs and 0 is stored and sent.
				if (current_ver != serialnum) {
					must_load_full = true;
					pm.message = DApplication.instance
							.l(R.string.Loading_data_from_server);
				} else {
					pm.message = DApplication.instance
							.l(R.string.Synchronizing_local_and_remote);
				}
				this.publishProgress(pm);
				DServer server = new DServer();

				if (must_load_full) {
					// The local version is reset to 0 before the full download.
					DApplication.instance.setDatabaseVersion(0);
					server.loadRemoteData(DApplication.getDeviceToken());
				} else {
					// The incremented version is stored before synchronising and is the value
					// reported to the server afterwards.
					new_serialnum = DApplication.getDatabaseVersion() + 1;
					DApplication.instance.setDatabaseVersion(new_serialnum);
					server.sychronizeData();
				}

				List<DUtils.RequestNameValuePair> params = new ArrayList<>();
				params.add(new DUtils.RequestNameValuePair("serialnum", ""
						+ new_serialnum));
				DUtils.requestServer("set_serialnum/", params,
						DApplication.getDeviceToken());
				// The session key is cleared only on the success path.
				DApplication.SESSION_KEY = "";

				result.message = DApplication.instance
						.l(R.string.dictionaries_synchronized_successfully);
			} catch (Exception e) {
				// Any exception in any step becomes the failure message; a result is still
				// returned, so showDone runs either way.
				e.printStackTrace();
				result.message = DApplication.instance
						.l(R.string.Exception_during_synchronization);
			}

			return result;
		}
	}

	void showProgress(ProgressMessage progress)
	{
		// Each progress message replaces the dialog text and is kept for recreation.
		this.setLoadingMessage(progress.message);
	}
	
	void showLoadingDialog()
	{
		// The id must match the case in onCreateDialog and the id passed to dismissDialog in
		// showDone.
		this.showDialog(DApplication.SYNC_DIALOG);
		// The placeholder text goes in after showDialog, because setLoadingMessage ignores
		// messages until the dialog exists.
		this.setLoadingMessage(DApplication.instance.l(R.string.preparing));
	}
	
	void showDone(SynchResult res)
	{
		
	    // The list is refilled in place, as after a delete, so the adapter only needs a change
	    // notification.
	    values.clear();
	    values.addAll(datasource.getAllDictionaries());
		adapter.notifyDataSetChanged();
		this.showToast(res.message);

		// Clearing the loader means a later configuration change no longer carries the finished
		// task.
		this.dismissDialog(DApplication.SYNC_DIALOG);
		loader = null;
	}

	@Override
	public void onDestroy()	{
		super.onDestroy();
		// The data source is closed after the superclass call, once the activity has finished
		// tearing down.
		datasource.close();
	}

}
