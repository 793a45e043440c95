/*
 * Edits one dictionary record and its ordered list of meaning types stored in the meaning_types
 * table, loading the record by the "dict_id" intent extra or starting a new one. The list is held
 * three ways at matching indexes: meanings holds the data, meaning_views holds one row view per
 * item, and layout holds the same views as children, so each row button finds its item with
 * layout.indexOfChild. setDictionary copies form fields and row texts into the model before saving
 * or serializing. saveDictionary then writes the dictionary, reconciles meaning_types rows against
 * the list, refreshes the counts and returns to the dictionaries screen.
 */
package com.draribex.superwords;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuBuilder;

import com.draribex.superwords.model.Dictionary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DictionaryEditorActivity extends BaseActivity {

	/**
	 * Opened in onCreate and closed in onDestroy; every query and save here goes through its
	 * database.
	 */
	private DDataSource datasource;
	EditText title_editor, source_editor, destination_editor;
	Spinner source_spinner, destination_spinner;
	/**
	 * Filled in onCreate in the same order as DUtils.languages, so a spinner position is also an
	 * index into this list.
	 */
	List<LanguageItem> languages_list;
	/**
	 * Container of the meaning rows, looked up by createMeaningsControls before any row is
	 * attached.
	 */
	ViewGroup layout;

	/**
	 * Everything restoreState needs to rebuild the form, stored under the key "state" by
	 * onSaveInstanceState.
	 */
	static class FormState implements Serializable {
		private static final long serialVersionUID = 1L;
		Dictionary dictionary;
		ArrayList<MeaningTypeItem> meanings;
	}

	protected Dictionary dictionary;
	/**
	 * Kept index-aligned with meaning_views and with the children of layout; every add, remove and
	 * swap below changes them together.
	 */
	ArrayList<MeaningTypeItem> meanings;
	ArrayList<View> meaning_views;

	/**
	 * Left empty with no super call, so the framework's saved view state is not applied; field and
	 * row contents come only from the FormState read in onCreate.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle state) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		datasource = new DDataSource(this);

		// editor form can be opened in edit mode or create mode
		datasource.open();
		meanings = new ArrayList<>();
		meaning_views = new ArrayList<>();
		setContentView(R.layout.dictionary_editor);
		// Both branches set dictionary and meanings and build the rows; the spinners and text
		// fields below read dictionary, so they must run after this.
		if (savedInstanceState != null) {
			restoreState(savedInstanceState);
		} else {
			initState();
		}
		languages_list = new ArrayList<>();
		int src_lang = 0;
		int dst_lang = 0;
		int pos = 0;
		// Finds the positions whose language code matches the dictionary's source and destination;
		// a code with no match leaves position 0 selected.
		for (int i = 0; i < DUtils.languages.length; i++) {
			languages_list.add(new LanguageItem(DUtils.languages[i][0],
					DUtils.languages[i][1]));
			if (DUtils.languages[i][0].equals(dictionary.getLangDestination())) {
				dst_lang = pos;
			}
			if (DUtils.languages[i][0].equals(dictionary.getLangSource())) {
				src_lang = pos;
			}
			pos++;
		}
		ArrayAdapter<LanguageItem> adapter = new ArrayAdapter<>(
				this, android.R.layout.simple_spinner_item, languages_list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		source_spinner = (Spinner) findViewById(R.id.source_spinner);
		source_spinner.setAdapter(adapter);
		source_spinner.setSelection(src_lang);
		destination_spinner = (Spinner) findViewById(R.id.destination_spinner);
		destination_spinner.setAdapter(adapter);
		destination_spinner.setSelection(dst_lang);
		source_editor = (EditText) findViewById(R.id.source_editor);
		source_editor.setText(this.dictionary.getSource());
		destination_editor = (EditText) findViewById(R.id.destination_editor);
		destination_editor.setText(this.dictionary.getDestination());
		title_editor = (EditText) findViewById(R.id.title_editor);
		title_editor.setText(this.dictionary.getTitle());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_save_menu, menu);
		// Asks the app-compat menu to show icons for items placed in the overflow.
		if (menu instanceof MenuBuilder) {
			((MenuBuilder) menu).setOptionalIconsVisible(true);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.options_menu_save) {
			saveDictionary();
		}
		return super.onOptionsItemSelected(item);
	}

	void restoreState(Bundle savedState) {
		FormState state = (FormState) savedState.getSerializable("state");
		dictionary = state.dictionary;
		meanings = state.meanings;
		// Rows are built from the restored items, then reassignItems sets each row's text again
		// from meanings.
		createMeaningsControls();
		reassignItems();
	}

	void initState() {
		// A missing extra reads as 0, which selects create mode with a fresh Dictionary.
		long id = getIntent().getLongExtra("dict_id", 0L);
		if (id != 0) {
			dictionary = datasource.getDictionaryById(id);
		} else {
			dictionary = new Dictionary();
		}
		initMeanings();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Copies what was typed into dictionary and meanings first, so the serialized state holds
		// the edits and not the values that were loaded.
		setDictionary();
		FormState state = new FormState();
		state.dictionary = dictionary;
		state.meanings = meanings;
		outState.putSerializable("state", state);
		super.onSaveInstanceState(outState);
	}

	private void setDictionary() {
		dictionary.setTitle(title_editor.getText().toString());
		dictionary.setLangSource(languages_list
				.get(source_spinner.getSelectedItemPosition()).code);
		dictionary.setSource(source_editor.getText().toString());
		dictionary.setLangDestination(languages_list
				.get(destination_spinner.getSelectedItemPosition()).code);
		dictionary.setDestination(destination_editor.getText().toString());

		// While the user types, row texts change only in the views; this copy brings them into
		// meanings.
		assignItems();
	}

	protected void initMeanings() {
		// it will store items in temporary array
		ArrayList<MeaningTypeItem> news = new ArrayList<>();
		// Loads this dictionary's meaning types sorted by their stored num, which gives the row
		// order.
		Cursor cursor = datasource.getDatabase().query(
				"meaning_types",
				new String[] { "_id",
						"name", "num" },
				"dictionary_id=" + this.dictionary.getId(),
				null, null, null, "num");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			news.add(new MeaningTypeItem(cursor.getLong(0), cursor.getString(1),
					cursor.getLong(2)));
			cursor.moveToNext();
		}
		cursor.close();

		// An empty result still yields one blank item with id 0, so the form always offers at
		// least one line.
		if (news.size() == 0) {
			news.add(new MeaningTypeItem(0L, "", 0L));
		}
		meanings = news;
		createMeaningsControls();
	}

	void createMeaningsControls() {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Iterator<MeaningTypeItem> it = meanings.iterator();
		layout = findViewById(R.id.meanings);

		while (it.hasNext()) {
			MeaningTypeItem val = it.next();
			val.addToLayout(this, layoutInflater, -1);
		}
	}

	public void saveDictionary() {
		setDictionary();
		// The meaning rows are written after this save and read dictionary.getId() from then on as
		// their dictionary_id.
		this.dictionary.save(datasource.getDatabase());

		// Snapshot of the stored rows keyed by _id; each matched list item is taken out, and
		// whatever remains at the end is deleted.
		Map<Long, MeaningTypeItem> news = new HashMap<>();
		Cursor cursor = datasource.getDatabase().query(
				"meaning_types",
				new String[] { "_id",
						"name", "num" },
				"dictionary_id=" + this.dictionary.getId(),
				null, null, null, "num");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			MeaningTypeItem item = new MeaningTypeItem(cursor.getLong(0),
					cursor.getString(1), cursor.getLong(2));
			news.put(cursor.getLong(0), item);
			cursor.moveToNext();
		}
		cursor.close();

		// for each item we will add the record or update it
		int num = 0;
		// num counts only written items, so stored positions stay consecutive from 0 even when
		// blank lines are skipped. Example: the table holds 5 "noun" num 0 and 7 "verb" num 1, the
		// list is [7 "verb", new "adj", 5 ""]; 7 is updated to num 0, "adj" is inserted with num
		// 1, and 5 stays in the map and is deleted.
		Iterator<MeaningTypeItem> it = meanings.iterator();
		while (it.hasNext()) {
			MeaningTypeItem item = it.next();
			if (item.id == 0) {
				if (!item.value.equals("")) { // we don't store empty values
					ContentValues values = new ContentValues();
					values.put("dictionary_id",
							this.dictionary.getId());
					values.put("name", item.value);
					values.put("num", num);
					datasource.getDatabase().insert("meaning_types",
							null, values);
					num++;
				}
			} else {
				// An id missing from the map is neither updated nor re-inserted, and it does not
				// advance num. A cleared line stays in the map and is deleted below.
				if (news.containsKey(item.id) && !item.value.equals("")) { // the entry could already be deleted from db
					MeaningTypeItem old_value = news.get(item.id);
					// Writes only when the text or the position changed.
					if (!item.value.equals(old_value.value) || num != old_value.num) {
						ContentValues values = new ContentValues();
						values.put("name", item.value);
						values.put("num", num);
						datasource.getDatabase().update("meaning_types",
								values, "_id=" + item.id, null);
					}
					news.remove(item.id);
					num++;
				}
			}

		}
		// remaining entries are no longer in the list
		for (Map.Entry<Long, MeaningTypeItem> entry : news.entrySet()) {
			// Each id left here matched no non-empty list item and is removed through the data
			// source.
			long id = entry.getKey();
			datasource.deleteMeaningType(id);
		}

		// we also need update dict statistics such as meaning and entries count
		// and save it
		this.dictionary.setMeanings(datasource.getMeaningsCount(this.dictionary
				.getId()));
		// The meanings and words counts are read after the meaning rows are written, and this
		// second save stores them.
		this.dictionary.setWords(datasource.getWordsCount(this.dictionary.getId()));
		this.dictionary.save(datasource.getDatabase());

		showToast(String.format(l(R.string.Dictionary_was_saved),
				this.dictionary.getTitle()));

		DApplication.showDictionaries(this);
	}

	@Override
	protected void showToast (String notice) {
		Toast.makeText(getApplicationContext(),
				notice, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		datasource.close();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Spinner entry; toString returns the name, which ArrayAdapter displays, while setDictionary
	 * stores the code.
	 */
	class LanguageItem {
		String code = "";
		String name = "";

		LanguageItem(String _code, String _name) {
			this.code = _code;
			this.name = _name;
		}

		public String toString() {
			return name;
		}
	}

	/**
	 * One meaning-type row: id 0 means no database row yet, num is its stored position, and
	 * Serializable lets it travel inside FormState.
	 */
	static class MeaningTypeItem implements Serializable {
		private static final long serialVersionUID = 1L;
		long id = 0;
		String value = "";
		long num = 0;

		MeaningTypeItem(long _id, String _value, long _num) {
			this.id = _id;
			this.value = _value;
			this.num = _num;
		}

		/**
		 * Inflates one row, fills its text from value and wires its add, delete, up and down
		 * buttons to pass the row view to the editor; ind -1 appends, any other ind inserts at
		 * that index in both meaning_views and layout.
		 */
		void addToLayout(final DictionaryEditorActivity editor, LayoutInflater ly,
				int ind) {

			// Inflated without a parent; the addView calls at the end attach it.
			final View view = ly.inflate(R.layout.word_editor_meanings_line, null);
			TextView txt = view.findViewById(R.id.meaning_editor);
			txt.setText(this.value);

			ImageButton btn = view.findViewById(R.id.imageButton4);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					editor.addAfter(editor, view);
				}
			});

			ImageButton delete_btn = view.findViewById(R.id.imageButton1);
			delete_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					editor.deleteItem(view);
				}
			});

			ImageButton up_button = view.findViewById(R.id.imageButton2);
			up_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					editor.moveUp(view);
				}
			});
			ImageButton down_button = view.findViewById(R.id.imageButton3);
			down_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					editor.moveDown(view);
				}
			});

			if (ind == -1) {
				editor.meaning_views.add(view);
				editor.layout.addView(view);
			} else {
				editor.meaning_views.add(ind, view);
				editor.layout.addView(view, ind);
			}
		}
	}

	void addAfter(DictionaryEditorActivity ed, View view) {
		// The clicked row's layout index is also its index in meanings, so the new blank item and
		// its view both go in at ind + 1.
		int ind = layout.indexOfChild(view);
		MeaningTypeItem val = new MeaningTypeItem(0L, "", 0L);
		meanings.add(ind + 1, val);
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		val.addToLayout(ed, layoutInflater, ind + 1);
	}

	void deleteItem(View view) {
		int ind = layout.indexOfChild(view);
		MeaningTypeItem val = meanings.get(ind);
		// With several items, the item, its view and the layout child are removed at the same
		// index; the last one is instead cleared to id 0 and empty text so one row stays, and its
		// old database row, no longer matched, is deleted at the next save.
		if (meanings.size() > 1) {
			meanings.remove(ind);
			meaning_views.remove(ind);
			layout.removeView(view);
		} else {
			val.id = 0;
			val.value = "";
			setItem(view, val);
		}
	}

	void setItem(View view, MeaningTypeItem val) {
		TextView txt = view.findViewById(R.id.meaning_editor);
		txt.setText(val.value);
	}

	/*
	 * sets the meaning in controls to array list of meanings
	 */
	void assignItems() {
		// Writes each row's text into the item at the same index, relying on meanings being at
		// least as long as meaning_views.
		Iterator<View> it = meaning_views.iterator();
		int ind = 0;
		while (it.hasNext()) {
			View view = it.next();
			TextView txt = view.findViewById(R.id.meaning_editor);
			String val = txt.getText().toString();
			MeaningTypeItem item = meanings.get(ind);
			item.value = val;
			ind++;
		}
	}

	/**
	 * The reverse of assignItems: writes each item's value into the row at the same index.
	 */
	void reassignItems() {
		Iterator<View> it = meaning_views.iterator();
		int ind = 0;
		while (it.hasNext()) {
			View view = it.next();
			TextView txt = view.findViewById(R.id.meaning_editor);
			MeaningTypeItem item = meanings.get(ind);
			txt.setText(item.value);
			ind++;
		}
	}

	void moveUp(View view) {
		// Typed text is copied into meanings first, since swapItems rewrites both rows from
		// meanings and would drop unsaved edits.
		assignItems();
		int ind = layout.indexOfChild(view);
		if (ind == 0) {
			return;
		} // top element
		swapItems(ind, ind - 1);
	}

	void moveDown(View view) {
		assignItems();
		int ind = layout.indexOfChild(view);
		// The last row cannot move down.
		if (ind == meanings.size() - 1) {
			return;
		}// bottom element
		swapItems(ind, ind + 1);
	}

	/**
	 * Swaps only the items; views keep their places and just exchange text, so meaning_views and
	 * layout stay as they are. Each item's id moves with it, and saveDictionary later stores the
	 * new order as num.
	 */
	void swapItems(int ind1, int ind2) {
		MeaningTypeItem val1 = meanings.get(ind1);
		MeaningTypeItem val2 = meanings.get(ind2);

		meanings.set(ind1, val2);
		meanings.set(ind2, val1);

		View view1 = meaning_views.get(ind1);
		View view2 = meaning_views.get(ind2);
		setItem(view1, val2);
		setItem(view2, val1);
	}

}
