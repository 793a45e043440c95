/*
 * Shows the words of one dictionary, picked by the "dict_id" intent extra, and lets the user
 * filter them, delete them, edit them and start learning or speech practice. onCreate opens a
 * DDataSource, loads the dictionary, its meaning types and every word into allValues. The list
 * always draws filteredValues, which is either allValues itself or a filtered copy. Learning and
 * speech screens get their words through static fields on DApplication that are filled just before
 * each launch. The data source and any voice reader created for the speak controls are closed in
 * onDestroy.
 */
package com.draribex.superwords;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuBuilder;

import com.draribex.superwords.language.LanguageNormalizer;
import com.draribex.superwords.model.Dictionary;
import com.draribex.superwords.tts.VoiceReader;
import com.draribex.superwords.view.PlayerControls;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class DictionaryActivity extends BaseListActivity {
	/**
	 * Simple Words item class. It contains all information about Words.
	 * 
	 */
	public static class WordItem {
		public long id = 0;
		public String word;
		public boolean learn=false;
		public boolean outdated=false; 
		public String sourceLanguage = "";
		public String targetLanguage = "";
		public HashMap<Long, List<MeaningItem>> meanings = null;

		/**
		 * Matches case-insensitively: the filter is lowercased and normalized for the source
		 * language, then searched in the normalized word. Only if that fails is it normalized for
		 * the target language and searched in each meaning, so a filter of "Hou" matches the word
		 * "house" or a meaning containing "hou".
		 */
		boolean contains(String filter) {
			LanguageNormalizer lt = ServiceLocator.getInstance().getLanguageNormalizer();
			if (lt.normalize(word.toLowerCase(), sourceLanguage).indexOf(lt.normalize(filter.toLowerCase(), sourceLanguage)) != -1) {
				return true;
			}
			Set<Long> keys = meanings.keySet();
			for (long t : keys) {
				List<MeaningItem> mi = meanings.get(t);
				for (MeaningItem meaningItem : mi) {
					String m = lt.normalize(meaningItem.meaning, targetLanguage).toLowerCase();
					if (m.indexOf(lt.normalize(filter.toLowerCase(), targetLanguage)) != -1) {
						return true;
					}
				}
			}
			return false;
		}
	}

	public static class MeaningItem {
		public String meaning;

		/**
		 * A null date means the meaning was never tested and is drawn uncoloured; otherwise
		 * outdated picks red and not outdated picks green.
		 */
		public Date last_tested = null;
		public int last_success_count = 0;

		public boolean outdated = false;
	}

	public static class TypeRecord {
		public long id = 0;

		public String name;
	}

	/**
	 * Rows are read from the activity's filteredValues field, which is the same list this adapter
	 * was built with, because each filter change builds a new adapter.
	 */
	public class WordsAdapter extends ArrayAdapter<WordItem> {
		public WordsAdapter(Context context, int textViewResourceId, ArrayList<WordItem> items) {
			super(context, textViewResourceId, items);
		}

	    @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row view is reused; only a missing one is inflated from word_item.
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.word_item, null);
			}
			WordItem word = filteredValues.get(position);
			if (word != null) {
				TextView tt = (TextView) v.findViewById(R.id.text1);
				// Words marked for learning are drawn black and the rest grey; the word is
				// HTML-escaped before being wrapped in the font tag that Html.fromHtml parses.
				if (word.learn) {
					tt.setText(Html.fromHtml(String.format("<font color=\"#000000\">%s</font>", Html.escapeHtml(word.word))));
				} else {
					tt.setText(Html.fromHtml(String.format("<font color=\"#888888\">%s</font>", Html.escapeHtml(word.word))));
				}
				if (word.meanings != null) {
					// The second line is the main meanings followed by one slash-prefixed segment
					// per meaning type, even an empty one, so main meanings "dog,hound" plus one
					// type with no entries give "dog,hound/".
					StringBuilder main_meaning = new StringBuilder(getMeanings(0, word));
					for (TypeRecord tr : meaning_types) {
						main_meaning.append("/").append(getMeanings(tr.id, word));
					}
					tt = (TextView) v.findViewById(R.id.text2);
					tt.setText(Html.fromHtml(main_meaning.toString()));
				} else {
					tt = (TextView) v.findViewById(R.id.text2);
					tt.setText("");
				}
			}
			return v;
		}

		/**
		 * Joins the meanings of one type with commas, each escaped and coloured by its test state;
		 * returns an empty string when the type is absent or its list is null.
		 */
		String getMeanings(long type_id, WordItem word) {
			StringBuilder other_meaning = new StringBuilder("");
			if (word.meanings.containsKey(type_id)) {
				boolean first = true;
				List<MeaningItem> meanings_by_type = word.meanings.get(type_id);
				if (meanings_by_type != null) {
					for (MeaningItem mi : meanings_by_type) {
						other_meaning.append(first ? "" : ",");
						first = false;
						if (mi.last_tested == null) {
							other_meaning.append(Html.escapeHtml(mi.meaning));
						} else {
							if (mi.outdated) {
								other_meaning.append(String.format("<font color=\"#ff0105\">%s</font>", Html.escapeHtml(mi.meaning)));
							} else {
								other_meaning.append(String.format("<font color=\"#008300\">%s</font>", Html.escapeHtml(mi.meaning)));
							}
						}
					}
				}
			}

			return other_meaning.toString();
		}
	}

	/**
	 * Every keystroke and every submit re-run the filter; returning true marks the event as
	 * handled.
	 */
	private class QueryTextListener implements SearchView.OnQueryTextListener {
		@Override 
		public boolean onQueryTextSubmit(String query) {
			filterListOfWords(query);
			return true;
		}

		@Override 
		public boolean onQueryTextChange(String query) {
			filterListOfWords(query);
			return true;
		}
	}

	/**
	 * Kept as a field so the button listener in showWordDetails can hide the dialog it belongs to.
	 */
	Dialog dialog;

	long dictionary_id;

	WordsAdapter adapter;
	protected ArrayList<WordItem> allValues;
	protected ArrayList<WordItem> filteredValues;
	protected Dictionary dictionary;

	protected List<TypeRecord> meaning_types;
	private DDataSource dataSource;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dictionary);

		Intent intent = getIntent();
		// A missing extra yields id 0.
		dictionary_id = intent.getLongExtra("dict_id", 0);

		this.dataSource = new DDataSource(this);
		this.dataSource.open();
		dictionary = this.dataSource.getDictionaryById(dictionary_id);
		// Translation types for this dictionary are stored on the application object for other
		// screens to read.
		DApplication.instance.setTranslationTypes(this.dataSource.getTranslationTypes(dictionary.getId()));

		setTitle(dictionary.getTitle());

		{
			TextView tt = (TextView) findViewById(R.id.text_source_language);
			tt.setText(dictionary.getSourceTitle());
		}

		{
			TextView tt = (TextView) findViewById(R.id.text_destination_language);
			StringBuilder dest = new StringBuilder(dictionary.getDestinationTitle());
			// meaning_types must be loaded before initWordsList, because the adapter's getView
			// iterates it for every row.
			meaning_types = this.dataSource.getMeaningTypes(dictionary.getId());
			for (TypeRecord tr : meaning_types) {
				dest.append("/").append(tr.name);
			}
			tt.setText(dest.toString());
		}

		// Sets filteredValues, which the button visibility check below depends on.
		initWordsList();

		Button button1 = (Button) findViewById(R.id.button1);
		// The learn button is hidden when the dictionary has no words at creation time.
		if (filteredValues.isEmpty()) {
			button1.setVisibility(View.INVISIBLE);
		} else {
			button1.setVisibility(View.VISIBLE);
		}
		button1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showLearnActivity(-1);
			}
		});

		Button button3 = getButton(R.id.button2);
		button3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				createWord();
			}
		});

		// list
		ListView lv = getListView();

		lv.setTextFilterEnabled(true);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});

		// Long-pressing a row opens the menu inflated in onCreateContextMenu.
		registerForContextMenu(lv);
		lv.setOnCreateContextMenuListener(this);
	}

	/**
	 * An empty filter restores allValues by reference rather than a copy; any other filter builds
	 * a new list of matches in their original order.
	 */
	protected void filterListOfWords(String filter) {
		if ("".equals(filter)) {
			filteredValues = allValues;
		} else {
			filteredValues = new ArrayList<WordItem>();
			for (WordItem wi : allValues) {
				if (wi.contains(filter)) {
					filteredValues.add(wi);
				}
			}
		}
		WordsAdapter adapter = new WordsAdapter(this, R.layout.word_item, filteredValues);
		setListAdapter(adapter);
	}

	/**
	 * Reloads every word from the data source and drops any active filter; deleteWord calls it to
	 * refresh the list.
	 */
	private void initWordsList() {
		allValues = this.dataSource.getAllWords(dictionary_id);
		filteredValues = allValues;

		adapter = new WordsAdapter(this, R.layout.word_item, filteredValues);

		setListAdapter(adapter);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.dictionary_context_menu, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		// Runs each time the menu is prepared, so the search listeners are set up again on every
		// call; the one voice reader is handed to the controls again.
		searchItem = menu.findItem(R.id.options_menu_search);
		SearchView searchView = (SearchView) searchItem.getActionView();
		if (searchView != null) {
			searchView.setIconified(false);
			searchView.setImeOptions(EditorInfo.IME_ACTION_GO);
			searchView.setOnQueryTextListener(new QueryTextListener());
			searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean queryTextFocused) {
					// Losing focus on the search field resets the list to all words.
					if (!queryTextFocused) {
						filterListOfWords("");
					}
				}
			});
		}

		speakItem = menu.findItem(R.id.options_menu_speak_ui);
		PlayerControls voiceControls = (PlayerControls) speakItem.getActionView();
		if (voiceControls != null) {
			// The voice reader is created once, lazily, and reused on every later menu
			// preparation; onDestroy closes it.
			if (voiceReader == null) {
				voiceReader = ServiceLocator.getInstance().getNewVoiceReader(this, dictionary);
			}
			voiceControls.setVoiceReader(voiceReader);
		}
		return true;
	}

	MenuItem searchItem;
	MenuItem speakItem;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.dictionary_options_menu, menu);
		// Asks the support menu implementation to show icons next to overflow items.
		if (menu instanceof MenuBuilder){
			((MenuBuilder) menu).setOptionalIconsVisible(true);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.position indexes filteredValues, since that is the list the rows were drawn from.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		WordItem wi = filteredValues.get(info.position);
		long word_id = wi.id;
		int context_item_id = item.getItemId();
		if (context_item_id == R.id.context_menu_learn) {
			showLearnActivity(info.position);
		} else if (context_item_id == R.id.context_menu_edit) {
			showEdit(info.position);
		} else if (context_item_id == R.id.context_menu_delete) {
			deleteWord(word_id);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		if (id == R.id.options_menu_create_word) {
			createWord();
		} else if (id == R.id.options_menu_learn) {
			showLearnActivity(-1);
		} else if (id == R.id.options_menu_learn_speak) {
			showTalkActivity(-1);
		}

		// After any option item, an expanded search view is collapsed and the filter cleared so
		// the full list is shown again.
		if (searchItem != null && searchItem.isActionViewExpanded()) {
			searchItem.collapseActionView();
			filterListOfWords("");
		}
		if (speakItem != null && speakItem.isActionViewExpanded()) {
			speakItem.collapseActionView();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Asks for confirmation; only the positive button deletes the word, and the reload that
	 * follows also clears any filter.
	 */
	public void deleteWord(final long word_id) {
		AlertDialog dialog = new AlertDialog.Builder(this).create();

		dialog.setTitle(R.string.Delete_word);

		dialog.setMessage(l(R.string.Are_you_sure));

		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, l(R.string.Cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		dialog.setButton(DialogInterface.BUTTON_POSITIVE, l(R.string.OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dataSource.deleteWord(word_id);
				initWordsList();
			}
		});

		dialog.setIcon(R.drawable.icon);

		dialog.show();
	}

	@Override
	protected void showToast(String message) {
		// Uses the application context so the toast does not hold a reference to this activity.
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * A new word is created for this dictionary, so the editor gets "dict_id"; showEdit passes
	 * "word_id" instead.
	 */
	void createWord() {
		Intent intent = new Intent(this, WordEditorActivity.class);
		intent.putExtra("dict_id", dictionary.getId());

		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back starts the dictionaries screen and still passes the key to the superclass for its
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this, DictionariesActivity.class);
			startActivity(intent);
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The dialog is not cancelable, so its button is the way to close it.
	 */
	void showWordDetails(long id) {
		dialog = new Dialog(this);

		dialog.setContentView(R.layout.word_info);
		dialog.setTitle(R.string.Word);
		dialog.setCancelable(false);

		TextView tt = (TextView) dialog.findViewById(R.id.TextView01);
		tt.setText(R.string.data_loading_from_server);

		ImageView iw = (ImageView) dialog.findViewById(R.id.ImageView01);
		iw.setImageResource(android.R.drawable.arrow_down_float);

		dialog.show();

		Button button1 = (Button) dialog.findViewById(R.id.button1);
		button1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.hide();
			}
		});
	}

	/**
	 * Position -1 means no specific word and passes word id 0; otherwise the id of the row in
	 * filteredValues is passed to getWordsForTest.
	 */
	void showLearnActivity(int position) {
		long word_id = 0;
		if (position != -1) {
			WordItem wi = filteredValues.get(position);
			word_id = wi.id;
		}
		Intent intent = new Intent(this, LearnActivity.class);
		// The static words, dictionary and both counters are set before startActivity so the
		// learning screen starts from a fresh state with zero correct and zero errors.
		DApplication.words_to_learn = dataSource.getWordsForTest(settingsService.getCountWordsToLearn(), dictionary.getId(), word_id);
		DApplication.current_dictionary = dictionary;
		DApplication.count_correct = 0;
		DApplication.count_errors = 0;
		startActivity(intent);
	}

	/**
	 * Prepares the same shared state as showLearnActivity but opens the speech screen.
	 */
	void showTalkActivity(int position) {

		long word_id = 0;
		if (position != -1) {
			WordItem wi = filteredValues.get(position);
			word_id = wi.id;
		}
		Intent intent = new Intent(this, SpeechActivity.class);
		DApplication.words_to_learn = dataSource.getWordsForTest(settingsService.getCountWordsToLearn(), dictionary.getId(), word_id);
		DApplication.current_dictionary = dictionary;
		DApplication.count_correct = 0;
		DApplication.count_errors = 0;
		startActivity(intent);
	}

	void showEdit(int position) {

		WordItem wi = filteredValues.get(position);
		long id = wi.id;

		Intent intent = new Intent(this, WordEditorActivity.class);
		intent.putExtra("word_id", id);

		startActivity(intent);
	}

	private VoiceReader voiceReader;

	@Override
	public void onDestroy() {
		super.onDestroy();
		dataSource.close();
		if (voiceReader != null) {
			voiceReader.close();
		}
	}
}
