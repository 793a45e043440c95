/*
 * Represents one word row of a dictionary and writes it and its meanings to SQLite. save inserts
 * into the words table when id is 0 and keeps the generated row id; otherwise it updates the row
 * with that _id. saveMeanings keys meaning rows by getId(), so a new word needs save first. It
 * compares the edited WordMeanings lists with the stored meanings from DDataSource, then inserts,
 * updates or deletes rows.
 */
package com.draribex.superwords.model;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.draribex.superwords.DDataSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Word implements Serializable {
	private static final long serialVersionUID = 1L;
	private String word;
	private long id;
	private long dictionary_id;
	private boolean learn;
	
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
    
    public String getWord(){
    	return this.word;
    }
    
    public void setWord(String word){
    	this.word = word;
    }

    @Override
    public String toString() {
        return this.word;
    }
    
    public void save(SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put("word", word);
		values.put("dictionary_id", dictionary_id);
		// SQLite has no boolean column type, so learn is stored as 1 or 0.
		values.put("learn", learn ? 1: 0);
		if(id==0){
			// insert returns the new row id, or -1 on failure, and that value becomes id.
			id = db.insert("words", null, values);						
		}else{
			db.update("words", values, "_id="+id, null);
		}		
	}
    
    @SuppressWarnings("unused")
	public void setDictionaryId(long dictionary_id){
    	this.dictionary_id = dictionary_id;
    }
    
    @SuppressWarnings("unused")
	public long getDictionaryId(){
    	return this.dictionary_id;
    }

	public boolean getLearn() {		
		return learn;
	}
	
	public void setLearn(boolean learn){
		this.learn = learn;
	}

	/**
	 * Walks each type group in order, numbering kept items from 0 within the group; stored
	 * meanings that no edited item claims are deleted at the end.
	 */
	public void saveMeanings(DDataSource datasource,
			ArrayList<WordMeanings> wordMeanings) {
		
		HashMap<Long, WordMeaningItem> oldWordMeanings = datasource.getWordMeanings(this);
		
		for(WordMeanings wordMeaning: wordMeanings){
			int i = 0;
			for(WordMeaningItem meaningItem: wordMeaning.meanings){
				if(meaningItem.id==0){
					// Blank new lines are skipped and get no num, so stored positions stay
					// contiguous.
					if(meaningItem.value.equals("")){
						continue;
					}else{
						//save new item
						ContentValues values = new ContentValues();
						values.put("word_id", getId());
						values.put("meaning", meaningItem.value);
						values.put("type_id", wordMeaning.type_id);
						values.put("num", i);
						datasource.getDatabase().insert("word_meanings", null, values);
						i++;						
					}
				}else{
					// An item with a nonzero id that is not among the word's stored meanings is
					// skipped and not numbered.
					if(oldWordMeanings.containsKey(meaningItem.id)){
						//update existing item
						WordMeaningItem oldWordMeaningItem = oldWordMeanings.get(meaningItem.id);
						// Writes when the text or position changed, or the text is non-empty; an
						// unchanged empty item is left as stored.
						if(!meaningItem.value.equals(oldWordMeaningItem.value)||i!=oldWordMeaningItem.num||!meaningItem.value.equals("")){
							ContentValues values = new ContentValues();
							values.put("meaning", meaningItem.value);
							values.put("type_id", wordMeaning.type_id);
							values.put("num", i);
							datasource.getDatabase().update("word_meanings", values, "_id="+meaningItem.id, null);					
						}
						// Removing the id marks this stored meaning as kept, so the delete loop
						// below leaves it.
						oldWordMeanings.remove(meaningItem.id);
						i++; 
					}else{
						continue;
					}
				}
			}
		}
		
		//meanings that are no longer present get deleted
		for (Map.Entry<Long, WordMeaningItem> entry : oldWordMeanings.entrySet()) {
			datasource.deleteMeaning(entry.getKey());
		}
	}

}
