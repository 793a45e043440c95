/*
 * Lists the dictionaries stored on the device, opens, edits, learns or deletes them from list
 * clicks and a context menu, and syncs with the server in the background through DataLoader. The
 * task's progress and its result go through ProgressNotifications to showProgress and showDone on
 * the UI thread, which update the loading dialog, refresh the list and clear the loader. The
 * running loader and the dialog text are handed across a configuration change by
 * onRetainCustomNonConfigurationInstance, and onCreate attaches fresh callbacks so a task started
 * by the old instance reports to the new one. The values list is shared by every list callback and
 * the adapter and is refilled in place after each change.
 */
package com.draribex.superwords.activities;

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
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.draribex.superwords.DApplication;
import com.draribex.superwords.DDataSource;
import com.draribex.superwords.DServer;
import com.draribex.superwords.DUtils;
import com.draribex.superwords.R;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DictionariesActivity extends BaseListActivity {

	private DDataSource dataSource;
	/**
	 * Backing list for the adapter and the index source for clicks and context menu positions;
	 * initListAdapter replaces it, updateDictionariesList refills the same object so the adapter
	 * still sees it.
	 */
	ArrayList<DictionaryItem> values;
	DictionariesAdapter adapter;
	/**
	 * Stays null until onCreateDialog first runs; setLoadingMessage ignores updates while it is
	 * null.
	 */
	Dialog loadingDialog = null;
	/**
	 * Internal state of the Activity
	 */
	private static class DictionariesActivityState {
		/**
		 * Holds the task across a configuration change so it keeps running instead of being
		 * started again.
		 */
		DataLoader loader = null;
		String loading_dialog_message = "";
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dictionaries);

		dataSource = new DDataSource(this);
		dataSource.open();


		// Non-null only when the activity is being recreated and the previous instance returned a
		// state object.
		Object previousActivityState = getLastCustomNonConfigurationInstance();

		if (previousActivityState != null) {
			DictionariesActivityState activityState = (DictionariesActivityState) previousActivityState;
			this.loader = activityState.loader;
			this.loading_dialog_message = activityState.loading_dialog_message;

			if (loader != null) {
				// The old callbacks belong to the destroyed instance, so they are replaced to send
				// progress and completion to this one.
				loader.setNotifications(new ProgressNotifications() {
					@Override
					void onNotifyProgress(ProgressMessage message) {
						showProgress(message);
					}

					@Override
					void onNotifyDone(SyncResult result) {
						showDone(result);
					}
				});
			}
		}

		ListView lv = getListView();
		lv.setTextFilterEnabled(true);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				long dictId = values.get(position).id;
				Intent intent = new Intent(DictionariesActivity.this,
						DictionaryActivity.class);
				intent.putExtra("dict_id", dictId);
				startActivity(intent);
			}
		});

		registerForContextMenu(lv);
		// Users who are not logged in are sent to the welcome screen without a sync.
		if (!settingsService.isAlreadyLoggedIn()) {
			startActivity(new Intent(this, WelcomeActivity.class));
		} else {
			if (DApplication.instance.loadDictionariesFlag) {
				loadDictionaries();
				// The flag lives on the application object, so clearing it stops a recreated
				// activity from starting the load a second time.
				DApplication.instance.loadDictionariesFlag = false;
			}
		}
		getButton(R.id.moreDictionariesButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getMoreDictionaries();
					}
				});

		getButton(R.id.createNewDictionary).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createDictionary();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume picks up changes made in the editor, learn or public
		// dictionaries screens.
		initListAdapter();
	}

	void initListAdapter() {
		values = dataSource.getAllDictionaries();
		updateNoDictionariesLabel();
		adapter = new DictionariesAdapter(this, R.layout.dictionary_item);
		setListAdapter(adapter);
	}

	void updateDictionariesList() {
		values.clear();
		values.addAll(dataSource.getAllDictionaries());
		updateNoDictionariesLabel();
		adapter.notifyDataSetChanged();
	}

	void updateNoDictionariesLabel() {
		((TextView) findViewById(R.id.noDictionariesText))
				.setVisibility(values.isEmpty() ? View.VISIBLE : View.GONE);

		// Both buttons follow the same threshold: with 3 dictionaries they show, with 4 they hide.
		getButton(R.id.moreDictionariesButton).setVisibility(
				values.size() <= 3 ? View.VISIBLE : View.GONE);
		getButton(R.id.createNewDictionary).setVisibility(values.size() > 3 ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.dictionaries_context_menu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// info.position indexes values directly, as the list click handler does.
		long dictId = values.get(info.position).id;
		int itemId = item.getItemId();
		if (itemId == R.id.context_menu_edit) {
			editDictionary(dictId);
		} else if (itemId == R.id.context_menu_learn) {
			learnDictionary(dictId);
		} else if (itemId == R.id.context_menu_delete) {
			deleteDictionary(dictId);
		}

		// Returns true for every item id, so the selection is treated as handled even for ids not
		// matched above.
		return true;
	}

	public void deleteDictionary(final long dictId) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();

		alertDialog.setTitle(R.string.Delete_dictionary);
		alertDialog.setMessage(l(R.string.Are_you_sure));

		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				l(R.string.Cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				});

		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, l(R.string.OK),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The row is removed from the database first, then the list is rebuilt
						// from it.
						dataSource.deleteDictionary(dictId);
						updateDictionariesList();
					}
				});

		alertDialog.setIcon(R.drawable.icon);

		alertDialog.show();

	}

	public void learnDictionary(long dictionaryId) {
		final Intent intent = new Intent(this, LearnActivity.class);
		intent.putExtra("wordId", 0);
		intent.putExtra("dictionaryId", dictionaryId);
		startActivity(intent);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem synchronisation = menu.findItem(R.id.options_menu_synchronisation);

		// The sync item shows only when the stored user name is not the empty string.
		boolean isLoggedIn = !"".equals(settingsService.getUserName());

		synchronisation.setVisible(isLoggedIn);
		return true;
	}

	public void createDictionary() {
		// Uses id 0, the same value the options menu passes for its create item.
		editDictionary(0);
	}

	public void editDictionary(long dictId) {
		Intent intent = new Intent(this, DictionaryEditorActivity.class);
		intent.putExtra("dict_id", dictId);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.dictionaries_options_menu, menu);
		// The cast is guarded because only MenuBuilder offers setOptionalIconsVisible, which shows
		// icons on overflow items.
		if (menu instanceof MenuBuilder) {
			((MenuBuilder) menu).setOptionalIconsVisible(true);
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

		return super.onOptionsItemSelected(item);
	}

	protected void getMoreDictionaries() {
		Intent intent = new Intent(this, PublicDictionariesActivity.class);
		startActivity(intent);
	}

	/**
	 * Starts loading dictionaries from the server in the background
	 */
	protected void loadDictionaries() {
		// The same task runs for the first load and for a manual sync; only the caller differs.
		showLoadingDialog();

		this.loader = new DataLoader(new ProgressNotifications() {
			@Override
			void onNotifyProgress(ProgressMessage message) {
				showProgress(message);
			}

			@Override
			void onNotifyDone(SyncResult result) {
				showDone(result);
			}
		});

		loader.execute();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DApplication.SYNC_DIALOG: // progress dialog
				loadingDialog = new Dialog(this);
				loadingDialog.setContentView(R.layout.loading_dialog);
				loadingDialog.setTitle(R.string.Synchronization);

				// Not cancelable, so the dialog stays until showDone dismisses it.
				loadingDialog.setCancelable(false);
				TextView tv = loadingDialog.findViewById(R.id.TextView01);
				// Restores the last message when the dialog is rebuilt after recreation.
				tv.setText(loading_dialog_message);

				return loadingDialog;
			default:
				return null;
		}
	}

	/**
	 * onCreate overwrites this with the retained text, which starts as "" in the state object.
	 */
	String loading_dialog_message = null;

	void setLoadingMessage(String message) {
		// Messages that arrive before the dialog exists are dropped and not remembered.
		if (loadingDialog == null)
			return;
		this.loading_dialog_message = message;
		TextView tv = loadingDialog.findViewById(R.id.TextView01);
		tv.setText(loading_dialog_message);
	}

	/**
	 * Synchronizes local data with the server
	 */
	protected void showSynchronisation() {
		showLoadingDialog();

		this.loader = new DataLoader(new ProgressNotifications() {
			@Override
			void onNotifyProgress(ProgressMessage message) {
				showProgress(message);
			}

			@Override
			void onNotifyDone(SyncResult result) {
				showDone(result);
			}
		});

		loader.execute();
	}

	/**
	 * Shows dictionaries settings screen
	 */
	protected void showSettings() {
		Intent intent = new Intent(this, PreferencesActivity.class);
		startActivity(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		dataSource.close();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The task is not stopped here; it keeps running and is picked up by the next instance.
		DictionariesActivityState activityState = new DictionariesActivityState();
		activityState.loader = loader;
		activityState.loading_dialog_message = loading_dialog_message;
		return activityState;
	}

	DataLoader loader = null;

	void showProgress(ProgressMessage message) {
		setLoadingMessage(message.message);
	}

	/**
	 * Shows loading messagebox
	 */
	void showLoadingDialog() {
		// showDialog runs onCreateDialog the first time, which assigns loadingDialog before the
		// message is set.
		showDialog(DApplication.SYNC_DIALOG);
		// Replaces whatever text onCreateDialog restored with the preparing message.
		setLoadingMessage(DApplication.instance.l(R.string.preparing));
	}

	/**
	 * Reloads dictionaries list
	 */
	void showDone(SyncResult result) {
		// Runs in onPostExecute on the UI thread, after the database was changed in the
		// background.
		updateDictionariesList();
		showToast(result.message);
		// Uses the same id as showDialog and onCreateDialog.
		dismissDialog(DApplication.SYNC_DIALOG);
		// Cleared so a later configuration change does not hand a finished task to the next
		// instance.
		loader = null;
	}

	/**
	 * Dictionaries adapter
	 */
	protected class DictionariesAdapter extends ArrayAdapter<DictionaryItem> {
		public DictionariesAdapter(Context context, int textViewResourceId) {
			// Passing values makes the adapter's count track the shared list.
			super(context, textViewResourceId, values);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;

			// Recycled rows are reused and only new ones are inflated.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.dictionary_item, null);
			}

			DictionaryItem o = values.get(position);
			if (o != null) {
				((TextView) v.findViewById(R.id.title)).setText(o.title);
				((TextView) v.findViewById(R.id.lang_source)).setText(o.source);

				((TextView) v.findViewById(R.id.lang_destination)).setText(o.destination);
				TextView tv = (TextView) v.findViewById(R.id.words);
				String format;
				// The third number gets one color when toLearn is 0 or 1 and another when it is 2
				// or more, so 1 and 5 show differently.
				if (o.toLearn < 2)
					format = "<b>%d</b> / <b>%d</b> / <b><font color=\"#3fb92e\">%d</font></b> / <b><font color=\"#6d7659\">%d</font></b>";
				else
					format = "<b>%d</b> / <b>%d</b> / <b><font color=\"#b93f2e\">%d</font></b> / <b><font color=\"#6d7659\">%d</font></b>";
				// Shows words, meanings, toLearn and newWords in that order, with digits in the
				// device locale.
				tv.setText(Html.fromHtml(String.format(Locale.getDefault(), format, o.words,
						o.meanings, o.toLearn, o.newWords)));
			}
			return v;
		}
	}

	public static class DictionaryItem {
		public long id = 0;
		public String title, source, destination;
		public int words = 0;
		public int meanings = 0;
		public int toLearn = 0;
        public int newWords = 0;
	}

	public static class SyncResult {
		String message;
	}

	static class ProgressMessage {
		String message = "";
	}

	/**
	 * Keeps the callbacks apart from the task so setNotifications can redirect them to a new
	 * activity instance.
	 */
	abstract static class ProgressNotifications {
		void notifyProgress(ProgressMessage message) {
			onNotifyProgress(message);
		}

		void notifyDone(SyncResult result) {
			onNotifyDone(result);
		}

		abstract void onNotifyProgress(ProgressMessage message);
		abstract void onNotifyDone(SyncResult result);
	}

	/**
	 * Static, so it holds no hidden reference to the activity and reaches it only through
	 * notifications.
	 */
	static class DataLoader extends AsyncTask<Void, ProgressMessage, SyncResult> {
		ProgressNotifications notifications;
		protected DataLoader(ProgressNotifications notifications) {
			this.notifications = notifications;
		}

		void setNotifications(ProgressNotifications notifications) {
			this.notifications = notifications;
		}

		@Override
		protected void onProgressUpdate(ProgressMessage... values) {
			// Only the first message of a batch is shown; doInBackground publishes one at a time.
			notifications.notifyProgress(values[0]);
		}

		@Override
		protected void onPostExecute(SyncResult result) {
			notifications.notifyDone(result);
		}

		@Override
		protected SyncResult doInBackground(Void... voids) {
			ProgressMessage progressMessage = new ProgressMessage();
			JSONObject jobj;
			int serialNumber;
			int localSerialNumber;
			boolean loadFromServer = true;
			SyncResult result = new SyncResult();
			try {
				// first of all we need to request server for serial number
				jobj = DUtils.requestServer("get_serialnum/", null, DApplication.getDeviceToken());
				// getInt throws if the field is missing, which lands in the catch block.
				serialNumber = jobj.getInt("serialnum");

				// get local serial number
				localSerialNumber = DApplication.getDatabaseVersion();

				// A different server number means a full reload; equal numbers mean an incremental
				// sync.
				if (localSerialNumber != serialNumber) {
					progressMessage.message = DApplication.instance.l(R.string.Loading_data_from_server);
					loadFromServer = true;
				} else {
					progressMessage.message = DApplication.instance.l(R.string.Synchronizing_local_and_remote);
					loadFromServer = false;
				}

				// Publishing before the network work lets the dialog show which path was chosen.
				publishProgress(progressMessage);
				// get remote data
				DServer server = new DServer();
				if (loadFromServer) {

					//if serial numbers differs we need to load everything from server
					localSerialNumber = 0;
					DApplication.instance.setDatabaseVersion(0);
					server.loadRemoteData(DApplication.getDeviceToken());
				} else {
					localSerialNumber = DApplication.getDatabaseVersion();
					// Example: server 7, local 7 stores 8 locally and later sends serialnum 8 to
					// the server.
					localSerialNumber++;
					DApplication.instance.setDatabaseVersion(localSerialNumber);
					server.sychronizeData();

				}
				// set local serial number
				List<DUtils.RequestNameValuePair> nameValuePairs = new ArrayList<>();
				// The server receives the local number chosen above, so both sides agree for the
				// next comparison.
				nameValuePairs.add(new DUtils.RequestNameValuePair("serialnum", "" + localSerialNumber));
				DUtils.requestServer("set_serialnum/", nameValuePairs,
						DApplication.getDeviceToken());
				// force "login"
				DApplication.SESSION_KEY = "";
				result.message = DApplication.instance.l(R.string.dictionaries_synchronized_successfully);
			} catch (Exception e) {
				e.printStackTrace();
				result.message = DApplication.instance.l(R.string.Exception_during_synchronization);
			}
			return result;
		}
	}
}
