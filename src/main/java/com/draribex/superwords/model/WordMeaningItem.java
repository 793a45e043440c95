/*
 * One editable meaning line, holding its stored row id (0 when not yet saved), its text and its
 * position num. addToLayout inflates a line view and wires its four buttons to the owning
 * WordMeanings: add after, delete, move up and move down. It inserts the view into the layout and
 * into WordMeaningsView.meaning_views at the same index, then shows this item's text in it.
 */
package com.draribex.superwords.model;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.draribex.superwords.R;

import java.io.Serializable;

public class WordMeaningItem implements Serializable{
	private static final long serialVersionUID = 1L;
	public long id;
	public String value;
	public long num = 0;
	
	public WordMeaningItem(long id, String value){
		this.id = id;
		this.value = value;		
	}

	public WordMeaningItem(long id, String value, long num){
		this.id = id;
		this.value = value;
		this.num = num;	
	}
	
	/**
	 * position -1 appends; any other value inserts at that index. Layout children, meaning_views
	 * and owner.meanings must stay in the same order, because WordMeanings turns indexOfChild into
	 * list indexes.
	 */
	public void addToLayout(final WordMeanings owner, final WordMeaningsView ownerView, ViewGroup view, final LayoutInflater inflater, String wordTypeName, int position) {
		final View lineView = inflater.inflate(R.layout.word_editor_meanings_line, null);
		TextView meaning_editor = (TextView)lineView.findViewById(R.id.meaning_editor);
		meaning_editor.setHint(wordTypeName);
		
		ImageButton imageButton4 = (ImageButton)lineView.findViewById(R.id.imageButton4);
		imageButton4.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) { 				
					 // Each listener captures lineView, so the handler finds the line's current
					 // index at click time rather than at creation.
					 owner.addAfter(ownerView, inflater, lineView);
				}
			});
		ImageButton imageButton1 = (ImageButton)lineView.findViewById(R.id.imageButton1);
		imageButton1.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) { 				
					 owner.deleteItem(ownerView, lineView);
				}
			});
		ImageButton imageButton2 = (ImageButton)lineView.findViewById(R.id.imageButton2);
		imageButton2.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) { 				
					 owner.moveUp(ownerView, lineView);
				}
			});
		ImageButton imageButton3 = (ImageButton)lineView.findViewById(R.id.imageButton3);
		imageButton3.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) { 				
					 owner.moveDown(ownerView, lineView);
				}
			});
		if(position==-1){
			view.addView(lineView);
			ownerView.meaning_views.add(lineView);
		}else{
			view.addView(lineView, position);
			ownerView.meaning_views.add(position, lineView);
		}
		
		// Text is set after the view is attached; the hint shows the type name while the line is
		// empty.
		owner.setItem(lineView, this);
	}
}
