/*
 * Runs a spoken-answer drill. onCreate first checks that the platform offers speech recognition,
 * then fills a shuffled stack from DApplication.wordsToLearn and calls nextWord. nextWord pops a
 * word, speaks it and starts listening at once. The Listener's onResults hands the recognised
 * phrases to checkAnswer, which judges them with isCorrect and shows the meaning in green or red.
 * display_mode decides whether the button listens again or moves on, and an empty stack ends the
 * session.
 */
package com.draribex.superwords.activities;

import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.draribex.superwords.DApplication;
import com.draribex.superwords.R;
import com.draribex.superwords.ServiceLocator;
import com.draribex.superwords.language.LanguageNormalizer;
import com.draribex.superwords.model.WordMeaningExt;
import com.draribex.superwords.tts.WordArticulator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Stack;

/**
 * Speaking drill over DApplication.wordsToLearn: the word is shown and the user says its meaning
 * in the dictionary's destination language. A wrong answer puts the word back into the deck.
 */
public class SpeechActivity extends BaseLearnActivity {

    /**
     * In QUESTION mode the meaning is hidden and the button restarts listening; in ANSWER mode the
     * meaning is shown and the button advances.
     */
    static final int DISPLAY_MODE_QUESTION = 0;
    static final int DISPLAY_MODE_ANSWER = 1;

    TextView word_text;
    TextView translation_text;
    TextView word_text_type;
    TextView translation_text_type;
    Button nextButton;

    WordArticulator wordArticulator;
    SpeechRecognizer recognizer;

    /**
     * The remaining deck: nextWord pops from it and checkAnswer pushes missed words back through
     * arrayUnShift.
     */
    Stack<WordMeaningExt> words;
    WordMeaningExt currentWord;
    int display_mode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a recognition service the drill cannot work, so voice functions are turned off
        // in settings and the user is sent to the current dictionary. The early return leaves
        // recognizer and wordArticulator null, which is why onDestroy checks them.
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            showToast(R.string.Speech_recognition_not_available);
            getSettingsService().setVoiceRecognitionFunctions(false);
            Intent intent = new Intent(this, DictionaryActivity.class);
            intent.putExtra("dict_id", DApplication.currentDictionary.getId());
            startActivity(intent);
            finish();
            return;
        }

        setContentView(R.layout.learn_activity_learn);
        initTopControls();

        word_text = (TextView) findViewById(R.id.word_text);
        translation_text = (TextView) findViewById(R.id.translation_text);
        word_text_type = (TextView) findViewById(R.id.text_type1);
        translation_text_type = (TextView) findViewById(R.id.text_type2);

        nextButton = (Button) findViewById(R.id.buttonNext);
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (display_mode == DISPLAY_MODE_QUESTION) {
                    listen();
                } else {
                    nextWord();
                }
            }
        });

        // A fresh articulator owned by this activity and released in onDestroy.
        wordArticulator = ServiceLocator.getInstance().getWordArticulator(this, DApplication.currentDictionary);

        recognizer = SpeechRecognizer.createSpeechRecognizer(this);
        recognizer.setRecognitionListener(new Listener());

        // A new stack is used, so popping never shrinks the shared wordsToLearn list, and the
        // shuffle changes the order each session.
        words = new Stack<>();
        words.addAll(DApplication.wordsToLearn);
        Collections.shuffle(words);

        nextWord();
    }

    protected void nextWord() {
        // The deck is empty only after every word has been answered, including re-queued misses;
        // the sound plays, state is saved, then the dictionary opens.
        if (words.empty()) {
            wordArticulator.playSound(R.raw.tada);
            saveLearningState();
            goToDictionary();
            return;
        }
        currentWord = words.pop();
        display_mode = DISPLAY_MODE_QUESTION;
        // The size is read after the pop, so the current word is not counted; with five words the
        // first call passes 4.
        showProgress(0, words.size());

        word_text_type.setText(DApplication.currentDictionary.getSourceTitle());
        translation_text_type.setText(DApplication.instance.getTypeName(currentWord.getTypeId()));
        word_text.setText(currentWord.getWord());
        translation_text.setText("");
        nextButton.setText(R.string.Speak_the_meaning);

        // The word is spoken and listening starts right away; if recognition yields nothing, the
        // button in QUESTION mode starts it again.
        wordArticulator.articulateWord(currentWord.getWord(), true);
        listen();
    }

    void listen() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // Free-form recognition in the destination language, since the expected answer is the
        // meaning rather than the word.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, DApplication.currentDictionary.getLangDestination());
        recognizer.startListening(intent);
    }

    /**
     * Right when one of the recognised phrases equals the meaning once both are normalized for
     * the destination language.
     */
    protected boolean isCorrect(ArrayList<String> phrases) {
        // The recognizer may deliver no list; that counts as a wrong answer.
        if (phrases == null) {
            return false;
        }
        // The meaning and each phrase are normalized with the same language, so they compare on
        // equal terms. Any one of the alternative phrases may match.
        LanguageNormalizer normalizer = ServiceLocator.getInstance().getLanguageNormalizer();
        String lang = DApplication.currentDictionary.getLangDestination();
        String meaning = normalizer.normalize(currentWord.getMeaning(), lang);
        for (String phrase : phrases) {
            if (normalizer.normalize(phrase, lang).equals(meaning)) {
                return true;
            }
        }
        return false;
    }

    protected void checkAnswer(ArrayList<String> phrases) {
        // Judging happens once per result; both branches then reveal the meaning and switch to
        // ANSWER mode.
        boolean correct = isCorrect(phrases);
        showErrors(!correct);
        if (correct) {
            wordArticulator.playSound(R.raw.ding);
            translation_text.setTextColor(getResources().getColor(R.color.green));
        } else {
            // The error flag stays set on this word even if a later attempt succeeds, because the
            // correct branch never clears it.
            currentWord.setErrors(true);
            arrayUnShift(currentWord, words);
            wordArticulator.playSound(R.raw.error);
            translation_text.setTextColor(getResources().getColor(R.color.red));
        }
        translation_text.setText(currentWord.getMeaning());
        display_mode = DISPLAY_MODE_ANSWER;
        nextButton.setText(R.string.Next);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when onCreate returned early for lack of recognition.
        if (recognizer != null) {
            recognizer.destroy();
        }
        if (wordArticulator != null) {
            wordArticulator.shutdown();
        }
    }

    /**
     * Only onResults acts. After onError or silence nothing changes, and the user stays in
     * QUESTION mode until pressing the button to listen again.
     */
    private class Listener implements RecognitionListener {
        @Override
        public void onResults(Bundle results) {
            // RESULTS_RECOGNITION holds the candidate transcriptions, best first; isCorrect checks
            // them all.
            checkAnswer(results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION));
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onError(int error) {
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    }
}
