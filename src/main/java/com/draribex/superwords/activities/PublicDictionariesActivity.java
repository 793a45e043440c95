/*
 * Lists public dictionaries returned by a background search and copies the ones the user ticks
 * into their own collection. The search dialog writes its fields into the shared SearchCriteria. A
 * PublicDictionariesSearchTask runs the search and reports to onSearchComplete, which fills values
 * (the adapter's backing list) and shows or hides the Load More footer. Ticking a row updates
 * DictionaryItem.checked, which keeps the copy button and menu item enabled in step. Copy sends
 * the checked ids to an AddDictionaryTask, which ends in onAddDictionaries. On a configuration
 * change, FormState passes the list, criteria and running tasks to the new instance, which
 * reattaches their callbacks.
 */
package com.draribex.superwords.activities;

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

import com.draribex.superwords.DApplication;
import com.draribex.superwords.DUtils;
import com.draribex.superwords.R;
import com.draribex.superwords.model.PublicDictionariesSearchTask;
import com.draribex.superwords.task.AddDictionaryTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class PublicDictionariesActivity extends BaseListActivity {
    
    /**
     * Built over values itself, so any change to values followed by notifyDataSetChanged shows in
     * the list.
     */
    DictionariesAdapter adapter;
    ArrayList<DictionaryItem> values;

    private static final int MENU_CLOSE = Menu.FIRST;
    private static final int MENU_SEARCH = Menu.FIRST + 1;
    private static final int MENU_COPY = Menu.FIRST + 2;

    Button btnLoadMore;
    Button copy_selected_button;
    
    /**
     * Lets hideSearchDialog call dismissDialog(0) only while the dialog is marked as shown; the
     * value is carried over through FormState.
     */
    boolean dialog_shown = true;
    
    public static class DictionaryItem {
		public String title;
		public long id = 0;
		public int words = 0;
		public int meanings = 0;
		public boolean checked = false;
		public String source;
		public String destination;
		
		/**
		 * Acts only on a real change, so setting the same value twice does not re-run
		 * checkCheckboxes.
		 */
		void setChecked(PublicDictionariesActivity caller, boolean value) {
			if (checked != value) {
				checked = value;
				//notify caller about changes
				caller.checkCheckboxes();
			}
		}
	}
    
    /**
     * An empty string means "any" for both languages and terms. offset is set from
     * SearchResult.loaded after each successful search; a search sent with offset 0 replaces the
     * list.
     */
    public static class SearchCriteria {
    	public String source_lang = "";
    	public String destination_lang = "";
    	public String terms = "";
    	public int offset = 0;    		
    }
    
	public static class ProgressMessage {
		public String message = "";
	}

	/**
	 * found is the total number of matches and loaded becomes the next offset; onSearchComplete
	 * compares found with the list size to decide whether more pages exist.
	 */
	public static class SearchResult {
		public boolean search_success = false;
		public List<DictionaryItem> items;
		public int found;
		public int loaded;
	}
			
	/**
	 * progress and complete forward to the abstract hooks; each search this activity starts uses
	 * an anonymous subclass that routes them to showToast and onSearchComplete.
	 */
	public static abstract class Notification {
		public void progress(ProgressMessage pm) {
			onProgress(pm);
		}
		
		abstract void onProgress(ProgressMessage pm);
		
		public void complete(SearchResult sr) {
			onComplete(sr);
		}
		abstract void onComplete(SearchResult sr);
	}
	
	public static abstract class AddDictionaryNotification {
		public void complete(Integer result) {
			onComplete(result);
		}
		
		abstract void onComplete(Integer result);
	}
		
	/**
	 * Snapshot returned by onRetainCustomNonConfigurationInstance and read back in the next
	 * instance's onCreate.
	 */
	static class FormState {
		ArrayList<DictionaryItem> items;
		PublicDictionariesSearchTask searcher;
		SearchCriteria terms;
		AddDictionaryTask request;
		boolean dialog_shown;
	}
	
	MenuItem copy_menu = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.public_dictionaries);

        // Non-null only when this instance replaces one destroyed by a configuration change.
        FormState fs = (FormState) getLastCustomNonConfigurationInstance();
        
        if (fs == null) {
        	values = new ArrayList<DictionaryItem>();
        	terms = new SearchCriteria();
        } else {
        	values = fs.items;
        	terms = fs.terms;
        	dialog_shown = fs.dialog_shown;
        	
        	searcher = fs.searcher;
        	if(searcher != null) {
	        	// The old anonymous Notification holds a reference to the previous activity, so a
	        	// new one is set to deliver the result to this instance.
	        	searcher.setNotification(new Notification() {
					@Override
					void onProgress(ProgressMessage pm) {
						showToast(pm.message);
					}
					void onComplete(SearchResult sr) {
						onSearchComplete(sr);
					}
				});
            }
	        request = fs.request;
	        if (request != null) {
	        	request.setNotification(new AddDictionaryNotification() {
	        		@Override
	        		void onComplete(Integer result) {
	        			onAddDictionaries(result);
					}
	        	});
	        }
        }
        
        ((TextView) findViewById(android.R.id.empty)).setText(Html.fromHtml(
        		getResources().getString(R.string.No_dictionaries_loaded_yet)));
        
    	// Each spinner list starts with an "any" entry whose code is empty, so choosing it leaves
    	// that criterion empty.
    	source_languages_list = new ArrayList<LanguageItem>();
        source_languages_list.add(new LanguageItem("", l(R.string.Any_Source_Language)));

        destination_languages_list = new ArrayList<LanguageItem>();
        destination_languages_list.add(new LanguageItem("", l(R.string.Any_Destination_Language)));

        
        // Row 0 of DUtils.languages is blank; the "any" entry stands for it.
        for (int i=1; i<DUtils.languages.length; i++) {
        	
        	// Because position 0 holds the "any" entry, index i equals this language's spinner
        	// position; if terms.source_lang is "3"-style code at row 3, source_selected becomes
        	// 3, and with no match it stays 0.
        	if (DUtils.languages[i][0].equals(terms.source_lang))
        		source_selected = i;
        	
        	if (DUtils.languages[i][0].equals(terms.destination_lang))
        		destination_selected = i;
        		
        	source_languages_list.add(new LanguageItem(DUtils.languages[i][0],
        			DUtils.languages[i][1]));
        	destination_languages_list.add(new LanguageItem(DUtils.languages[i][0],
        			DUtils.languages[i][1]));
        }        

        ((Button)findViewById(R.id.search_again_button)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				searchAgain();
			}
		});
		
        copy_selected_button = ((Button)findViewById(R.id.copy_selected_button));
		copy_selected_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				applySelected();
			}
		});
		copy_selected_button.setEnabled(false);

		// The footer is added before setListAdapter below, which older ListView versions require.
		final ListView listView = getListView();
        btnLoadMore = new Button(this);
        btnLoadMore.setText(R.string.Load_More);
        listView.addFooterView(btnLoadMore);
        
		btnLoadMore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// terms.offset was already moved on by the previous onSearchComplete, so this
            	// fetches the next page, which is appended rather than replacing the list.
            	searcher = new PublicDictionariesSearchTask(new Notification() {
					@Override
					void onProgress(ProgressMessage pm) {
						showToast(pm.message);
					}
					void onComplete(SearchResult sr) {
						onSearchComplete(sr);
					}
	            });
	            searcher.execute(terms);
	            // The footer stays disabled until onSearchComplete calls setFooterViewVisibility,
	            // which resets its text and state.
	            btnLoadMore.setText(R.string.loading);
	            btnLoadMore.setEnabled(false);
            }
        });
		
		// Hidden until a search reports more matches than the list holds.
		setFooterViewVisibility(false);
		
        adapter = new DictionariesAdapter(this, R.layout.public_dictionary_item); 
        setListAdapter(adapter);
        
        // A restored list may already contain checked items, so the copy button is synced before
        // the user touches anything.
        checkCheckboxes();
        
        // Only on first creation; a recreated activity gets its managed dialog back from the
        // framework.
        if (savedInstanceState == null) {
        	showSearchDialog();
        }
        
    }
    
        
    @Override
	public Object onRetainCustomNonConfigurationInstance() {
		FormState fs = new FormState();
		fs.items = values;
		fs.terms = terms;
		fs.dialog_shown = dialog_shown;
		fs.searcher = searcher;
		fs.request = request;
		return fs;
	}

    @Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * INVISIBLE keeps the footer's space in the list. Showing it also undoes the "loading" label
	 * and disabled state set by the Load More click.
	 */
	protected void setFooterViewVisibility(boolean value) {
		btnLoadMore.setVisibility(value?View.VISIBLE:View.INVISIBLE);	
		
		if (value) {
            btnLoadMore.setText(R.string.Load_More);
            btnLoadMore.setEnabled(true);    
		}
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem mi;
        mi = menu.add(Menu.NONE, MENU_CLOSE, Menu.NONE, R.string.Close);
        mi.setIcon(android.R.drawable.ic_menu_manage);
        mi = menu.add(Menu.NONE, MENU_SEARCH, Menu.NONE, R.string.Search);
        mi.setIcon(android.R.drawable.ic_menu_myplaces);
        copy_menu = menu.add(Menu.NONE, MENU_COPY, Menu.NONE, R.string.Copy);
        copy_menu.setIcon(android.R.drawable.ic_menu_mylocation);
        // The menu item starts from the button's state; after that checkCheckboxes updates both,
        // and it skips the menu while copy_menu is still null.
        copy_menu.setEnabled(copy_selected_button.isEnabled());        
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_SEARCH:
            	searchAgain();
                return true;
            case MENU_COPY:
            	applySelected();
            	return true;
            case MENU_CLOSE:
            	gotToMyDictionaries();
            	return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void searchAgain() {
    	showSearchDialog();
	}

	protected void showSearchDialog() {
		dialog_shown = true;
    	showDialog(0);
    }

	protected void applySelected() {
		// Sends the ids from getSelectedDictionaries; the result arrives in onAddDictionaries.
		request = new AddDictionaryTask(new AddDictionaryNotification() {
			@Override
			void onComplete(Integer result) {
				onAddDictionaries(result);
			}
		});
		request.execute(getSelectedDictionaries());
	}
	
	
	protected void gotToMyDictionaries() {
		DApplication.showDictionaries(this);
	}

	Dialog search_dialog;

	SearchCriteria terms;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = new Dialog(this);
		search_dialog = dialog;
		dialog.setContentView(R.layout.public_dictionary_search);
		dialog.setTitle(R.string.Search_Dictionary);
		dialog.setCancelable(true);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);		

		((TextView)dialog.findViewById(R.id.search_editor)).setText(terms.terms);

        ArrayAdapter<LanguageItem> adapter = new ArrayAdapter<LanguageItem>(this,
                android.R.layout.simple_spinner_item, source_languages_list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner ss1 = (Spinner)dialog.findViewById(R.id.source_spinner);
        ss1.setAdapter(adapter);
        ss1.setSelection(source_selected);
        
        ArrayAdapter<LanguageItem> adapter2 = new ArrayAdapter<LanguageItem>(this,
                android.R.layout.simple_spinner_item, destination_languages_list);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner ss2 = (Spinner)dialog.findViewById(R.id.destination_spinner);
        ss2.setAdapter(adapter2);
        ss2.setSelection(destination_selected);
		
		Button button = (Button)dialog.findViewById(R.id.search_button);
		// A search still running, for example after recreation, leaves the button disabled until
		// onSearchComplete re-enables it.
		if(searcher != null) {
			button.setEnabled(false);
			button.setText(l(R.string.loading));
		} 
		button.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				applyDialog();
				// All three fields empty means no criteria at all. applyDialog has already copied
				// the empty values into terms.
				if (terms.source_lang.equals("") && terms.destination_lang.equals("") && terms.terms.equals("")) {
					showToast(l(R.string.Please_define_criteria));
				} else {
					Button button = (Button)search_dialog.findViewById(R.id.search_button); 
					button.setEnabled(false);
					// A search from the dialog starts from the first page.
					terms.offset = 0;
					button.setText(l(R.string.loading));

					searcher = new PublicDictionariesSearchTask(new Notification() {
						
						@Override
						void onProgress(ProgressMessage pm) {
							showToast(pm.message);
						}
						
						void onComplete(SearchResult sr) {
							onSearchComplete(sr);
						}
					});
					searcher.execute(terms);
				}
			}
		});
		return dialog;
	}
	
	/**
	 * Copies the dialog's fields into the shared terms; does nothing before the dialog exists.
	 */
	void applyDialog() {
		if (search_dialog == null) return;
		
		terms.source_lang = getDialogSpinnerValue(search_dialog, R.id.source_spinner);
		terms.destination_lang = getDialogSpinnerValue(search_dialog, R.id.destination_spinner);
		terms.terms = getDialogText(search_dialog, R.id.search_editor);
		
	}
	
	/**
	 * Returns the code of the selected LanguageItem, which is empty for the "any" entry.
	 */
	String getDialogSpinnerValue(Dialog parent, int spinner_id) {
		Spinner s = (Spinner)parent.findViewById(spinner_id);
        LanguageItem o = (LanguageItem)s.getSelectedItem();
        return o.code;
	}
	
	String getDialogText(Dialog parent, int editText_id) {
		return ((TextView)parent.findViewById(editText_id)).getText().toString();
	}
	
	/**
	 * Linear scan; an empty list gives false.
	 */
	boolean somethingChecked() {
		for(DictionaryItem item : values) {
			if (item.checked) {
				return true;
			}
		}
		return false;
	}


	public class DictionariesAdapter extends ArrayAdapter<DictionaryItem> {

        public DictionariesAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId, values);
        }

        /**
         * Rows are reused through convertView, so every view field and the checkbox listener are
         * set again for the current position.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.public_dictionary_item, null);
            }
            final DictionaryItem o = values.get(position);
            if (o != null) {
                TextView tt = (TextView) v.findViewById(R.id.title);
                tt.setText(o.title);
                tt = (TextView) v.findViewById(R.id.lang_source);
                tt.setText(o.source);
                tt = (TextView) v.findViewById(R.id.lang_destination);
                tt.setText(o.destination);
                tt = (TextView) v.findViewById(R.id.words);
                tt.setText(Html.fromHtml(String.format(Locale.getDefault(),"%s <b>%d</b>, %s <b>%d</b>",
                		l(R.string.words_colon), o.words, l(R.string.meanings_colon), o.meanings)));
                
                CheckBox chb = (CheckBox) v.findViewById(R.id.copy_cb);
                
                // The listener is replaced before setChecked so the reused row's old listener does
                // not write this row's state into another item. setChecked then fires with the
                // item's own value, which setChecked on the item treats as no change.
                chb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton button, boolean isChecked) {
						DictionaryItem item = values.get(position);
						if (item != null) {
							item.setChecked(PublicDictionariesActivity.this, isChecked);
						}
					}
				});
                chb.setChecked(o.checked);
            }
            return v;
        }
    }

	
	
	/**
	 * The dialog object is reused by showDialog, so its search button is re-enabled here for the
	 * next search.
	 */
	void hideSearchDialog() {
		if (!dialog_shown) return;
		dismissDialog(0);
		activateButton();
		dialog_shown = false;
	}
	
	void activateButton() {
		if (search_dialog == null) return;
		Button button = (Button)search_dialog.findViewById(R.id.search_button);
		button.setEnabled(true);
		button.setText(l(R.string.Search));
	}
	
	/**
	 * Joins the ids of checked items with commas, e.g. ids 12 and 40 give "12,40"; with nothing
	 * checked the result is "".
	 */
	String getSelectedDictionaries() {
		Iterator<DictionaryItem> iterator = values.iterator();
		StringBuilder dictionaries = new StringBuilder("");
		while(iterator.hasNext()) {
			DictionaryItem item = iterator.next();
			if (item.checked) {
				if (!dictionaries.toString().equals(""))
					dictionaries.append(",");
				dictionaries.append(item.id);
			}
		}
		return dictionaries.toString();
	}
	
	/**
	 * Changes the button and menu only when their state differs from what is needed.
	 */
	void checkCheckboxes() {
		if (somethingChecked()) {
			if (!copy_selected_button.isEnabled()) {
				copy_selected_button.setEnabled(true);
				if (copy_menu != null) copy_menu.setEnabled(true);
			}
		} else {
			if (copy_selected_button.isEnabled()) {
				copy_selected_button.setEnabled(false);
				if (copy_menu!=null) copy_menu.setEnabled(false);
			}
		}
	}
	
	/**
	 * If found is 30 and the list now holds 20, the footer appears; once it holds 30 it is hidden.
	 * Both branches clear searcher so a newly created dialog starts with its button enabled.
	 */
	void onSearchComplete(SearchResult sr) {
		if (sr.search_success) {
			
			// A search from offset 0 is a fresh result set: old entries are dropped and the total
			// found is announced. The offset then moves on to the next page.
			boolean firstPage = terms.offset == 0;
			terms.offset = sr.loaded;
			
			if (firstPage) {
				values.clear();
				showToast(String.format(DApplication.instance.l(R.string.FOUND_INT_RESULTS), sr.found));
			}	
			
			values.addAll(sr.items);
			adapter.notifyDataSetChanged();
			
			// Also runs after Load More; the dialog_shown flag makes it a no-op when the dialog is
			// already closed.
			hideSearchDialog();
			if (sr.found > values.size()) {
				//show footer
				setFooterViewVisibility(true);
			} else {
				//otherwise
				setFooterViewVisibility(false);
			}
		} else {
			showToast(DApplication.instance.l(R.string.Sorry_something_wrong));
			activateButton();
			// A failed Load More can be tried again.
			setFooterViewVisibility(btnLoadMore.getVisibility() == View.VISIBLE);
		}	
		searcher = null;
	}	
	
	/**
	 * Clears loadDictionariesFlag, which sign-in sets to true, and clears request so a finished
	 * task is not handed to a recreated activity.
	 */
	protected void onAddDictionaries(Integer result) {
		this.showToast(DApplication.instance.ll(R.plurals.int_dictionaries_were_copied, result));
		DApplication.instance.loadDictionariesFlag = false;
		request = null;
		DApplication.showDictionaries(this);
	}

	/**
	 * Non-null while a search is running; onCreateDialog uses this to disable the search button.
	 */
	PublicDictionariesSearchTask searcher = null;
	AddDictionaryTask request = null;
	
	/**
	 * Spinner positions to preselect, found in onCreate from the restored criteria.
	 */
	int source_selected = 0;
	int destination_selected = 0;
	
	/**
	 * toString returns the name so the spinner's ArrayAdapter shows it, while code is what goes
	 * into SearchCriteria.
	 */
	static class LanguageItem {
		String name;
		String code;	
		
		LanguageItem(String code, String name) {
			this.code = code;
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
		
	}

	List<LanguageItem> source_languages_list;
	List<LanguageItem> destination_languages_list;
	

}
