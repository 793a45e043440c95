/*
 * Speaks words, meanings and short sound effects for one dictionary through a single TextToSpeech
 * engine and a SoundPool. Each request becomes an ArticulationTask held in nextWord, and
 * startSpeaking promotes it to currentWord once the engine is ready and nothing is playing. A
 * newer request replaces a waiting one instead of queueing behind it. state tracks which part of
 * the current task is playing, and the utterance callbacks, posted to the main thread, either
 * switch to the second part or move on through speakNextIfAny. Every request except the immediate
 * playSound is ignored when the voice setting is off.
 */
package com.draribex.superwords.tts;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.draribex.superwords.DUtils;
import com.draribex.superwords.R;
import com.draribex.superwords.ServiceLocator;
import com.draribex.superwords.model.Dictionary;
import com.draribex.superwords.model.WordMeaningExt;

import java.util.Locale;
import java.util.Random;

public class WordArticulator {
    TextToSpeech tts;
    SoundPool pool;
    /**
     * Sample ids returned by SoundPool.load; playSoundById maps the R.raw ids to them.
     */
    int dingSound;
    int errorSound;
    int tadaSound;
    Random rand;
    boolean voiceAllowed;

    /**
     * Until onInit succeeds, requests wait in nextWord, and onInit starts whichever one is
     * waiting.
     */
    boolean ttsReady;
    String sourceLanguage;
    String targetLanguage;
    Locale sourceLocale;
    Locale targetLocale;

    /**
     * currentWord is non-null while a task is playing. nextWord holds at most one pending task,
     * and each new request overwrites it: if A is playing and B then C arrive, B is never spoken.
     */
    ArticulationTask currentWord;
    ArticulationTask nextWord;
    /**
     * Holds SOURCE_LANGUAGE_WORD, TARGET_LANGUAGE_WORD or PLAY_SOUND for the current task.
     */
    int state;

    static final int SOURCE_LANGUAGE_WORD = 0;
    static final int TARGET_LANGUAGE_WORD = 1;
    static final int PLAY_SOUND = 3;

    static final int  MODE_DIRECT = 0;
    static final int  MODE_REVERSE = 1;
    static final int  MODE_SOURCE_ONLY = 2;
    static final int  MODE_TRANSLATION_ONLY = 3;
    static final int  MODE_SOUND = 4;

    public WordArticulator(Context context, Dictionary dictionary) {
        // Allows up to five sounds to play at once on the music stream.
        pool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        dingSound = pool.load(context, R.raw.ding, 1);
        tadaSound = pool.load(context, R.raw.tada, 1);
        errorSound = pool.load(context, R.raw.error, 1);

        rand = new Random();

        sourceLanguage = dictionary.getLangSource();
        sourceLocale = new Locale(sourceLanguage, DUtils.getDefaultCountryCode(sourceLanguage));
        targetLanguage = dictionary.getLangDestination();
        targetLocale = new Locale(targetLanguage,DUtils.getDefaultCountryCode(targetLanguage));

        // Read once, so a later change to the setting does not affect this instance.
        this.voiceAllowed = ServiceLocator.getInstance().getSettingsService(context).isVoiceFunctions();
        this.tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    ttsReady = true;
                    // Only starts playback if a request arrived before the engine was ready.
                    if (nextWord != null) {
                        startSpeaking();
                    }
                }
            }
        });

        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                Log.i("SPEECH", "onStart");
            }

            @Override
            public void onDone(String utteranceId) {
                Log.i("SPEECH", "onDone");
                // Handled on the main thread, where requests change the same tasks. Two-part
                // modes switch language after the first utterance; any other finished utterance
                // ends the task and picks up nextWord.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Trace for DIRECT: the source part finishes, state becomes target and the
                        // translation is spoken; when that finishes, the else branch ends the
                        // task. REVERSE runs target then source, and single-part modes end after
                        // one utterance.
                        if ((currentWord.getMode() == MODE_DIRECT) && ( state == SOURCE_LANGUAGE_WORD)) {
                            state = TARGET_LANGUAGE_WORD;
                            continueSpeaking();
                        } else {
                            if ((currentWord.getMode() == MODE_REVERSE) && ( state == TARGET_LANGUAGE_WORD)) {
                                state = SOURCE_LANGUAGE_WORD;
                                continueSpeaking();
                            } else {
                                speakNextIfAny();
                            }
                        }
                    }
                });
            }

            @Override
            public void onError(String utteranceId) {
                Log.i("SPEECH", "onError");
                // A failed utterance ends its task, so later requests are still spoken.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        speakNextIfAny();
                    }
                });
            }
        });
    }

    public boolean articulationIsDisabled() {
        return !voiceAllowed;
    }
    
    /**
     * wordFirst true speaks the word then its meaning; false speaks the meaning first.
     */
    public void articulateWord(WordMeaningExt word, boolean wordFirst) {
        if (articulationIsDisabled()) {
            return;
        }

        // MODE_DIRECT speaks the source word and then the meaning; MODE_REVERSE speaks the meaning
        // and then the word.
        nextWord = new ArticulationTask(word.getWord(), word.getMeaning(), (wordFirst ? MODE_DIRECT : MODE_REVERSE));
        startSpeaking();
    }

    /**
     * isWord true speaks the phrase in the source language, false in the target language.
     */
    public void articulateWord(String phrase, boolean isWord) {
        if (articulationIsDisabled()) {
            return;
        }

        // Single-part task: only one of word or translation is filled.
        nextWord = new ArticulationTask(phrase, (isWord ? MODE_SOURCE_ONLY : MODE_TRANSLATION_ONLY));
        startSpeaking();
    }

    /**
     * Queued sound: it plays when its turn comes, and the next task starts offset milliseconds
     * later.
     */
    public void playSound(int soundId, int offset) {
        if (articulationIsDisabled()) {
            return;
        }

        nextWord = new ArticulationTask(soundId, MODE_SOUND, offset);
        startSpeaking();
    }

    /**
     * Plays at once, outside the task chain and without checking the voice setting.
     */
    public void playSound(int soundId) {
        playSoundById(soundId);
    }

    /**
     * Only the three loaded sounds are recognized; any other id plays nothing.
     */
    private void playSoundById(int soundId) {
        if (soundId == R.raw.ding) {
            pool.play(dingSound, 1, 1, 1, 0, 1);
        } else if (soundId == R.raw.tada) {
            pool.play(tadaSound, 1, 1, 1, 0, 1);
        } else if (soundId == R.raw.error) {
            pool.play(errorSound, 1, 1, 1, 0, 1);
        }
    }

    public static class ArticulationTask {
        String word;
        String translation;
        int mode;
        int soundId;
        int delay;

        public ArticulationTask(String word, String translation, int mode) {
            this.word = word;
            this.translation = translation;
            this.mode = mode;
        }

        /**
         * Modes other than the two single-phrase ones leave both word and translation null.
         */
        public ArticulationTask(String phrase, int mode) {
            if (mode == MODE_TRANSLATION_ONLY) {
                this.translation = phrase;
            } else if (mode == MODE_SOURCE_ONLY) {
                this.word = phrase;
            }
            this.mode = mode;
        }

        /**
         * Sound tasks leave word and translation null; delay is passed to postDelayed in
         * milliseconds.
         */
        public ArticulationTask(int soundId, int mode, int offset) {
            this.mode = mode;
            this.delay = offset;
            this.soundId = soundId;
        }

        public String getWord() {
            return word;
        }

        public String getTranslation() {
            return translation;
        }

        public int getMode() {
            return mode;
        }

        public int getSoundId() {
            return soundId;
        }

        public int getDelay() {
            return delay;
        }
    }

    /**
     * Callers guarantee nextWord is non-null: articulateWord and playSound have just set it, and
     * onInit and speakNextIfAny check it.
     */
    void startSpeaking() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        if (!ttsReady) {
            return;
        }

        // A busy articulator leaves the request in nextWord until speakNextIfAny clears
        // currentWord.
        if (this.currentWord != null) {
            return;
        }

        this.currentWord = this.nextWord;
        this.nextWord = null;
        // DIRECT and SOURCE_ONLY start with the source language, REVERSE and TRANSLATION_ONLY with
        // the target language, and MODE_SOUND or any other mode plays a sound.
        if (currentWord.getMode() == MODE_DIRECT) {
            state = SOURCE_LANGUAGE_WORD;
        } else {
            if (currentWord.getMode() == MODE_SOURCE_ONLY) {
                state = SOURCE_LANGUAGE_WORD;
            } else {
                if (currentWord.getMode() == MODE_REVERSE) {
                    state = TARGET_LANGUAGE_WORD;
                } else {
                    if (currentWord.getMode() == MODE_TRANSLATION_ONLY) {
                        state = TARGET_LANGUAGE_WORD;
                    } else {
                        state = PLAY_SOUND;
                    }
                }
            }
        }

        speakTheState();
    }

    void continueSpeaking() {
        speakTheState();
    }

    void speakTheState() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        if (state == SOURCE_LANGUAGE_WORD) {
            tts.setLanguage(sourceLocale);
            // QUEUE_ADD appends to anything the engine is still speaking.
            tts.speak(normalizeForSpeaking(this.currentWord.getWord(), this.sourceLanguage), TextToSpeech.QUEUE_ADD, null, getRandomKey());
        } else if (state == TARGET_LANGUAGE_WORD) {
            tts.setLanguage(targetLocale);
            tts.speak(normalizeForSpeaking(this.currentWord.getTranslation(), this.targetLanguage), TextToSpeech.QUEUE_ADD, null, getRandomKey());
        } else {
            // A sound produces no utterance callback, so a delayed post continues the chain in its
            // place.
            playSoundById(this.currentWord.getSoundId());
            final long delay = currentWord.getDelay();
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    speakNextIfAny();
                }
            }, delay);
        }
    }

    private CharSequence normalizeForSpeaking(String word, String langCode) {
        return ServiceLocator.getInstance().getVocabulationNormalizer().normalize(word,langCode);
    }

    /**
     * Clearing currentWord first lets startSpeaking promote the waiting task.
     */
    void speakNextIfAny() {
        currentWord = null;
        if (nextWord != null) {
            startSpeaking();
        }
    }

    /**
     * Ids fall between key_0 and key_9999 and may repeat; the callbacks here do not use them.
     */
    public String getRandomKey() {
        return "key_" + rand.nextInt(10000);
    }

    /**
     * Releases the engine and the pool, so the instance cannot be used after this.
     */
    public void shutdown() {
        tts.shutdown();
        pool.unload(dingSound);
        pool.unload(tadaSound);
        pool.unload(errorSound);
        pool.release();
    }
}
