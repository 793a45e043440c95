/*
 * Lets the user search a public dictionary catalogue by source language, destination language and
 * text, page through the results, tick entries and copy the ticked ones. The search dialog and the
 * Load More footer both run a PublicDictionariesSearchTask on the shared SearchCriteria.
 * onSearchComplete merges each result into values, which is also the adapter's backing list, and
 * moves the offset forward. Ticking a checkbox sets DictionaryItem.checked, which drives the
 * enabled state of the copy button and menu item. Copying sends the ticked ids to an
 * AddDictionaryTask, whose completion opens the user's dictionaries. FormState carries the list,
 * criteria and running tasks across recreation, and onCreate gives those tasks fresh callbacks.
 */
package com.draribex.superwords;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.draribex.superwords.model.PublicDictionariesSearchTask;
import com.draribex.superwords.task.AddDictionaryTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PublicDictionariesActivity extends BaseListActivity {

	private static final int MENU_CLOSE = Menu.FIRST + 0;
	private static final int MENU_SEARCH = Menu.FIRST + 1;
	private static final int MENU_COPY  = Menu.FIRST + 2;

	DictionariesAdapter adapter;

	/**
	 * This same list instance is handed to DictionariesAdapter, so any change to it needs
	 * notifyDataSetChanged to show.
	 */
	ArrayList<DictionaryItem> values;
	Dialog search_dialog;
	/**
	 * hideSearchDialog calls dismissDialog only while this is true; showSearchDialog sets it.
	 */
	boolean dialog_shown = true;

	MenuItem copy_menu = null;

	/**
	 * Positions in the language lists, where 0 is the "any" entry; they seed the dialog's
	 * spinners.
	 */
	int source_selected = 0;
	int destination_selected = 0;
	List<LanguageItem> source_languages_list;
	List<LanguageItem> destination_languages_list;

	Button copy_selected_button;
	Button btnLoadMore;

	/**
	 * offset is the paging position sent with each search; a search from the dialog resets it to
	 * 0.
	 */
	SearchCriteria terms;

	AddDictionaryTask request = null;

	/**
	 * Non-null while a search is running; onSearchComplete clears it, and onCreateDialog shows the
	 * button as loading while it is set.
	 */
	PublicDictionariesSearchTask searcher = null;

	/**
	 * Carries the list, criteria and any running tasks across recreation; onCreate reads it back
	 * with getLastCustomNonConfigurationInstance.
	 */
	static class FormState {
		ArrayList<DictionaryItem> items;
		SearchCriteria terms;
		boolean dialog_shown;
		PublicDictionariesSearchTask searcher;
		AddDictionaryTask request;
	}

	public abstract static class AddDictionaryNotification {
		public void complete(Integer dictionaries_count) {
			onComplete(dictionaries_count);
		}

		abstract void onComplete(Integer dictionaries_count);
	}

	public abstract static class Notification {
		abstract void onProgress(ProgressMessage message);

		abstract void onComplete(SearchResult result);

		public void progress(ProgressMessage message) {
			onProgress(message);
		}

		public void complete(SearchResult result) {
			onComplete(result);
		}
	}

	public static class ProgressMessage {
		public String message = "";
	}

	public static class SearchCriteria {
		public String source_lang = "";
		public String destination_lang = "";
		public String terms = "";
		public int offset = 0;
	}

	public static class DictionaryItem {

		public long id = 0;

		public String title;
		public String source;
		public String destination;

		public int words = 0;
		public int meanings = 0;
		public boolean checked = false;

		/**
		 * Setting the same value does nothing, so only a real change makes the activity
		 * re-evaluate the copy controls.
		 */
		void setChecked(PublicDictionariesActivity activity, boolean checked) {
			if (this.checked != checked) {
				this.checked = checked;
				activity.checkCheckboxes();
			}
		}
	}

	public static class SearchResult {
		public boolean search_success = false;
		public List<DictionaryItem> items;
		public int found;
		public int loaded;
	}

	class LanguageItem {
		String code;
		String name;

		LanguageItem(String code, String name) {
			this.code = code;
			this.name = name;
		}

	    @Override
	    public String toString() {
	        return name;
	    }
	}

	/** Called when the activity is first created. */
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.public_dictionaries);

		// Null on a fresh start; after recreation it holds the FormState returned by
		// onRetainCustomNonConfigurationInstance.
		final FormState data = (FormState) getLastCustomNonConfigurationInstance();
		if (data == null) {
			values = new ArrayList<DictionaryItem>();
			terms = new SearchCriteria();
		} else {
			values = data.items;
			terms = data.terms;
			dialog_shown = data.dialog_shown;

			searcher = data.searcher;
			if (searcher != null) {
				// The task's old callback still points at the destroyed instance; replacing it
				// sends progress and the result to this one.
				searcher.setNotification(new Notification() {
					void onProgress(ProgressMessage message) {
						showToast(message.message);
					}

					void onComplete(SearchResult result) {
						onSearchComplete(result);
					}
				});
			}

			request = data.request;
			if (request != null) {
				request.setNotification(new AddDictionaryNotification() {
					void onComplete(Integer dictionaries_count) {
						onAddDictionaries(dictionaries_count);
					}
				});
			}
		}

		TextView emptyText = (TextView) findViewById(android.R.id.empty);
		emptyText.setText(Html.fromHtml(getResources().getString(
				R.string.No_dictionaries_loaded_yet)));

		//fill languages list;
		source_languages_list = new ArrayList<LanguageItem>();
		source_languages_list.add(new LanguageItem("", l(R.string.Any_Source_Language)));

		destination_languages_list = new ArrayList<LanguageItem>();
		destination_languages_list.add(new LanguageItem("", l(R.string.Any_Destination_Language)));

		// Row 0 of DUtils.languages is blank; the "any" entry stands for it.
		for (int i = 1; i < DUtils.languages.length; i++) {
			// List index i holds languages row i, because index 0 is taken by the "any" entry, so
			// i can serve directly as a spinner position. If the saved source code matches row 3,
			// source_selected becomes 3.
			if (DUtils.languages[i][0].equals(terms.source_lang)) {
				source_selected = i;
			}

			if (DUtils.languages[i][0].equals(terms.destination_lang)) {
				destination_selected = i;
			}

			source_languages_list.add(new LanguageItem(DUtils.languages[i][0],
					DUtils.languages[i][1]));

			destination_languages_list.add(new LanguageItem(
					DUtils.languages[i][0], DUtils.languages[i][1]));

		}

		Button search_again_button = (Button) findViewById(R.id.search_again_button);

		search_again_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				searchAgain();
			}
		});

		copy_selected_button = (Button) findViewById(R.id.copy_selected_button);

		copy_selected_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				applySelected();
			}
		});

		copy_selected_button.setEnabled(false);

		ListView listView = getListView();

		btnLoadMore = new Button(this);
		btnLoadMore.setText(R.string.Load_More);
		listView.addFooterView(btnLoadMore);
		btnLoadMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reuses terms, whose offset onSearchComplete has already moved past the loaded
				// items, so this fetches the next page.
				searcher = new PublicDictionariesSearchTask(
					new Notification() {
						@Override
						void onProgress(ProgressMessage message) {
							showToast(message.message);
						}
	
						@Override
						void onComplete(SearchResult result) {
							onSearchComplete(result);
						}
					});
					searcher.execute(terms);
					btnLoadMore.setText(R.string.loading);
					btnLoadMore.setEnabled(false);
			}
		});

		// INVISIBLE keeps the footer's space in the list but hides it until a result reports more
		// matches.
		setFooterViewVisibility(false);

		adapter = new DictionariesAdapter(this, R.layout.public_dictionary_item);
		setListAdapter(adapter);

		// Brings the copy button in line with any checked flags carried over in a restored list.
		checkCheckboxes();

		// Only a fresh launch opens the dialog here, so recreation does not stack a second one.
		if (savedInstanceState == null) {
			showSearchDialog();
		}

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		FormState state = new FormState();
		state.items = values;
		state.terms = terms;
		state.dialog_shown = dialog_shown;
		state.searcher = searcher;
		state.request = request;
		return state;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	protected void setFooterViewVisibility(boolean visible) {
		btnLoadMore.setVisibility((visible) ? View.VISIBLE : View.INVISIBLE);
		if (visible) {
			btnLoadMore.setText(R.string.Load_More);
			btnLoadMore.setEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuItem item;

		item = menu.add(Menu.NONE, MENU_CLOSE, Menu.NONE, R.string.Close);
		item.setIcon(android.R.drawable.ic_menu_manage);

		item = menu.add(Menu.NONE, MENU_SEARCH, Menu.NONE, R.string.Search);
		item.setIcon(android.R.drawable.ic_menu_myplaces);

		copy_menu = item = menu.add(Menu.NONE, MENU_COPY, Menu.NONE,
				R.string.Copy);
		item.setIcon(android.R.drawable.ic_menu_mylocation);
		// The menu item starts out matching the button; checkCheckboxes keeps it in step through
		// copy_menu afterwards.
		item.setEnabled(copy_selected_button.isEnabled());

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_CLOSE:
			gotToMyDictionaries();
			return true;
		case MENU_SEARCH:
			searchAgain();
			return true;
		case MENU_COPY:
			applySelected();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	protected void searchAgain() {
		showSearchDialog();
	}

	protected void showSearchDialog() {
		dialog_shown = true;
		// Dialog id 0 is the only one used; onCreateDialog builds the same search dialog whatever
		// the id.
		showDialog(0);
	}

	protected void applySelected() {
		request = new AddDictionaryTask(new AddDictionaryNotification() {
			void onComplete(Integer dictionaries_count) {
				onAddDictionaries(dictionaries_count);
			}
		});
		// The selected ids are passed as one comma-separated string, for example "4,9".
		request.execute(getSelectedDictionaries());
	}

	protected void gotToMyDictionaries() {
		DApplication.showDictionaries(this);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Kept in search_dialog so that applyDialog and activateButton can reach its views later.
		search_dialog = new Dialog(this);
		search_dialog.setContentView(R.layout.public_dictionary_search);
		search_dialog.setTitle(R.string.Search_Dictionary);
		search_dialog.setCancelable(true);

		search_dialog.getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		((TextView) search_dialog.findViewById(R.id.search_editor))
				.setText(terms.terms);

		ArrayAdapter<LanguageItem> dataAdapter = new ArrayAdapter<LanguageItem>(this,
				android.R.layout.simple_spinner_item, source_languages_list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner source_spinner = (Spinner) search_dialog
				.findViewById(R.id.source_spinner);
		source_spinner.setAdapter(dataAdapter);
		source_spinner.setSelection(source_selected);

		ArrayAdapter<LanguageItem> dataDestAdapter = new ArrayAdapter<LanguageItem>(this,
				android.R.layout.simple_spinner_item,
				destination_languages_list);
		dataDestAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner destination_spinner = (Spinner) search_dialog
				.findViewById(R.id.destination_spinner);
		destination_spinner.setAdapter(dataDestAdapter);
		destination_spinner.setSelection(destination_selected);

		Button button = (Button) search_dialog.findViewById(R.id.search_button);

		// A search still running, for instance one carried across recreation, keeps the button
		// disabled until activateButton re-enables it.
		if (searcher != null) {
			button.setEnabled(false);
			button.setText(l(R.string.loading));
		}

		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				applyDialog();

				// The "any" entries have the code "", so all three fields being empty means no
				// criteria were chosen, and no task starts.
				if (terms.source_lang.equals("")
						&& terms.destination_lang.equals("")
						&& terms.terms.equals("")) {
					showToast(l(R.string.Please_define_criteria));
				} else {

					Button button = (Button) search_dialog
							.findViewById(R.id.search_button);
					button.setEnabled(false);
					button.setText(l(R.string.loading));
					// A search from the dialog starts from the first page.
					terms.offset = 0;
					searcher = new PublicDictionariesSearchTask(
							new Notification() {
								@Override
								void onProgress(ProgressMessage message) {
									showToast(message.message);
								}

								@Override
								void onComplete(SearchResult result) {
									onSearchComplete(result);
								}
							});
					searcher.execute(terms);
				}
			}
		});

		return search_dialog;
	}

	void applyDialog() {
		if (search_dialog == null) {
			return;
		}
		terms.source_lang = getDialogSpinnerValue(search_dialog,
				R.id.source_spinner);
		terms.destination_lang = getDialogSpinnerValue(search_dialog,
				R.id.destination_spinner);
		terms.terms = getDialogText(search_dialog, R.id.search_editor);
	}

	String getDialogSpinnerValue(Dialog dialog, int id) {
		LanguageItem item = (LanguageItem) (((Spinner) dialog.findViewById(id))
				.getSelectedItem());
		return item.code;
	}

	String getDialogText(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	boolean somethingChecked() {
		for (DictionaryItem item : values) {
			if (item.checked) {
				return true;
			}
		}
		return false;
	}

	void hideSearchDialog() {
		// This guard avoids dismissing a dialog that is not shown, such as when a Load More
		// finishes after the dialog was already closed.
		if (dialog_shown == false) {
			return;
		}
		dismissDialog(0);
		activateButton();
		dialog_shown = false;
	}

	void activateButton() {
		if (search_dialog == null) {
			return;
		}
		Button button = (Button) search_dialog.findViewById(R.id.search_button);
		button.setEnabled(true);
		button.setText(l(R.string.Search));
	}

	/**
	 * Joins the ids of the checked items in list order: items 4 and 9 checked give "4,9", and
	 * nothing checked gives "".
	 */
	String getSelectedDictionaries() {
		String result = "";
		for (DictionaryItem item : values) {
			if (item.checked) {
				if (!result.equals("")) {
					result += ",";
				}
				result += item.id;
			}
		}
		return result;

	}

	/**
	 * The controls are touched only when their state must change, and the menu item only once the
	 * options menu exists.
	 */
	void checkCheckboxes() {
		if (somethingChecked()) {
			if (copy_selected_button.isEnabled() == false) {
				copy_selected_button.setEnabled(true);
				if (copy_menu != null) {
					copy_menu.setEnabled(true);
				}
			}
		} else {
			if (copy_selected_button.isEnabled()) {
				copy_selected_button.setEnabled(false);
				if (copy_menu != null) {
					copy_menu.setEnabled(false);
				}
			}
		}
	}

	void onSearchComplete(SearchResult result) {
		if (result.search_success) {
			// Only a search sent from offset 0 clears the list and shows the total count; the
			// offset then moves on to the next page.
			boolean first_page = terms.offset == 0;
			// For example, a first search with 45 found and 20 loaded clears the list, shows the
			// count and sets offset to 20; since 45 > 20, the footer appears for Load More.
			terms.offset = result.loaded;

			if (first_page) {
				values.clear();
				showToast(String.format(DApplication.instance.l(R.string.FOUND_INT_RESULTS), result.found));
			}

			values.addAll(result.items);
			adapter.notifyDataSetChanged();
			hideSearchDialog();

			if (result.found > values.size()) {
				setFooterViewVisibility(true);
			} else {
				setFooterViewVisibility(false);
			}
		} else {
			showToast(DApplication.instance.l(R.string.Sorry_something_wrong));
			activateButton();
			// A failed Load More can be tried again.
			setFooterViewVisibility(btnLoadMore.getVisibility() == View.VISIBLE);
		}

		// Clearing it marks that no search is running, which onCreateDialog and recreation rely
		// on.
		searcher = null;
	}

	protected void onAddDictionaries(Integer dictionaries_count) {
		showToast(DApplication.instance.ll(R.plurals.int_dictionaries_were_copied, dictionaries_count));
		DApplication.instance.load_dictionaries_flag = false;
		// Dropping the finished task means a later recreation does not re-attach a callback to it.
		request = null;
		DApplication.showDictionaries(this);
	}

	public class DictionariesAdapter extends ArrayAdapter<DictionaryItem> {

		public DictionariesAdapter(Context context, int resource) {
			super(context, resource, values);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A recycled row is reused as it is; every field below is rewritten, so no data from
			// its earlier position remains.
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.public_dictionary_item, null);
			}
			final DictionaryItem item = values.get(position);
			if (item != null) {
				((TextView) v.findViewById(R.id.title)).setText(item.title);
				((TextView) v.findViewById(R.id.lang_source))
						.setText(item.source);
				((TextView) v.findViewById(R.id.lang_destination))
						.setText(item.destination);
				((TextView) v.findViewById(R.id.words))
						.setText(Html.fromHtml(String.format(
								Locale.getDefault(),
								"%s <b>%d</b>, %s <b>%d</b>",
								l(R.string.words_colon), item.words,
								l(R.string.meanings_colon), item.meanings)));
				CheckBox cb = (CheckBox) v.findViewById(R.id.copy_cb);
				// The listener is replaced before setChecked runs, so a recycled box never reports
				// to its old position. The setChecked call then passes the item's own value, which
				// DictionaryItem.setChecked ignores as unchanged.
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// position is captured at bind time; the item is looked up again when the
						// box is toggled.
						DictionaryItem item = values.get(position);
						if (item != null) {
							item.setChecked(PublicDictionariesActivity.this,
									isChecked);
						}
					}
				});
				cb.setChecked(item.checked);
			}
			return v;
		}
	}
}
