/*
 * Backs the editor for one meaning type: a titled group of editable lines, each tied to a
 * WordMeaningItem. addToLayout must run first, because it sets ownerView.layout, and the button
 * handlers look up lines there by index. meanings, the layout's children and
 * ownerView.meaning_views are kept in the same order, so one index addresses all three. Typed text
 * reaches the items only through assignItems.
 */
package com.draribex.superwords.model;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draribex.superwords.R;

import java.io.Serializable;
import java.util.ArrayList;

public class WordMeanings implements Serializable{
	private static final long serialVersionUID = 1L;
	public long type_id;
	public String name;
	public ArrayList<WordMeaningItem> meanings;
	
	public WordMeanings(long type_id, String name) {
		this.type_id = type_id;
		this.name = name; 
		this.meanings = new ArrayList<WordMeaningItem>();
	}

	public void addToLayout(WordMeaningsView ownerView, LinearLayout rowsView, LayoutInflater inflater) {
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.word_editor_meanings, null);
		TextView title = ((TextView)view.findViewById(R.id.title));
		title.setText(this.name);
		
		ownerView.layout = (ViewGroup)view.findViewById(R.id.meanings);
		for (WordMeaningItem wordMeaning: this.meanings) {
			wordMeaning.addToLayout(this, ownerView, ownerView.layout, inflater, this.name, -1);
		}
		
		rowsView.addView(view);
	}

	public void addAfter(WordMeaningsView ownerView, LayoutInflater inflater, View lineView) {
		int index = ownerView.layout.indexOfChild(lineView);
		WordMeaningItem wordMeaningItem = new WordMeaningItem(0, "");
		this.meanings.add(index + 1, wordMeaningItem);
		wordMeaningItem.addToLayout(this, ownerView, ownerView.layout, inflater, this.name, index + 1);
		
	}

	public void deleteItem(WordMeaningsView ownerView, View lineView) {
		int index = ownerView.layout.indexOfChild(lineView);		
		WordMeaningItem wordMeaning = this.meanings.get(index);
		// The last remaining line is cleared rather than removed. Zeroing its id leaves the stored
		// meaning unclaimed, so saveMeanings deletes it.
		if(this.meanings.size()>1){
			this.meanings.remove(index);
			ownerView.meaning_views.remove(index);
			ownerView.layout.removeView(lineView);
		}else{
			wordMeaning.id = 0;
			wordMeaning.value = "";
			setItem(lineView, wordMeaning);
		}
	}

	public void setItem(View lineView, WordMeaningItem wordMeaningItem) {
		TextView meaning_item = ((TextView)lineView.findViewById(R.id.meaning_editor));
		meaning_item.setText(wordMeaningItem.value);
	}

	/**
	 * Copies each line's trimmed text into the item at the same index; this assumes meaning_views
	 * and meanings are the same length.
	 */
	public void assignItems(WordMeaningsView ownerView) {
		int i = 0;
		for(View meaningView: ownerView.meaning_views){
			TextView meaning_item = ((TextView)meaningView.findViewById(R.id.meaning_editor));
			this.meanings.get(i).value = meaning_item.getText().toString().trim();
			i++;
		}
	}

	public void moveUp(WordMeaningsView ownerView, View lineView) {
		// Text is synced first because swapItems rewrites both lines from the items, and unsynced
		// typing would be lost.
		assignItems(ownerView);
		int index = ownerView.layout.indexOfChild(lineView);
		if(index == 0){
			return;
		}	
		swapItems(ownerView, index, index - 1);
	}

	public void moveDown(WordMeaningsView ownerView, View lineView) {
		assignItems(ownerView);
		int index = ownerView.layout.indexOfChild(lineView);
		// At the last line nothing moves, just as moveUp does nothing at index 0.
		if(index == this.meanings.size()-1){
			return;
		}
		swapItems(ownerView, index, index + 1);
	}

	/**
	 * The views stay in place; only the items swap, and each view is refilled with its new item's
	 * text.
	 */
	public void swapItems(WordMeaningsView ownerView, int index1, int index2) {
		WordMeaningItem meaning1 = this.meanings.get(index1);
		WordMeaningItem meaning2 = this.meanings.get(index2);
		this.meanings.set(index1, meaning2);
		this.meanings.set(index2, meaning1);	
		setItem(ownerView.meaning_views.get(index1), meaning2);
		setItem(ownerView.meaning_views.get(index2), meaning1);
	}
}
