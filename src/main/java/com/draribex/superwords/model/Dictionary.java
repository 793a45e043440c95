/*
 * Serializable record of one dictionary row, holding titles, language codes and word and meaning
 * counts, with methods that write it and its meaning types to SQLite through DDataSource. save
 * refreshes the two counts, then inserts or updates the dictionaries row. saveMeanings reconciles
 * the stored meaning_types rows with an edited list. getReminderTimeout turns the lowest nonzero
 * success count of the dictionary's learned words into a delay.
 */
package com.draribex.superwords.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.draribex.superwords.DDataSource;
import com.draribex.superwords.DUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Dictionary implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * 0 means the row has not been stored yet; save inserts in that case and keeps the returned
	 * row id, so later calls update.
	 */
	private long id = 0;
	
	private String source;
	private String destination;
	private String lang_source;
	private String lang_destination;
	private int words = 0;
	private int meanings = 0;
	private String title;

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getLangSource() {
		return lang_source;
	}
	public void setLangSource(String lang) {
		this.lang_source = lang;
	}
	public String getLangDestination() {
		return lang_destination;
	}
	public void setLangDestination(String lang_destination) {
		this.lang_destination = lang_destination;
	}
	public int getWords() {
		return words;
	}
	public void setWords(int words) {
		this.words = words;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	
	@Override
	public String toString() {
		return this.title;
	}
	public void setSource(String source) {
		this.source = source;
	}
	public String getSource() {
		return source;
	}
	public void setDestination(String destination) {
		this.destination = destination;
	}
	public String getDestination() {
		return destination;
	}
	
	public void save(DDataSource datasource){
		// Counts are re-queried before the values are built, so the stored totals reflect the
		// current word and meaning rows.
		this.setMeanings( datasource.getMeaningsCount(this.getId()) );
		this.setWords( datasource.getWordsCount(this.getId()) );
		
		ContentValues values = new ContentValues();
	    values.put("title", title);
	    values.put("lang_source", lang_source);
	    values.put("source", source);
	    values.put("lang_destination", lang_destination);
	    values.put("destination", destination);
	    values.put("words", words);
	    values.put("meanings", meanings);
	    if (this.id == 0)
	    {
	    	this.id = datasource.getDatabase().insert("dictionaries", null, values);
	    } else {
	    	datasource.getDatabase().update("dictionaries", values, "_id="+this.id, null);
	    }
	}
	
	/**
	 * Returns the language name, followed by ", " and source when source is not the empty string;
	 * a language named English with source UK gives "English, UK".
	 */
	public String getSourceTitle(){
		String lang_name = DUtils.getLanguageName(this.lang_source);
		
		if (!"".equals(source)){
			lang_name += ", "+source;
		}
		
		return lang_name;
	}
	
	public String getDestinationTitle(){
		String lang_name = DUtils.getLanguageName(this.lang_destination);
		
		if (!"".equals(destination)){
			lang_name += ", "+destination;
		}
		
		return lang_name;
	}
	public int getMeanings() {
		return meanings;
	}
	public void setMeanings(int meanings) {
		this.meanings = meanings;
	}
	
	/**
	 * Loads this dictionary's existing meaning types keyed by _id, walks the new list in order,
	 * inserts items with id 0, updates kept items whose name or position changed, and deletes
	 * every old id that was not matched.
	 */
	public void saveMeanings(DDataSource datasource, ArrayList<MeaningTypeItem> meaningTypes ){
		HashMap<Long, MeaningTypeItem> oldValues = new HashMap<Long, MeaningTypeItem>(); 
    	SQLiteDatabase db = datasource.getDatabase();
    	// Position given to each inserted or kept item; skipped items do not advance it. For [A id
    	// 5, "" id 0, B id 0, C id 7 cleared], A gets 0, the empty item is ignored, B is inserted
    	// with 1, and C is deleted later.
    	int n = 0;
    	{
	    	Cursor cursor = db.query("meaning_types", new String[] { "_id", "name", "num"}, "dictionary_id=" + getId(), null, null, null, "num");
	        cursor.moveToFirst();
	        while (!cursor.isAfterLast()) {
	            MeaningTypeItem item = new MeaningTypeItem(cursor.getLong(0), cursor.getString(1), cursor.getLong(2));
	            oldValues.put(cursor.getLong(0), item);
	            cursor.moveToNext();
	        }
	        cursor.close();
    	}
        Iterator<MeaningTypeItem> iterNewValues = meaningTypes.iterator();
        while (iterNewValues.hasNext()) {
        	MeaningTypeItem item = iterNewValues.next();
        	// id 0 marks an item created in the editor that has no row yet; an empty one is
        	// dropped.
        	if (item.id==0){
        		if (item.value.equals("")) continue;
        		//новое значение
        		ContentValues values = new ContentValues();
        	    values.put("dictionary_id", getId());
        	    values.put("name", item.value);
        	    values.put("num", n);
        	    datasource.getDatabase().insert("meaning_types", null, values);
        	    n++;
        		continue;
        	}
        	
        	// An id that was not loaded for this dictionary is ignored entirely: it is neither
        	// updated nor deleted.
        	if ( !oldValues.containsKey(item.id) || item.value.equals("") ){
        		//элемент был удален; a cleared one stays in oldValues and is deleted below
        		continue;
        	}
        	
    	    MeaningTypeItem oldValue = oldValues.get(item.id);
    	    // A write happens only when the name or the position differs, so an unchanged list
    	    // issues no updates.
    	    if (!item.value.equals(oldValue.value) || n != oldValue.num ){
    	    	ContentValues values = new ContentValues();
        	    values.put("name", item.value);
        	    values.put("num", n);
        	    datasource.getDatabase().update("meaning_types", values, "_id=" + item.id, null);
    	    }
    	    
    	    // Removing the id here is what keeps the row out of the deletion loop.
    	    oldValues.remove(item.id);
    	    n++;
        }
        
        //удаляем все, что осталось в oldValues
        Iterator<Map.Entry<Long, MeaningTypeItem>>iter = oldValues.entrySet().iterator();
        while (iter.hasNext())
        {
        	Map.Entry<Long, MeaningTypeItem> item = iter.next();
        	// Leftover rows are removed through the data source rather than by a direct delete on
        	// the table.
        	datasource.deleteMeaningType(item.getKey());
        }
	}
	
	/**
	 * Returns reminder timeout in milliseconds, based on the lowest success count of learned words
	 */
	public long getReminderTimeout(DDataSource datasource){
		// The query follows dictionary to words to word meanings to their stat row, which shares
		// the word meaning's _id; it keeps only learned words with a nonzero count, sorts
		// ascending and takes one row.
		SQLiteDatabase db = datasource.getDatabase();
		
		StringBuilder query = new StringBuilder();
		query.append("SELECT wms.last_success_count FROM ");
		query.append("dictionaries");
		query.append(" as d INNER JOIN ");
		query.append("words");
		query.append(" as w ON w.dictionary_id = d._id INNER JOIN ");
		query.append("word_meanings");
		query.append(" as wm ON wm.word_id = w._id INNER JOIN ");
		query.append("word_meanings_stat");
		query.append(" as wms ON wms._id = wm._id");
		query.append(" WHERE w.learn = 1 AND d._id = ? AND wms.last_success_count <> 0 ORDER BY wms.last_success_count LIMIT 1");
		
		
		Cursor cursor = db.rawQuery(query.toString(), new String[]{String.valueOf(getId())});
		
		cursor.moveToFirst();
		// count stays 0 when no row matches; because of LIMIT 1 the loop reads at most one value.
		int count = 0;
        while (!cursor.isAfterLast()) {
        	count = cursor.getInt(0);
            cursor.moveToNext();
        }
        cursor.close();
        // Counts 1 to 6 map to fixed delays: 2,400,000 ms is 40 minutes, 87,000,000 ms is 24 hours
        // 10 minutes, 605,400,000 ms is 7 days 10 minutes, 2,592,600,000 ms is 30 days 10 minutes;
        // any other count returns 0.
        if (count==1){
	    	return  2400000L;
	    } else if (count == 2){
	    	return  87000000L;
	    } else if (count == 3){
	    	return  605400000L;
	    } else if (count == 4){
	    	return  2592600000L;
	    } else if (count == 5){
	    	return  30759000000L;
	    } else if (count == 6){
	    	return  92275800000L;
	    }else {
	    	return 0; 
	    }
	}
}
