/*
 * Reads and writes the app's SQLite store of dictionaries, meaning types, words, word meanings,
 * per-meaning test statistics and synchronization signatures. open() must be called first, because
 * almost every method goes through the database field it sets. Test selection, dictionary
 * summaries and word lists share the OUTDATED_FIELD SQL expression, which marks a meaning as due
 * for review from its success count and last test time. Deletes remove child rows table by table,
 * in an order where each subquery still finds the rows it looks up through. The sync helpers hash
 * a row described by a DServer.TableDescription and store the hash in the synchronization table.
 */
package com.draribex.superwords;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.draribex.superwords.activities.DictionariesActivity.DictionaryItem;
import com.draribex.superwords.activities.DictionaryActivity.MeaningItem;
import com.draribex.superwords.activities.DictionaryActivity.TypeRecord;
import com.draribex.superwords.activities.DictionaryActivity.WordItem;
import com.draribex.superwords.model.Dictionary;
import com.draribex.superwords.model.Word;
import com.draribex.superwords.model.WordMeaningExt;
import com.draribex.superwords.model.WordMeaningItem;
import com.draribex.superwords.model.WordMeaningStat;
import com.draribex.superwords.model.WordMeanings;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class DDataSource {


    protected SQLHelper dbHelper;
    /**
     * Null until open() assigns it; methods that use this field directly rather than getDatabase()
     * need open() to have run.
     */
    private SQLiteDatabase database;

    /**
     * Review intervals in minutes, one per success count: REPEAT_2 = 30 * 48 = 1440, REPEAT_3 =
     * 1440 * 7 = 10080, REPEAT_6 = 512640 * 3 = 1537920.
     */
    public static final int REPEAT_1 = 30;
    public static final int REPEAT_2 = REPEAT_1 * 48;
    public static final int REPEAT_3 = REPEAT_2 * 7;
    public static final int REPEAT_4 = 43200;
    public static final int REPEAT_5 = 512640;
    public static final int REPEAT_6 = REPEAT_5 * 3;
    
    /**
     * Yields 1 when a meaning is due: a success count of 0 is always due, and a count of n is due
     * once last_tested is older than the nth interval, with every count of 6 or more using
     * REPEAT_6. For example, count 2 tested 1200 minutes ago gives 0, because 1200 < 1440. A NULL
     * count, as produced by the LEFT JOINs when no stat row exists, matches no WHEN branch and
     * falls to ELSE 0.
     */
    private static final String OUTDATED_FIELD = "CASE WHEN wms.last_success_count = 0 THEN 1"
            + " WHEN wms.last_success_count = 1 AND datetime('now', '-" + REPEAT_1
            + " minutes') > wms.last_tested THEN 1 "
            + "WHEN wms.last_success_count = 2 AND datetime('now', '-" + REPEAT_2
            + " minutes') > wms.last_tested THEN 1 "
            + "WHEN wms.last_success_count = 3 AND datetime('now', '-" + REPEAT_3
            + " minutes') > wms.last_tested THEN 1 "
            + "WHEN wms.last_success_count = 4 AND datetime('now', '-" + REPEAT_4
            + " minutes') > wms.last_tested THEN 1 "
            + "WHEN wms.last_success_count = 5 AND datetime('now', '-" + REPEAT_5 + " minutes') > wms.last_tested THEN 1"
            + " WHEN wms.last_success_count >= 6 AND datetime('now', '-"+REPEAT_6+" minutes') > wms.last_tested THEN 1"
            + " ELSE 0 END";


    /**
     * Column order here fixes the cursor indexes 0 to 6 read in getDictionaryById.
     */
    private final String[] allColumns = {"_id", "title", "lang_source", "lang_destination", "words", "source", "destination"};


    public DDataSource(Context context) {
        dbHelper = new SQLHelper(context);
    }

    /**
     * Can throw SQLException if a writable database cannot be obtained; the connection is then
     * kept for all later calls.
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Closes through the helper; the database field still holds the old reference afterwards, so
     * open() is needed again before further use.
     */
    public void close() {
        dbHelper.close();
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * Empties all six tables but keeps the schema; the statements run one by one, with no
     * transaction around them.
     */
    public void deleteDictionaries() {
        database.execSQL("DELETE FROM dictionaries");
        database.execSQL("DELETE FROM meaning_types");
        database.execSQL("DELETE FROM words");
        database.execSQL("DELETE FROM word_meanings");
        database.execSQL("DELETE FROM word_meanings_stat");
        database.execSQL("DELETE FROM synchronization");
    }

    /**
     * Runs the helper's onCreate against the already-open connection, so open() must come first.
     */
    public void createDatabase() {
        dbHelper.onCreate(database);
    }

    /**
     * Stats are found through word_meanings and words, and meanings through words, so each table
     * is emptied only after the tables that depend on it; the dictionary row can go first because
     * none of the later subqueries read it.
     */
    public void deleteDictionary(long id) {
        database.execSQL("DELETE FROM dictionaries WHERE _id=" + id);
        database.execSQL("DELETE FROM word_meanings_stat WHERE _id in (SELECT wm._id FROM word_meanings as wm WHERE wm.word_id in (SELECT _id FROM words as w WHERE w.dictionary_id=" + id + "))");
        database.execSQL("DELETE FROM word_meanings WHERE word_id in (SELECT w._id FROM words as w WHERE w.dictionary_id=" + id + ")");
        database.execSQL("DELETE FROM words WHERE dictionary_id=" + id);
        database.execSQL("DELETE FROM meaning_types WHERE dictionary_id=" + id);
    }

    /**
     * The word row can go first because the later subqueries filter on word_meanings.word_id, not
     * on words; stats must precede meanings, since they are located through them.
     */
    public void deleteWord(long word_id) {
        database.execSQL("DELETE FROM words WHERE _id=" + word_id);
        database.execSQL("DELETE FROM word_meanings_stat WHERE _id in (SELECT wm._id FROM word_meanings as wm WHERE wm.word_id=" + word_id + ")");
        database.execSQL("DELETE FROM word_meanings WHERE word_id=" + word_id);
    }

    /**
     * Returns an HashMap of all available meaning types for particular Dictionary
     *
     * @param dictionaryId - current dictionary Id
     * @return meaning types HashMap
     */
    public HashMap<Long, String> getTranslationTypes(long dictionaryId) {
        // The query orders by num, but the HashMap drops that order; getMeaningTypes keeps it in a
        // list.
        HashMap<Long, String> types = new HashMap<>();
        Cursor cursor = getDatabase().query("meaning_types",
                new String[]{"_id", "name"}, "dictionary_id=" + dictionaryId, null, null,
                null, "num");
        // On an empty cursor, isAfterLast stays true after moveToFirst, so the loop is skipped and
        // an empty map is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            types.put(cursor.getLong(0), cursor.getString(1));
            cursor.moveToNext();
        }
        cursor.close();
        return types;
    }

    /**
     * Returns an ArrayList of all available meaning types for particular Dictionary
     *
     * @param dictionaryId - current dictionary Id
     * @return meaning types ArrayList
     */
    public List<TypeRecord> getMeaningTypes(long dictionaryId) {
        ArrayList<TypeRecord> types = new ArrayList<>();
        Cursor cursor = getDatabase().query("meaning_types",
                new String[]{"_id", "name"}, "dictionary_id=" + dictionaryId, null, null,
                null, "num");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            TypeRecord type = new TypeRecord();
            type.id = cursor.getLong(0);
            type.name = cursor.getString(1);
            types.add(type);
            cursor.moveToNext();
        }
        cursor.close();
        return types;
    }

    /**
     * Picks one type of the dictionary at random; returns 0 when the dictionary has no types.
     */
    protected long getRandomTypeId(long dictionaryId) {
        Cursor typeCursor = getDatabase().rawQuery("SELECT _id FROM meaning_types WHERE dictionary_id=" + dictionaryId + " ORDER BY random() LIMIT 1", null);
        typeCursor.moveToFirst();
        long typeId = 0;
        if (!typeCursor.isAfterLast()) {
            typeId = typeCursor.getLong(0);
        }
        typeCursor.close();
        return typeId;
    }

    /**
     * A wordId of 0 selects meanings of every learnable word in the dictionary; any other value
     * restricts the result to that one word.
     */
    public List<WordMeaningExt> getWordsForTest(int limit, long dictionaryId, long wordId) {
        String sqlAppend = "";
        if (wordId != 0)
            sqlAppend = " AND w._id=" + wordId;

        List<WordMeaningExt> words = new ArrayList<>();
        // Due meanings sort first, then by the two CASE keys on last_tested, then by type id, and
        // the result is capped at limit. Among otherwise equal rows, meanings with no test time
        // come before tested ones. Untested meanings have no stat row, so they land in the not-due
        // group.
        String sql = "SELECT wm._id, wm.meaning, w.word, wms.last_tested, w._id AS word_id, wm.type_id, "
                + OUTDATED_FIELD + " AS outdated"
                + " FROM word_meanings as wm"
                + " INNER JOIN words as w ON w._id = wm.word_id "
                + " LEFT OUTER JOIN word_meanings_stat AS wms ON wms._id = wm._id"
                + " WHERE w.learn = 1"
                + " AND w.dictionary_id = " + dictionaryId + sqlAppend
                + " ORDER BY outdated DESC, CASE WHEN outdated THEN - last_tested ELSE last_tested END, CASE WHEN wms.last_tested IS null THEN 0 ELSE 1 END, wm.type_id LIMIT " + limit;
        Cursor cursor = getDatabase().rawQuery(sql, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // Columns 3 (last_tested) and 6 (outdated) are selected only for ordering and are not
            // copied into the result.
            WordMeaningExt wordMeaningExt = new WordMeaningExt();
            wordMeaningExt.setId(cursor.getLong(0));
            wordMeaningExt.setMeaning(cursor.getString(1));
            wordMeaningExt.setWord(cursor.getString(2));
            wordMeaningExt.setWordId(cursor.getLong(4));
            wordMeaningExt.setTypeId(cursor.getLong(5));
            words.add(wordMeaningExt);
            cursor.moveToNext();
        }
        cursor.close();

        return words;
    }


    /**
     * Picks up to limit distinct meanings of the same type as the given meaning, from other
     * learnable words in the dictionary, in random order. It excludes the tested word, every word
     * spelled the same, any meaning whose text equals the tested meaning, and any text the tested
     * word already has as one of its own meanings.
     */
    public List<String> getRandomMeaningsForTest(int limit, long dictionaryId, WordMeaningExt wordMeaningExt) {

        List<String> stringList = new ArrayList<>(limit);
        String sql = "SELECT DISTINCT wm.meaning"
                + " FROM word_meanings AS wm"
                + " INNER JOIN words AS w ON w._id = wm.word_id"
                + " WHERE w.dictionary_id = " + dictionaryId
                + " AND w.learn = 1 "

                + " AND wm.type_id = " + wordMeaningExt.getTypeId()
                + " AND wm.word_id NOT IN (SELECT w1._id FROM words AS w1 WHERE w1.word=?) "

                + " AND wm.word_id <> ?"
                + " AND wm._id NOT IN (SELECT wm1._id FROM word_meanings as wm1 WHERE wm1.meaning=?) "

                + " AND wm._id NOT IN (SELECT wm2._id FROM word_meanings as wm2 INNER JOIN words AS w2 ON w2._id = wm2.word_id WHERE w2.word=? OR wm2.meaning=?) "
                + " AND wm.meaning NOT IN (SELECT wm3.meaning FROM word_meanings as wm3 WHERE wm3.word_id=?)"
                + " ORDER BY RANDOM() LIMIT " + limit;

        // The arguments bind positionally to the six ? marks in the SQL: word, word id, meaning,
        // word, meaning, word id; the type id is concatenated into the string instead.
        Cursor cursor = getDatabase().rawQuery(sql,
                new String[]{
                        wordMeaningExt.getWord(),
                        String.valueOf(wordMeaningExt.getWordId()),
                        wordMeaningExt.getMeaning(),
                        wordMeaningExt.getWord(),
                        wordMeaningExt.getMeaning(),
                        String.valueOf(wordMeaningExt.getWordId())
                });

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String meaning = cursor.getString(0);
            stringList.add(meaning);
            cursor.moveToNext();
        }
        cursor.close();
        return stringList;

    }

    /**
     * Picks up to limit distinct words that have a meaning of the same type, excluding any word
     * that has the tested meaning's text and any word spelled like the tested word, in random
     * order.
     */
    public List<String> getRandomWordsForTest(int limit, long dictionaryId, WordMeaningExt wordMeaningExt) {

        List<String> stringList = new ArrayList<>(limit);

        final String sql = "SELECT DISTINCT w.word"
                + " FROM words AS w"
                + " INNER JOIN word_meanings AS wm ON w._id = wm.word_id"
                + " WHERE w.dictionary_id = " + dictionaryId
                + " AND w.learn = 1 "
                + " AND wm.type_id = " + wordMeaningExt.getTypeId()
                + " AND wm._id NOT IN (SELECT wm1._id FROM word_meanings AS wm1 WHERE wm1.meaning = ?) "
                + " AND w._id NOT IN (SELECT wm1.word_id FROM word_meanings AS wm1 WHERE wm1.meaning = ?) "
                + " AND w._id NOT IN (SELECT w1._id FROM words AS w1 WHERE w1.word=?)"
                + " AND w._id NOT IN (SELECT w2._id FROM word_meanings as wm2 INNER JOIN words AS w2 ON w2._id = wm2.word_id WHERE w2.word=? OR wm2.meaning=?) "
                + " ORDER BY RANDOM() LIMIT " + limit;

        // Positional bindings for the five ? marks: meaning, meaning, word, word, meaning.
        Cursor cursor = getDatabase().rawQuery(sql,
                new String[]{
                        wordMeaningExt.getMeaning(),
                        wordMeaningExt.getMeaning(),
                        wordMeaningExt.getWord(),
                        wordMeaningExt.getWord(),
                        wordMeaningExt.getMeaning()
                });

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String word = cursor.getString(0);
            stringList.add(word);
            cursor.moveToNext();
        }
        cursor.close();
        return stringList;

    }

    /**
     * Columns 4 and 5 are counts stored on the dictionary row; column 6 counts meanings that have
     * a stat row, and column 7 counts those among them that are due. Never-tested meanings are
     * dropped by the inner join, so they never appear in toLearn.
     */
    public ArrayList<DictionaryItem> getAllDictionaries() {
        ArrayList<DictionaryItem> dictionaries = new ArrayList<>();
        String[] projection = {"_id", "title", "lang_source", "lang_destination", "words", "meanings",
                "(SELECT count(*) FROM words as w INNER JOIN word_meanings as wm ON wm.word_id = w._id INNER JOIN word_meanings_stat as wms ON wms._id = wm._id WHERE w.dictionary_id = dictionaries._id)",
                "(SELECT count(*) FROM words as w INNER JOIN word_meanings as wm ON wm.word_id = w._id INNER JOIN word_meanings_stat as wms ON wms._id = wm._id WHERE w.dictionary_id = dictionaries._id AND "+OUTDATED_FIELD+" = 1)"
        };

        Cursor cursorDict = getDatabase().query("dictionaries", projection, null, null, null, null, null);

        cursorDict.moveToFirst();
        while (!cursorDict.isAfterLast()) {
            DictionaryItem dictionary = new DictionaryItem();
            dictionary.id = cursorDict.getLong(0);
            dictionary.title = cursorDict.getString(1);
            dictionary.source = cursorDict.getString(2);
            dictionary.destination = cursorDict.getString(3);
            dictionary.words = cursorDict.getInt(4);
            dictionary.meanings = cursorDict.getInt(5);
            // Meanings without a stat row count as new; for example, 120 meanings of which 45 have
            // stats gives 75.
            dictionary.newWords = cursorDict.getInt(5) - cursorDict.getInt(6);
            dictionary.toLearn = cursorDict.getInt(7);
            dictionaries.add(dictionary);
            cursorDict.moveToNext();
        }
        cursorDict.close();
        return dictionaries;
    }

    /**
     * Two passes: the first groups every meaning of the dictionary by word id, then by type id,
     * keeping wm.num order inside each list; the second reads the words with their dictionary's
     * languages and attaches each word's groups.
     */
    public ArrayList<WordItem> getAllWords(long dictionary_id) {
        ArrayList<WordItem> words = new ArrayList<>();

        String query = "SELECT wm._id, wm.meaning, wms.last_tested, w._id AS word_id, wm.type_id, wms.last_success_count, "
                + OUTDATED_FIELD + " AS outdated"
                + " FROM word_meanings as wm"
                + " INNER JOIN words as w ON w._id = wm.word_id"
                + " LEFT OUTER JOIN word_meanings_stat as wms ON wms._id = wm._id"
                + " WHERE w.dictionary_id = " + dictionary_id +
                " ORDER BY wm.num";

        Cursor cursor = getDatabase().rawQuery(query, null);
        // put the list of meanings to the hashMap
        HashMap<Long, HashMap<Long, List<MeaningItem>>> meanings = new HashMap<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            MeaningItem meaningItem = new MeaningItem();
            meaningItem.meaning = cursor.getString(1);
            meaningItem.last_success_count = cursor.getInt(5);
            meaningItem.outdated = cursor.getInt(6) == 1;

            // Parsed as UTC in the yyyy-MM-dd HH:mm:ss layout that SQLite datetime() produces; if
            // parsing fails, the stack trace is printed and last_tested stays unset.
            String dt = cursor.getString(2);
            if (dt != null) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    meaningItem.last_tested = dateFormat.parse(dt);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            long word_id = cursor.getLong(3);
            long type_id = cursor.getLong(4);
            //(re)create types hashmap for current word if needed
            HashMap<Long, List<MeaningItem>> types;
            // Creates the per-word type map on the word's first meaning, so later meanings of that
            // word append to the same map.
            if (!meanings.containsKey(word_id)) {
                types = new HashMap<>();
                meanings.put(word_id, types);
            } else {
                //or just get needed hashmap for current word
                types = meanings.get(word_id);
            }

            //get meanings list for current type
            List<MeaningItem> items;
            if (!types.containsKey(type_id)) {
                items = new ArrayList<>();
                types.put(type_id, items);
            } else {
                //just get current list of meanings
                items = types.get(type_id);
            }
            //append current meanings to the current list
            items.add(meaningItem);


            cursor.moveToNext();
        }
        cursor.close();

        // query all words for current dictionary
        String queryText = String.format(Locale.US,
                "SELECT w._id, w.word, w.learn, d.lang_source, d.lang_destination FROM words AS w INNER JOIN dictionaries as d ON d._id = w.dictionary_id WHERE w.dictionary_id = %d", dictionary_id);
        Cursor cursorWords = getDatabase().rawQuery(queryText, null);

        // A word with no meanings keeps its default meanings and outdated values, because the
        // branch below is skipped.
        cursorWords.moveToFirst();
        while (!cursorWords.isAfterLast()) {
            WordItem word = new WordItem();
            word.id = cursorWords.getLong(0);
            word.word = cursorWords.getString(1);
            word.learn = cursorWords.getInt(2) == 1;
            word.sourceLanguage = cursorWords.getString(3);
            word.targetLanguage = cursorWords.getString(4);
            //get all meanings for current word
            if (meanings.containsKey(word.id)) {
                word.meanings = meanings.get(word.id);
                word.outdated = hasOutdatedMeaning(word.meanings);
            }
            words.add(word);
            cursorWords.moveToNext();
        }
        cursorWords.close();
        return words;
    }

    /**
     * Returns true as soon as any meaning under any type is flagged due; an empty map gives false.
     */
    boolean hasOutdatedMeaning(HashMap<Long, List<MeaningItem>> meanings) {
        Set<Long> meanings_keys = meanings.keySet();
        for (Long type_id : meanings_keys) {
            List<MeaningItem> mi = meanings.get(type_id);
            for (MeaningItem m : mi) {
                if (m.outdated) return true;
            }
        }
        return false;
    }

    public Dictionary getDictionaryById(long dictionary_id) {
        Cursor cursor = getDatabase().query("dictionaries", allColumns, "_id=" + dictionary_id, null, null, null, null);

        // isAfterLast is already true on a fresh cursor that holds no rows, so this check works
        // before moveToFirst and returns null for an unknown id.
        if (cursor.isAfterLast()) {
            cursor.close();
            return null;
        }

        cursor.moveToFirst();
        Dictionary dictionary = new Dictionary();
        dictionary.setId(cursor.getLong(0));
        dictionary.setTitle(cursor.getString(1));
        dictionary.setLangSource(cursor.getString(2));
        dictionary.setLangDestination(cursor.getString(3));
        dictionary.setWords(cursor.getInt(4));
        dictionary.setSource(cursor.getString(5));
        dictionary.setDestination(cursor.getString(6));
        cursor.close();

        return dictionary;

    }

    /**
     * Unlike getDictionaryById, this method does not check for a missing row. learn is true only
     * when the stored value is exactly 1.
     */
    public Word getWordById(long word_id) {
        Cursor cursor = getDatabase().query("words",
                new String[]{"_id", "word", "dictionary_id", "learn"}, "_id = " + word_id, null, null,
                null, null);
        cursor.moveToFirst();
        Word word = new Word();
        word.setId(cursor.getLong(0));
        word.setWord(cursor.getString(1));
        word.setDictionaryId(cursor.getLong(2));
        word.setLearn(1 == cursor.getLong(3));
        cursor.close();

        return word;
    }

    public void saveMeaningState(WordMeaningExt mWordMeaning) {
        // save results
        WordMeaningStat stat = new WordMeaningStat();
        // Loads the existing stat for this meaning, then overwrites the errors and test time;
        // setErrors counts the test.
        stat.load(mWordMeaning.getId(), getDatabase());
        stat.setErrors(mWordMeaning.getErrors());
        stat.setLastTested(System.currentTimeMillis());
        stat.save(getDatabase());
    }

    public int getWordsCount(long dictionary_id) {
        // count(*) always returns one row, so an unknown dictionary id yields 0.
        Cursor cursor = getDatabase().query("words", new String[]{"count(*)"}, "dictionary_id = " + dictionary_id, null, null, null, null);
        cursor.moveToFirst();
        int words = 0;
        if (!cursor.isAfterLast()) {
            words = cursor.getInt(0);
        }
        cursor.close();
        return words;
    }

    /**
     * The join with words limits the count to meanings whose word belongs to this dictionary,
     * since word_meanings itself holds no dictionary id.
     */
    public int getMeaningsCount(long dictionary_id) {
        Cursor cursor = getDatabase().query(
                "words as w INNER JOIN word_meanings as wm ON wm.word_id = w._id",
                new String[]{"count(*)"}, "w.dictionary_id=" + dictionary_id, null, null, null, null);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            int meanings = cursor.getInt(0);
            cursor.close();
            return meanings;
        }
        cursor.close();
        return 0;
    }

    /**
     * Builds one group per meaning type: first a default group with id 0, titled with the
     * dictionary's destination title, then the dictionary's types in num order. Each of the word's
     * meanings is added to the group matching its type_id. Types are looked up by the word's
     * dictionary id, so the dictionary argument supplies only the default title.
     */
    public ArrayList<WordMeanings> loadMeanings(Dictionary dictionary, Word word) {

        ArrayList<WordMeanings> meanings = new ArrayList<>();
        WordMeanings defaultWordMeaning = new WordMeanings(0, dictionary.getDestinationTitle());
        meanings.add(defaultWordMeaning);

        HashMap<Long, WordMeanings> meaningsByType = new HashMap<>();
        // Key 0 routes meanings stored with type_id 0 into the default group.
        meaningsByType.put(0l, defaultWordMeaning); //add default word meaning

        Cursor typeCursor = getDatabase().query("meaning_types", new String[]{"_id", "name"}, "dictionary_id = " + word.getDictionaryId(), null, null, null, "num");
        typeCursor.moveToFirst();
        while (!typeCursor.isAfterLast()) {
            WordMeanings typeWordMeanings = new WordMeanings(typeCursor.getLong(0), typeCursor.getString(1));
            meanings.add(typeWordMeanings);
            meaningsByType.put(typeCursor.getLong(0), typeWordMeanings);
            typeCursor.moveToNext();
        }
        typeCursor.close();

        String queryText = "SELECT wm._id,meaning, wm.type_id FROM word_meanings as wm WHERE wm.word_id = " + word.getId() + " ORDER BY wm.num";
        Cursor c = getDatabase().rawQuery(queryText, null);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            long typeId = c.getLong(2);
            // A meaning whose type_id matches no group is skipped and does not appear in the
            // result.
            if (meaningsByType.containsKey(typeId)) {
                WordMeanings m = meaningsByType.get(typeId);
                m.meanings.add(new WordMeaningItem(c.getLong(0), c.getString(1)));
            }
            c.moveToNext();
        }
        c.close();
        // A group left empty gets one placeholder item with id 0 and empty text, so every returned
        // group holds at least one entry.
        for (WordMeanings wm : meanings) {
            if (wm.meanings.size() == 0) {
                wm.meanings.add(new WordMeaningItem(0, ""));
            }
        }

        return meanings;
    }

    public void deleteMeaning(long meaning_id) {
        // A stat row shares its _id with its meaning, so both rows are removed by the same id.
        database.execSQL("DELETE FROM word_meanings_stat WHERE _id=" + meaning_id);
        database.execSQL("DELETE FROM word_meanings WHERE _id=" + meaning_id);
    }

    /**
     * Keyed by meaning id; the HashMap does not keep the num order from the query, but each item
     * carries its num value.
     */
    public HashMap<Long, WordMeaningItem> getWordMeanings(Word word) {
        String queryText = "SELECT wm._id,meaning, wm.num FROM word_meanings as wm WHERE wm.word_id = " + word.getId() + " ORDER BY wm.num";
        Cursor c = getDatabase().rawQuery(queryText, null);
        HashMap<Long, WordMeaningItem> ml = new HashMap<>();
        c.moveToFirst();
        while (!c.isAfterLast()) {
            ml.put(
                    c.getLong(0), new WordMeaningItem(c.getLong(0), c.getString(1), c.getLong(2)));
            c.moveToNext();
        }
        c.close();
        return ml;
    }

    public void deleteMeaningType(long typeId) {
        // Deleting the type row first does not affect the deletes that follow, because they filter
        // on word_meanings.type_id.
        String sql = "DELETE FROM meaning_types WHERE _id = " + typeId;
        database.execSQL(sql);
        // stats must go before the meanings they are looked up through
        sql = "DELETE FROM word_meanings_stat WHERE _id in (SELECT wm._id FROM word_meanings as wm WHERE type_id = " + typeId + ")";
        database.execSQL(sql);
        sql = "DELETE FROM word_meanings WHERE type_id = " + typeId;
        database.execSQL(sql);
    }

    /**
     * Builds a backquoted column list from the description and uses the last field flagged
     * primary_key as the lookup column. It then selects the row whose key equals localKey and
     * hands its serialized form to DUtils.getMd5Sign.
     */
    String getRowSign(long localKey, DServer.TableDescription description) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        String key = "";

        final int columns = description.fields.length;
        StringBuilder sb = new StringBuilder("");

        for (int i = 0; i < columns; ++i) {
            final String name = description.fields[i].name;
            sb.append((i > 0) ? "," : "");
            sb.append("`");
            sb.append(name);
            sb.append("`");
            if (description.fields[i].primary_key) {
                key = description.fields[i].name;
            }
        }

        String where = key + " = ?";

        String names = sb.toString();
        String sql = "SELECT " + names + " FROM " + "`".concat(description.name).concat("`") + " WHERE " + where;

        Cursor c = getDatabase().rawQuery(sql, new String[]{Long.toString(localKey)});
        c.moveToFirst();
        String row = "";

        // Each column adds a | followed by its quoted text value, while NULL adds only the |. For
        // example, values 5, cat and NULL give |"5"|"cat"|, which keeps NULL distinct from an
        // empty string ("").
        for (int i = 0; i < columns; ++i) {
            if (c.isNull(i)) {
                row = row.concat("|").concat("");
            } else {
                row = row.concat("|").concat("\"".concat(c.getString(i)).concat("\""));
            }
        }
        c.close();
        return DUtils.getMd5Sign(row);
    }

    /**
     * Removes the synchronization entry for one local row of one table.
     */
    void deleteSign(long localKey, int table_id) {
        String where = "table_id=" + table_id + " AND local_key=" + localKey;
        getDatabase().delete("synchronization", where, null);

    }

    /**
     * Recomputes the row's signature and writes it onto the existing synchronization entry; update
     * inserts nothing, so if no entry matches local_key and table_id, no row changes.
     */
    void resignLocalRow(long localKey, DServer.TableDescription description, int table_id) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        String sign = getRowSign(localKey, description);
        ContentValues cv = new ContentValues();
        cv.put("sign", sign);

        String where = "local_key=" + localKey + " AND table_id=" + table_id;

        getDatabase().update("synchronization", cv, where, null);
    }

}
