/*
 * Reads a whole dictionary aloud with two TextToSpeech engines, one for the source language and
 * one for the target language. The constructor loads the words and meaning types once, and start
 * turns them into phrases and creates both engines. When both engines are ready, reading starts at
 * the first word. From then on a chain of callbacks runs it: each finished source phrase queues
 * the word's meanings on the target engine, and each finished target phrase advances the index and
 * queues the next source phrase. next and previous only move the shared index, so they take effect
 * when the next source phrase is chosen.
 */
package com.draribex.superwords.tts;

import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.draribex.superwords.DDataSource;
import com.draribex.superwords.DUtils;
import com.draribex.superwords.ServiceLocator;
import com.draribex.superwords.activities.DictionaryActivity;
import com.draribex.superwords.model.Dictionary;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VoiceReader {
    TextToSpeech ttsSource;
    TextToSpeech ttsTarget;

    Locale sourceLocale;
    Locale targetLocale;
    Dictionary dictionary;
    /**
     * Shared between the engines' callback thread and callers of next and previous. Increments and
     * decrements hold this object's lock.
     */
    int currentWordIndex;
    /**
     * Set when the source phrase is queued and read when the target phrase is queued, so the
     * meanings spoken always belong to the word just spoken, even if the index moved in between.
     */
    WordToRead currentWordToRead;
    boolean ttsSourceReady = false;
    boolean ttsTargetReady = false;
    /**
     * Gives each utterance of either engine a distinct id: word_0, word_1 and so on.
     */
    int ttsIndex = 0;
    Context context;
    protected List<WordToRead> wordsToRead;
    DDataSource dataSource;
    /**
     * Loaded once in the constructor; start rebuilds the phrases from this copy and does not
     * reread the database.
     */
    ArrayList<DictionaryActivity.WordItem> values;
    protected List<DictionaryActivity.TypeRecord> meaning_types;

    public VoiceReader(Context context, Dictionary dictionary) {
        this.dictionary = dictionary;
        this.context = context;
        String lang = dictionary.getLangSource();
        sourceLocale = new Locale(lang,DUtils.getDefaultCountryCode(lang));
        lang = dictionary.getLangDestination();
        targetLocale = new Locale(lang,DUtils.getDefaultCountryCode(lang));

        dataSource = ServiceLocator.getInstance().getDataSource(context);
        dataSource.open();
        values = dataSource.getAllWords(dictionary.getId());
        meaning_types = dataSource.getMeaningTypes(dictionary.getId());
        dataSource.close();
    }

    public void start() {
        // Engines of an earlier start are released, and reading waits for both new ones.
        if (ttsSource != null) {
            halt();
        }
        // Each new engine sets its flag in onInit, and startSpeech waits for both.
        ttsSourceReady = false;
        ttsTargetReady = false;

        // Must run before the engines are created, because their onInit callbacks call
        // startSpeech, which reads wordsToRead.
        initWordsToRead();

        ttsSource = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if(status == TextToSpeech.SUCCESS){
                    ttsSourceReady = true;
                    startSpeech();
                }
            }
        });
        // speakSourcePhrase sets the language again before every phrase.
        ttsSource.setLanguage(sourceLocale);
        ttsSource.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                Log.i("SPEECH", "onStart");
            }

            @Override
            public void onDone(String utteranceId) {
                Log.i("SPEECH", "onDone");
                // A finished source phrase is followed by its meanings on the other engine.
                speakTargetPhrase();
            }

            @Override
            public void onError(String utteranceId) {
                Log.i("SPEECH", "onError");
            }
        });

        this.ttsTarget = new TextToSpeech(this.context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if(status == TextToSpeech.SUCCESS){
                    ttsTargetReady = true;
                    startSpeech();
                }
            }
        });

        ttsTarget.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                Log.i("SPEECH", "onStart");
            }

            @Override
            public void onDone(String utteranceId) {
                Log.i("SPEECH", "onDone");
                // The index advances only after the target phrase, in step with next and previous.
                // If either engine reports an error, nothing queues the next phrase and reading
                // stops.
                synchronized (VoiceReader.this) {
                    currentWordIndex++;
                }
                speakSourcePhrase();
            }

            @Override
            public void onError(String utteranceId) {
                Log.i("SPEECH", "onError");
            }
        });
    }

    /**
     * Builds one phrase pair per word. Meanings stored under key 0 come first, then meanings of
     * each type in the order of meaning_types, all joined with ", ". For example, {0: [cat], 5:
     * [kitty]} with type 5 listed gives "cat, kitty".
     */
    private void initWordsToRead() {
        wordsToRead = new ArrayList<>();
        for(DictionaryActivity.WordItem item : values) {
            StringBuilder sb = new StringBuilder();

            // Words with no meanings map are left out of the list. A word whose map holds none of
            // the read keys still gets an entry with an empty target.
            if (item.meanings == null) continue;

            // The key must box as a Long; a plain 0 would box to Integer, which never equals a Long
            // key.
            if (item.meanings.containsKey(0L)) {
                List<DictionaryActivity.MeaningItem> meanings = item.meanings.get(0L);
                if (meanings != null) {
                    for (DictionaryActivity.MeaningItem meaningItem : meanings) {
                        if (sb.length() > 0) {
                            sb.append(", ");
                        }
                        sb.append(meaningItem.meaning);
                    }
                }
            }

            // Map keys that are neither 0 nor a listed type are never read.
            for (DictionaryActivity.TypeRecord type : meaning_types) {
                if (!item.meanings.containsKey(type.id)) continue;

                List<DictionaryActivity.MeaningItem> meanings = item.meanings.get(type.id);
                if (meanings != null) {
                    for (DictionaryActivity.MeaningItem meaningItem : meanings) {
                        if (sb.length() > 0) {
                            sb.append(", ");
                        }
                        sb.append(meaningItem.meaning);
                    }
                }
            }
            wordsToRead.add(new WordToRead(item.word, sb.toString()));
        }
    }

    /**
     * Called from both onInit callbacks; only the second one to succeed passes the check, so
     * reading starts once. If either engine fails to initialize, nothing is read.
     */
    protected void startSpeech() {
        if(ttsSourceReady && ttsTargetReady){
            currentWordIndex = 0;
            speakSourcePhrase();
        }
    }

    private void speakSourcePhrase() {
        // The four-argument speak exists only from API 21, so older devices return here and the
        // chain never starts.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        // Once the index passes the last word, nothing is queued and reading ends. With 3 words,
        // after word 2's target the index becomes 3 and nothing more is spoken.
        if (wordsToRead.size() > currentWordIndex) {
            ttsSource.setLanguage(sourceLocale);
            currentWordToRead = wordsToRead.get(currentWordIndex);
            ttsSource.speak(currentWordToRead.getSource(), TextToSpeech.QUEUE_ADD, null, "word_" + (ttsIndex++));
        }
    }

    private void speakTargetPhrase() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        ttsTarget.setLanguage(targetLocale);
        ttsTarget.speak(currentWordToRead.getTarget(), TextToSpeech.QUEUE_ADD, null, "word_" + (ttsIndex++));
    }

    /**
     * Stops both engines, so neither finishes its phrase and moves on.
     */
    public void stop() {
        ttsSource.stop();
        ttsTarget.stop();
    }


    public void close() {
    }

    /**
     * Also used by start to release the engines of an earlier run before creating new ones.
     */
    public void halt() {
        ttsSource.stop();
        ttsSource.shutdown();
        ttsTarget.stop();
        ttsTarget.shutdown();
    }

    /**
     * Keeps the index at most at the last word. Because the target's onDone also increments,
     * calling next at index 2 gives 3, then 4 after the current target finishes, so word 3 is
     * skipped.
     */
    public synchronized void next() {
        if (currentWordIndex < (wordsToRead.size() - 1)) {
            currentWordIndex++;
        }
    }

    /**
     * Calling previous at index 2 gives 1, and the current target's onDone brings it back to 2, so
     * word 2 is read again.
     */
    public synchronized void previous() {
        if (currentWordIndex > 0) {
            currentWordIndex--;
        }
    }

    /**
     * Pairs a word with its joined meanings string.
     */
    static class WordToRead {
        String source;
        String target;

        WordToRead(String source, String target) {
            this.source = source;
            this.target = target;
        }

        String getSource() {
            return source;
        }

        String getTarget() {
            return target;
        }
    }
}
