/*
 * Tracks test results for one meaning in the word_meanings_stat table, for spaced retesting. load
 * reads the row with the given _id and records whether it exists; save then updates that row or
 * inserts one with the same _id. setErrors records one test result, counting a success only when
 * isOutdated says the retest interval has passed. last_tested is kept in epoch milliseconds and
 * stored as a UTC text timestamp.
 */
package com.draribex.superwords.model;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class WordMeaningStat {
	private long id;
	private long count_tests;
	private long count_success;
	private long last_success_count;
	private long last_tested;
	private boolean exists;
	
	public long getId(){
		return id;
	}
	
	public void setId(long id){
		this.id = id;
	}
	
	public long getCountTests(){
		return count_tests;
	}
	
	public void setCountTests(long count_tests){
		this.count_tests = count_tests;
	}
	
	public long getCountSuccess(){
		return count_success;
	}
	
	public void setCountSuccess(long count_success){
		this.count_success = count_success;
	}
	
	public long getLastSuccessCount(){
		return last_success_count;
	}
	
	public void setLastSuccessCount(long last_success_count){
		this.last_success_count = last_success_count;
	}

	public long getLastTested() {
		return last_tested;
	}
	
	public void setLastTested(long last_tested){
		this.last_tested = last_tested;
	}

	/**
	 * An error resets the streak to 0, so the next test is due at once. count_tests and
	 * last_tested change on every call, even when a correct answer is too early to count, and this
	 * restarts the interval.
	 */
	public void setErrors(boolean errors) {
		if(errors){
			last_success_count = 0;			
		}else{
			if(isOutdated()){
				count_success++;
				last_success_count++;			
			}			
		}
		count_tests++;
		last_tested = new Date().getTime();
	}
	
	//the longer the success streak, the longer the interval before a retest
	public boolean isOutdated(){
		if(last_success_count == 0 || last_tested == 0){
			return true;
		}
		long now = System.currentTimeMillis();
		// Streak 1 waits 30 minutes, 2 waits a day, 3 a week, 4 thirty days, 5 waits 356 days, and
		// 6 or more waits three times that. Example: streak 2, tested 10 hours ago, gives false.
		if((last_success_count == 1&&now-30*60*1000L>last_tested)||
				(last_success_count == 2&&now-24*60*60*1000L>last_tested)||
				(last_success_count == 3&&now-7*24*60*60*1000L>last_tested)||
				(last_success_count == 4&&now-30*24*60*60*1000L>last_tested)||
				(last_success_count == 5&&now-356*24*60*60*1000L>last_tested)||
				(last_success_count >= 6&&now-356*24*60*60*1000L*3>last_tested)){
			return true;
		}
		return false;
	}
	

	@SuppressLint("SimpleDateFormat")
	public void save(SQLiteDatabase sqlDB) {
		ContentValues cv = new ContentValues();
		cv.put("count_tests", count_tests);
		cv.put("count_success", count_success);
		cv.put("last_success_count", last_success_count);
		//format date like SQLITE expects it
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		TimeZone gmtTime = TimeZone.getTimeZone("UTC");
		dateFormatter.setTimeZone(gmtTime);
		cv.put("last_tested", dateFormatter.format(new Date(last_tested)));
		
		if(exists){
			sqlDB.update("word_meanings_stat", cv, "_id="+id, null);
		}else{
			// A new row takes the meaning's own id as its _id, so stat rows share ids with
			// meanings.
			cv.put("_id", id);
			sqlDB.insert("word_meanings_stat", null, cv);
		}
	}

	/**
	 * When no row matches, exists stays false and the counters keep their current values; only id
	 * is set.
	 */
	public void load(long id, SQLiteDatabase sqlDB) {
		this.id = id;
		String table = "word_meanings_stat";
		String[] fields = new String[]{"_id", "count_tests", "count_success", "last_success_count", "last_tested"};
		
		Cursor cursor =  sqlDB.query(table, fields, "_id="+id, null, null, null ,null);
		cursor.moveToFirst();
		
		if(!cursor.isAfterLast()) {
			exists = true;	
			this.id = cursor.getLong(0);
			count_tests = cursor.getLong(1);
			count_success = cursor.getLong(2);
			last_success_count = cursor.getLong(3);
			SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				last_tested = dateFormatter.parse(cursor.getString(4)).getTime();
			} catch (ParseException e) {
				// A timestamp that fails to parse counts as never tested, which isOutdated treats
				// as due.
				last_tested = 0;
				e.printStackTrace();
			}
		}
		
		cursor.close();		
	}
}
