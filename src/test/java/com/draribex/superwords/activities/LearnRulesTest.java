/*
 * Checks the spaced-repetition rules of WordMeaningStat, the DDataSource queries that choose words
 * and distractors for a session, and two LearnActivity helpers. A stat's success streak sets how
 * long a meaning stays not due after its last test. The tests move the last-test time back in
 * whole minutes to cross those intervals. The data-source test opens DDataSource, saves stats
 * through it and the database it exposes, and closes it at the end.
 */
package com.draribex.superwords.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.draribex.superwords.AppTestCase;
import com.draribex.superwords.DApplication;
import com.draribex.superwords.DDataSource;
import com.draribex.superwords.R;
import com.draribex.superwords.model.Dictionary;
import com.draribex.superwords.model.WordMeaningExt;
import com.draribex.superwords.model.WordMeaningStat;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class LearnRulesTest extends AppTestCase {

    /**
     * One minute in milliseconds, kept as a long so that day counts multiplied by it do not
     * overflow int.
     */
    private static final long MINUTE = 60 * 1000L;

    /**
     * Builds a stat with the given streak whose last test lies the given number of minutes before
     * now.
     */
    private static WordMeaningStat stat(long lastSuccessCount, long testedMinutesAgo) {
        WordMeaningStat stat = new WordMeaningStat();
        stat.setLastSuccessCount(lastSuccessCount);
        stat.setLastTested(System.currentTimeMillis() - testedMinutesAgo * MINUTE);
        return stat;
    }

    @Test
    public void aStreakGrowsOnlyOnceItsIntervalHasPassed() {
        // A never-tested stat is due.
        WordMeaningStat stat = new WordMeaningStat();
        assertTrue(stat.isOutdated());
        stat.setErrors(false);
        // The first right answer starts a streak of 1.
        assertEquals(1, stat.getLastSuccessCount());
        stat.setErrors(false);                      // right again at once: no longer streak
        assertEquals(1, stat.getLastSuccessCount());
        assertEquals(2, stat.getCountTests());
        // Once 31 minutes have passed, which is beyond the interval for a streak of 1, a right
        // answer raises the streak to 2.
        stat.setLastTested(System.currentTimeMillis() - 31 * MINUTE);
        stat.setErrors(false);
        assertEquals(2, stat.getLastSuccessCount());
        // Any error resets the streak to 0.
        stat.setErrors(true);
        assertEquals(0, stat.getLastSuccessCount());

        // Each pair brackets an interval: for a streak of 1 it lies between 29 and 31 minutes, for
        // 2 between 23 and 25 hours, and for 3 between 6 and 8 days.
        assertFalse(stat(1, 29).isOutdated());
        assertTrue(stat(1, 31).isOutdated());
        assertFalse(stat(2, 23 * 60).isOutdated());
        assertTrue(stat(2, 25 * 60).isOutdated());
        assertFalse(stat(3, 6 * 24 * 60).isOutdated());
        assertTrue(stat(3, 8 * 24 * 60).isOutdated());
    }

    @Test
    public void wordsForTestComeDueFirstWithinTheLimit() {
        Dictionary dictionary = createDictionary("Due", "en", "de");
        // Three words, each with one meaning.
        for (String w : new String[]{"fresh", "new", "due"}) addWord(dictionary, w, new String[]{w + "-de"});
        DDataSource ds = new DDataSource(app());
        ds.open();
        // In the first session all three come back. "new" is left untested, "due" is saved with an
        // error and "fresh" is saved as right.
        for (WordMeaningExt m : ds.getWordsForTest(10, dictionary.getId(), 0)) {
            if (m.getWord().equals("new")) continue;
            m.setErrors(m.getWord().equals("due"));
            ds.saveMeaningState(m);
        }
        List<WordMeaningExt> words = ds.getWordsForTest(10, dictionary.getId(), 0);
        // The failed word comes first, then the never-tested one, and the one just answered right
        // comes last.
        assertEquals("due", words.get(0).getWord());
        assertEquals("new", words.get(1).getWord());
        assertEquals("fresh", words.get(2).getWord());
        // The first argument caps the number of words returned.
        assertEquals(2, ds.getWordsForTest(2, dictionary.getId(), 0).size());
        long fresh = words.get(2).getWordId();
        // A non-zero word id as the third argument limits the result to that word.
        assertEquals("fresh", ds.getWordsForTest(10, dictionary.getId(), fresh).get(0).getWord());
        assertEquals(1, ds.getWordsForTest(10, dictionary.getId(), fresh).size());

        // Distractors never hold the right answer.
        for (WordMeaningExt m : words) {
            for (int i = 0; i < 10; i++) {
                assertFalse(ds.getRandomMeaningsForTest(5, dictionary.getId(), m).contains(m.getMeaning()));
                assertFalse(ds.getRandomWordsForTest(5, dictionary.getId(), m).contains(m.getWord()));
            }
            // With three words, each meaning has only two others to offer, so asking for five
            // distractors gives two.
            assertEquals(2, ds.getRandomMeaningsForTest(5, dictionary.getId(), m).size());
        }

        // Long streaks: 5 is due again after 356 days, 6 only after three times that, in SQL as in Java.
        List<String> names = List.of("fresh", "due", "new");
        // Rows follow names: fresh has streak 5 tested 400 days ago (due), due has 6 at 400 days
        // (not due), and new has 6 at 1100 days (due). Hence only index 1 is expected not to be
        // outdated.
        long[][] streaks = {{5, 400}, {6, 400}, {6, 1100}};
        for (WordMeaningExt m : words) {
            int i = names.indexOf(m.getWord());
            WordMeaningStat stat = new WordMeaningStat();
            stat.load(m.getId(), ds.getDatabase());
            stat.setLastSuccessCount(streaks[i][0]);
            stat.setLastTested(System.currentTimeMillis() - streaks[i][1] * 24 * 60 * MINUTE);
            assertEquals(i != 1, stat.isOutdated());
            stat.save(ds.getDatabase());
        }
        // Being the only meaning not due, "due" now sorts last among the three.
        assertEquals("due", ds.getWordsForTest(3, dictionary.getId(), 0).get(2).getWord());
        // The dictionary's to-learn count agrees with Java and counts the two outdated meanings.
        assertEquals(2, ds.getAllDictionaries().get(0).toLearn);
        ds.close();
    }

    @Test
    public void unshiftPutsAWordAtTheBottomAndProgressCountsCards() {
        Dictionary dictionary = createDictionary("Progress", "en", "de");
        addWord(dictionary, "one", new String[]{"eins"});
        LearnActivity learn = Robolectric.buildActivity(LearnActivity.class,
                new Intent().putExtra("dictionaryId", dictionary.getId())).setup().get();

        Stack<WordMeaningExt> deck = new Stack<>();
        WordMeaningExt a = new WordMeaningExt(), b = new WordMeaningExt(), c = new WordMeaningExt();
        deck.push(a);
        deck.push(b);
        // The unshift puts c at index 0, the bottom of the stack, so it is popped last while b
        // stays on top.
        learn.arrayUnShift(c, deck);
        assertEquals(new ArrayList<>(List.of(c, a, b)), new ArrayList<>(deck));
        assertEquals(b, deck.pop());

        // Six words a session without writing: 24 steps.
        learn.showProgress(0, 0);
        assertEquals(11, learn.progressBar.getProgress());
        // 11 of 24 is 45.8%, shown as "45%", so the percentage is rounded down.
        assertEquals("45%", ((TextView) learn.findViewById(R.id.progressText)).getText().toString());
        learn.showProgress(1, 3);
        assertEquals(20, learn.progressBar.getProgress());
        assertEquals(24, learn.progressBar.getMax());
        // The session loaded the dictionary's single word into the shared application list.
        assertEquals(1, DApplication.wordsToLearn.size());
    }
}
