/*
 * One meaning type: a database id (0 while unsaved), its name and an ordering number. addToLayout
 * inflates an editor line showing the name and wires its four buttons to the
 * DictionaryEditorActivity's addAfter, deleteItem, moveUp and moveDown, each given the line view
 * so the activity can locate the row.
 */
package com.draribex.superwords.model;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.draribex.superwords.R;
import com.draribex.superwords.activities.DictionaryEditorActivity;

import java.io.Serializable;

public class MeaningTypeItem implements Serializable{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Dictionary.saveMeanings inserts an item whose id is 0 and updates or deletes by this id
	 * otherwise.
	 */
	public long id;
	public String value;
	public long num;
	
	public MeaningTypeItem(long newId, String newValue, long newNum){
		id = newId;
		value = newValue;
		num = newNum;
	}
	
	public void addToLayout(final DictionaryEditorActivity editorActivity, final LayoutInflater inflater, int n) {
		// Inflated without a parent, so the line is attached only by the explicit addView calls
		// below.
		final View lineView = inflater.inflate(R.layout.word_editor_meanings_line, null);
	    ((TextView)lineView.findViewById(R.id.meaning_editor)).setText(value);
	    ((ImageButton)lineView.findViewById(R.id.imageButton4)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// addAfter receives the activity as well as the line it should insert after.
				editorActivity.addAfter(editorActivity, lineView);
			}
	        
	    });
	    
	    ((ImageButton)lineView.findViewById(R.id.imageButton1)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				editorActivity.deleteItem(lineView);
			}
	    });
	    
	    ((ImageButton)lineView.findViewById(R.id.imageButton2)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				editorActivity.moveUp(lineView);
			}
	    });
	    
	    ((ImageButton)lineView.findViewById(R.id.imageButton3)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				editorActivity.moveDown(lineView);
			}
	    });
	    // -1 appends the line; any other n inserts it at index n in both meaningViews and the
	    // layout, so the list and the visible order stay aligned.
	    if (n==-1){
	    	editorActivity.meaningViews.add(lineView);
	    	editorActivity.layout.addView(lineView);
	    } else {
	    	editorActivity.meaningViews.add(n, lineView);
	    	editorActivity.layout.addView(lineView,n);
	    }
	}
}
