/*
 * Tests synchronisation through the test server, with two phones simulated in one process.
 * switchTo saves the database file, device token and database version of the current Device and
 * loads another's, so only one phone's state is live at a time. Helpers change rows directly or
 * through DDataSource, and snapshot turns all dictionaries, words, meanings, types and learning
 * statistics into one string, so two phones can be compared by string equality. The tests cover a
 * first full load, changes in both directions under a locale with non-ASCII digits, an unreachable
 * server, conflict rules, and the row-state and key-mapping classes.
 */
package com.draribex.superwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.draribex.superwords.model.Dictionary;
import com.draribex.superwords.model.Word;
import com.draribex.superwords.model.WordMeaningExt;
import com.draribex.superwords.model.sync.LocalRowState;
import com.draribex.superwords.model.sync.RemoteRowState;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

public class SyncTest extends AppTestCase {

    /** One phone: its database file and its stored token and serial number. */
    static class Device {
        /**
         * Null until the phone is first switched away from; after that, a copy of its database
         * file.
         */
        File saved;
        String token = "";
        /**
         * A new phone starts with -1, and that value is handed to setDatabaseVersion when the
         * phone is switched in.
         */
        int version = -1;
    }

    /**
     * The phone whose state is live in the app; it is null before the first switch, so nothing is
     * saved then.
     */
    private Device current;

    /** Puts the current phone's state aside and brings in the other's (a new phone starts empty). */
    private void switchTo(Device next) throws Exception {
        File db = app().getDatabasePath("dictionaries.db");
        if (current != null) {
            current.token = DApplication.getDeviceToken();
            current.version = DApplication.getDatabaseVersion();
            // Every switch makes a new temporary file. REPLACE_EXISTING is needed because
            // createTempFile has already created the empty file.
            current.saved = File.createTempFile("device", ".db");
            Files.copy(db.toPath(), current.saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Deleted first, so a phone with no saved file starts without a database, and the copy
        // below does not fail on an existing file.
        db.delete();
        if (next.saved != null) Files.copy(next.saved.toPath(), db.toPath());
        app().setDeviceToken(next.token);
        app().setDatabaseVersion(next.version);
        // Cleared, so the previous phone's session does not carry over to this one.
        DApplication.SESSION_KEY = "";
        current = next;
    }

    private void learn(Dictionary dictionary, boolean errors) {
        DDataSource ds = new DDataSource(app());
        ds.open();
        // Marks each of up to 10 meanings as answered with or without errors and saves it, so the
        // learning statistics change and must be synchronised.
        for (WordMeaningExt meaning : ds.getWordsForTest(10, dictionary.getId(), 0)) {
            meaning.setErrors(errors);
            ds.saveMeaningState(meaning);
        }
        ds.close();
    }

    /**
     * Each word becomes title:words:meanings:word=meanings, and each meaning shows its type, or
     * '-' if it has none, and its test and success counts, or 0 without a statistics row. For
     * example, a word dog whose meaning Hund has no type and no statistics gives
     * "…:dog=Hund@-#0/0". Rows are ordered by title and then word.
     */
    private String snapshot() {
        return query("SELECT group_concat(x, ';') FROM (SELECT d.title || ':' || d.words || ':' || d.meanings || ':' || w.word || '=' "
                + "|| coalesce((SELECT group_concat(wm.meaning || '@' || coalesce(mt.name, '-') || '#' || coalesce(s.count_tests, 0) || '/' || coalesce(s.last_success_count, 0), ',') "
                + "FROM word_meanings wm LEFT JOIN meaning_types mt ON mt._id = wm.type_id LEFT JOIN word_meanings_stat s ON s._id = wm._id "
                + "WHERE wm.word_id = w._id), '') AS x FROM dictionaries d JOIN words w ON w.dictionary_id = d._id ORDER BY d.title, w.word)",
                c -> c.getString(0));
    }

    private void rename(String from, String to) {
        DDataSource ds = new DDataSource(app());
        ds.open();
        // Changes the text straight in the table, outside DDataSource's save methods, so
        // synchronisation has to notice the change from the stored row alone.
        ds.getDatabase().execSQL("UPDATE words SET word = ? WHERE word = ?", new Object[]{to, from});
        ds.close();
    }

    private Word word(String text) {
        // Looks the word up by its text, so the word must be unique across the database for the
        // right id to come back.
        long id = query("SELECT _id FROM words WHERE word = '" + text + "'", c -> c.getLong(0));
        DDataSource ds = new DDataSource(app());
        ds.open();
        Word word = ds.getWordById(id);
        ds.close();
        return word;
    }

    private void deleteWord(Dictionary dictionary, String text) {
        DDataSource ds = new DDataSource(app());
        ds.open();
        ds.deleteWord(word(text).getId());
        // The dictionary is saved again after the deletion; its stored word and meaning counts
        // appear in snapshot and would otherwise differ between the phones.
        dictionary.save(ds);
        ds.close();
    }

    private Dictionary dictionary() {
        // Tests that use this hold a single dictionary, so the first _id is that dictionary.
        long id = query("SELECT _id FROM dictionaries", c -> c.getLong(0));
        DDataSource ds = new DDataSource(app());
        ds.open();
        Dictionary dictionary = ds.getDictionaryById(id);
        ds.close();
        return dictionary;
    }

    @Test
    public void twoDevicesShareDictionariesThroughTheServer() throws Exception {
        startServer();
        Device a = new Device(), b = new Device();
        switchTo(a);
        waitForStart(fillAccountForm("dan@example.com", "pw", true));
        Dictionary dictionary = createDictionary("Animals", "en", "de", "plural");
        addWord(dictionary, "cat", new String[]{"Katze"}, new String[]{"Katzen"});
        addWord(dictionary, "dog", new String[]{"Hund"});
        addWord(dictionary, "bird", new String[]{"Vogel"});
        // Statistics are written before the first synchronisation, so the second phone must
        // receive them too.
        learn(dictionary, false);
        synchronise();
        assertEquals(app().getString(R.string.dictionaries_synchronized_successfully), ShadowToast.getTextOfLatestToast());
        String onA = snapshot();

        // First load on a second phone.
        switchTo(b);
        waitForStart(signIn("dan@example.com", "pw"));
        synchronise();
        assertEquals(app().getString(R.string.dictionaries_synchronized_successfully), ShadowToast.getTextOfLatestToast());
        // The first synchronisation on B must rebuild A's data exactly. The second must change
        // nothing, which rules out rows being added twice.
        assertEquals(onA, snapshot());
        synchronise();
        assertEquals(onA, snapshot());
        // B's local id for the word, kept to show later that an incoming change updates the row in
        // place instead of recreating it.
        long birdOnB = word("bird").getId();

        // Changes on A reach B through the change list, also on a phone whose digits are not ASCII.
        switchTo(a);
        dictionary = dictionary();
        rename("cat", "kitten");
        deleteWord(dictionary, "dog");
        addWord(dictionary, "fish", new String[]{"Fisch"});
        learn(dictionary, true);
        synchronise();
        onA = snapshot();

        switchTo(b);
        Locale locale = Locale.getDefault();
        // Arabic for Egypt formats numbers with non-ASCII digits; synchronisation must still
        // succeed, and the default is restored in finally even if it fails.
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            synchronise();
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals(app().getString(R.string.dictionaries_synchronized_successfully), ShadowToast.getTextOfLatestToast());
        assertEquals(onA, snapshot());
        // Same id as before, so the word survived A's changes to other words without being
        // recreated.
        assertEquals(birdOnB, word("bird").getId());

        // And a change on B comes back to A.
        rename("bird", "parrot");
        synchronise();
        String onB = snapshot();
        switchTo(a);
        synchronise();
        // A change made on B reaches A and replaces A's text.
        assertEquals(onB, snapshot());
        assertTrue(onB.contains("parrot"));
    }

    @Test
    public void anUnreachableServerLeavesTheLocalDataAlone() throws Exception {
        startServer();
        waitForStart(fillAccountForm("eve@example.com", "pw", true));
        createDictionary("Kept", "en", "de");
        // From here on the server does not answer, so every request fails.
        server.stop();
        synchronise();
        assertEquals(app().getString(R.string.Exception_during_synchronization), ShadowToast.getTextOfLatestToast());
        // The failed synchronisation shows its error toast and keeps the local dictionary.
        assertEquals(1, count("dictionaries"));
        // A full load that gets no data keeps what the phone has.
        assertThrows(Exception.class, () -> new DServer().loadRemoteData(DApplication.getDeviceToken()));
        assertEquals(1, count("dictionaries"));
    }

    @Test
    public void conflictingEditsFollowTheSyncRules() throws Exception {
        startServer();
        Device a = new Device(), b = new Device();
        switchTo(a);
        waitForStart(fillAccountForm("fay@example.com", "pw", true));
        Dictionary dictionary = createDictionary("Numbers", "en", "de");
        for (String text : new String[]{"one", "two", "three"}) addWord(dictionary, text, new String[]{text + "?"});
        synchronise();
        switchTo(b);
        waitForStart(signIn("fay@example.com", "pw"));
        synchronise();

        switchTo(a);
        dictionary = dictionary();
        rename("one", "uno");
        deleteWord(dictionary, "two");
        rename("three", "tres");
        synchronise();

        switchTo(b);
        dictionary = dictionary();
        rename("one", "eins");      // both changed: the server's copy wins
        rename("two", "zwei");      // changed here, deleted there: the deletion wins
        deleteWord(dictionary, "three"); // deleted here, changed there: restored from the server
        synchronise();
        assertEquals(app().getString(R.string.dictionaries_synchronized_successfully), ShadowToast.getTextOfLatestToast());
        // The result follows the rules above: one keeps A's uno, two is gone, and three comes back
        // as A's tres.
        assertEquals("tres,uno", query("SELECT group_concat(word, ',') FROM (SELECT word FROM words ORDER BY word)", c -> c.getString(0)));
    }

    @Test
    public void rowStatesAndKeyTranslation() {
        // With a second argument of 0 the row counts as added, with a null new text as deleted,
        // with two different texts as changed, and with equal texts as not changed.
        assertEquals(DServer.ROW_ADDED, new LocalRowState(1, 0, null, "s", new String[0]).state);
        assertEquals(DServer.ROW_DELETED, new LocalRowState(1, 5, "s", null, null).state);
        assertEquals(DServer.ROW_CHANGED, new LocalRowState(1, 5, "old", "new", new String[0]).state);
        assertEquals(DServer.ROW_NOT_CHANGED, new LocalRowState(1, 5, "same", "same", new String[0]).state);
        // Only the words new, changed and deleted map to a state; any other word counts as not
        // changed.
        assertEquals(DServer.ROW_ADDED, new RemoteRowState(5, "new").state);
        assertEquals(DServer.ROW_CHANGED, new RemoteRowState(5, "changed").state);
        assertEquals(DServer.ROW_DELETED, new RemoteRowState(5, "deleted").state);
        assertEquals(DServer.ROW_NOT_CHANGED, new RemoteRowState(5, "other").state);

        DServer.KeysHolder keys = new DServer().getKeyHolder();
        // Records that remote key 40 of the words table is local key 7, and the lookups work both
        // ways. An unknown table, or a key of 0, gives 0.
        keys.add("words", 40, 7);
        assertEquals(7, keys.getLocalKeyByRemoteOne("words", 40));
        assertEquals(40, keys.getRemoteKeyByLocalOne("words", 7));
        assertEquals(0, keys.getRemoteKeyByLocalOne("dictionaries", 7));
        assertEquals(0, keys.getLocalKeyByRemoteOne("words", 0));
    }
}
