/*
 * Defines the SQLite schema for dictionaries, meaning types, words, word meanings, per-meaning
 * statistics and synchronization, and opens dictionaries.db through SQLiteOpenHelper. onCreate
 * builds all six tables. When DATABASE_VERSION is raised, onUpgrade drops every table and calls
 * onCreate, so local data does not survive the upgrade. createDictionary bulk-inserts word and
 * meaning pairs into a database handle the caller supplies. The SELECT_STATE templates join a data
 * table with synchronization to find rows by their sync state.
 */
package com.draribex.superwords;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

public class SQLHelper extends SQLiteOpenHelper {

    public static final String SQL_CREATE_TABLE = "CREATE TABLE";
    /**
     * In the WHERE template, table and column names are formatted in, while the compared value
     * stays a ? that is bound separately.
     */
    public static final String SQL_SELECT_STRING_FROM_STRING = "SELECT %s from %s";
    public static final String SELECT_STRING_FROM_STRING_WHERE_STRING = "SELECT %s FROM %s WHERE %s = ?";
    public static final String TABLE_DICTIONARIES = "dictionaries";
    public static final String TABLE_MEANING_TYPES = "meaning_types";
    public static final String TABLE_WORDS = "words";
    public static final String TABLE_WORD_MEANINGS = "word_meanings";
    public static final String TABLE_SYNCHRONIZATION = "synchronization";
    public static final String TABLE_WORD_MEANINGS_STAT = "word_meanings_stat";


    public static final String COLUMN_LANG_SOURCE = "lang_source";
    public static final String COLUMN_LANG_DESTINATION = "lang_destination";
	public static final String COLUMN_WORDS = "words";
	public static final String COLUMN_MEANINGS = "meanings";
	public static final String COLUMN_SOURCE = "source";
	public static final String COLUMN_DESTINATION = "destination";
    public static final String COLUMN_DICTIONARY_ID = "dictionary_id";
	public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_REMOTE_KEY = "remote_key";
    public static final String COLUMN_LOCAL_KEY = "local_key";
    public static final String COLUMN_TABLE_ID = "table_id";
    public static final String COLUMN_SIGN = "sign";

	public static final String COLUMN_ID = BaseColumns._ID;
	public static final String COLUMN_NUM = "num";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_MEANING = "meaning";
	public static final String COLUMN_TYPE_ID = "type_id";

	public static final String COLUMN_WORD = "word";
	public static final String COLUMN_LEARN = "learn";
	public static final String COLUMN_WORD_ID = "word_id";
    public static final String COLUMN_COUNT_TESTS = "count_tests";

    public static final String COLUMN_COUNT_SUCCESS = "count_success";
    public static final String COLUMN_LAST_SUCCESS = "last_success";
    public static final String COLUMN_LAST_SUCCESS_COUNT = "last_success_count";
    public static final String COLUMN_LAST_TESTED = "last_tested";
    public static final String DATE_STRING = "yyyy-MM-dd HH:mm:ss";


    /**
     * Takes seven arguments: table, key column, extra select text, table, numeric table id, table,
     * key column. The extra text follows sign directly, so it must be empty or begin with a comma.
     * The outer join keeps every table row, and a row with no synchronization entry gets null
     * remote_key and sign.
     */
    public static final String SELECT_STATE_1 = "SELECT %s.%s, " +
    		"synchronization.remote_key, synchronization.sign %s from  %s " +
    		"LEFT OUTER JOIN synchronization ON synchronization.table_id=%d " +
    		"AND synchronization.local_key=%s.%s";
    
    /**
     * Takes eight arguments: table, key column, table, table, key column, numeric table id, table,
     * key column. It returns the synchronization rows for that table id whose local_key matches no
     * row in the table, which the HAVING null check selects.
     */
    public static final String SELECT_STATE_2 = "SELECT synchronization.local_key, " +
    		"synchronization.remote_key, synchronization.sign, %s.%s FROM  synchronization " +
    		"LEFT OUTER JOIN %s ON synchronization.local_key=%s.%s " +
    		"WHERE synchronization.table_id=%d GROUP BY synchronization.local_key HAVING %s.%s IS NULL";

	private static final String DATABASE_NAME = "dictionaries.db";

    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on existing installs, which here
     * erases every table.
     */
    private static final int DATABASE_VERSION = 22;

	
	// Database creation sql statement
	private static final String DATABASE_CREATE_DICTIONARIES = SQL_CREATE_TABLE + " " + TABLE_DICTIONARIES + " ( "
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_TITLE + " text not null, "
            + COLUMN_LANG_SOURCE+" text not null, "
            + COLUMN_LANG_DESTINATION+" text not null, "
			+ COLUMN_WORDS+" integer, "
			+ COLUMN_MEANINGS+" integer,"
			+ COLUMN_SOURCE+" text not null, "
			+ COLUMN_DESTINATION+" text not null)";

	// Database creation sql statement
	private static final String DATABASE_CREATE_MEANING_TYPES = SQL_CREATE_TABLE + " " + TABLE_MEANING_TYPES + " ( "
			+ COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_DICTIONARY_ID + " integer, "
			+ COLUMN_NAME+" text not null, "
			+ COLUMN_NUM+" integer );";

	private static final String DATABASE_CREATE_WORDS = SQL_CREATE_TABLE + " " + TABLE_WORDS + " ( "
			+ COLUMN_ID + " integer primary key autoincrement, "
			+ COLUMN_DICTIONARY_ID + " integer, "
			+ COLUMN_WORD+" text not null,"
			+ COLUMN_LEARN+" integer);";

	private static final String DATABASE_CREATE_WORD_MEANINGS = SQL_CREATE_TABLE + " " + TABLE_WORD_MEANINGS + " ( "
			+ COLUMN_ID + " integer primary key autoincrement, "
			+ COLUMN_WORD_ID + " integer, "
			+ COLUMN_MEANING+" text not null, "
			+ COLUMN_TYPE_ID+" integer, "
			+ COLUMN_NUM+" integer );";
	
	/**
	 * Unlike the other tables, _id has no autoincrement, so a row keeps an id given on insert or
	 * SQLite assigns one.
	 */
	private static final String DATABASE_CREATE_WORD_MEANINGS_STAT = SQL_CREATE_TABLE + " " + TABLE_WORD_MEANINGS_STAT + " ( "
			+ BaseColumns._ID + " integer primary key, "
			+ COLUMN_COUNT_TESTS + " integer, "
			+ COLUMN_COUNT_SUCCESS + " integet, "
			+ COLUMN_LAST_SUCCESS+" integer, "
			+ COLUMN_LAST_SUCCESS_COUNT + " integer, "
			+ COLUMN_LAST_TESTED + " datetime);";

	
	/**
	 * The composite key allows at most one row per local row of each table, so a second insert for
	 * the same table_id and local_key pair fails.
	 */
	private static final String DATABASE_CREATE_SYNCHRONIZATION = SQL_CREATE_TABLE + " " + TABLE_SYNCHRONIZATION + " ( "
			+ COLUMN_TABLE_ID + " integer, "
			+ COLUMN_LOCAL_KEY + " integer, "
			+ COLUMN_REMOTE_KEY+" integer, "
			+ COLUMN_SIGN+" text not null, " //signature for data validation
			+ "PRIMARY KEY(`" + COLUMN_TABLE_ID + "` , `" + COLUMN_LOCAL_KEY + "`));";

	public SQLHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// Method is called during creation of the database
	@Override
	public void onCreate(SQLiteDatabase database) {
		// There are no foreign keys, so creation order does not matter. Links such as word_id and
		// dictionary_id are plain integer columns.
		database.execSQL(DATABASE_CREATE_DICTIONARIES);
		database.execSQL(DATABASE_CREATE_MEANING_TYPES);
		database.execSQL(DATABASE_CREATE_WORDS);
		database.execSQL(DATABASE_CREATE_WORD_MEANINGS);
		database.execSQL(DATABASE_CREATE_WORD_MEANINGS_STAT);
		database.execSQL(DATABASE_CREATE_SYNCHRONIZATION);

		// Runs once every table exists. Because onUpgrade ends by calling onCreate, it also runs
		// after each upgrade.
		DApplication.instance.setDatabaseVersion(-1);
	}
	
	/**
	 * Inserts the first total entries of words and meanings as pairs, and each word gets one
	 * meaning row with type_id 0. Both arrays need at least total elements; otherwise an
	 * ArrayIndexOutOfBoundsException stops the loop midway, and the earlier rows stay unless the
	 * caller wraps the call in a transaction.
	 */
	public void createDictionary(String[] words, String meanings[], int total, long dict_id, SQLiteDatabase database){
		ContentValues values = new ContentValues();
		ContentValues values2 = new ContentValues();
		// The two ContentValues are reused, and each pass overwrites the same keys, so nothing
		// carries over from an earlier word.
		for (int i=0;i<total;i++){
			values.put(COLUMN_WORD,words[i]);
            values.put(COLUMN_DICTIONARY_ID,dict_id);
			long word_id = database.insert(TABLE_WORDS, null, values);
			// The meaning is linked by the row id that insert returned for its word, so it must be
			// inserted after the word.
			values2.put(COLUMN_WORD_ID,word_id);
			values2.put(COLUMN_MEANING,meanings[i]);
			values2.put(COLUMN_TYPE_ID,0);
			database.insert(TABLE_WORD_MEANINGS, null, values2);
		}
	}


	// Method is called during an upgrade of the database, e.g. if you increase
	// the database version
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		Log.w(SQLHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		// IF EXISTS lets the upgrade succeed even when some of these tables are missing.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_DICTIONARIES);
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_MEANING_TYPES);
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_WORDS);
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_WORD_MEANINGS);
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_WORD_MEANINGS_STAT);
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_SYNCHRONIZATION);
		onCreate(database);
	}

}
