/*
 * Runs a typing drill in which every entry of DApplication.wordsToLearn is asked at least twice:
 * first the word is shown and its meaning must be typed, then the meaning is shown and the word
 * must be typed. One button alternates between checkWord, which grades the typed text and switches
 * to the answer view, and nextWord, which pops the next entry and switches back to the question
 * view. displayWord draws whichever view display_mode selects. The two stacks, currentWord, mode,
 * display_mode and correct go into the instance Bundle, so a recreated activity resumes where it
 * was. When the reverse stack runs out, the learning state is saved and control returns to the
 * dictionary.
 */
package com.draribex.superwords.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draribex.superwords.DApplication;
import com.draribex.superwords.R;
import com.draribex.superwords.ServiceLocator;
import com.draribex.superwords.language.LanguageNormalizer;
import com.draribex.superwords.model.WordMeaningExt;
import com.draribex.superwords.tts.WordArticulator;

import java.util.Collections;
import java.util.Locale;
import java.util.Stack;

/**
 * Typing drill over DApplication.wordsToLearn in two passes: DIRECT_MODE shows the word and expects
 * its meaning, REVERSE_MODE shows the meaning and expects the word.
 */
public class WriteActivity extends BaseLearnActivity
{
	/**
	 * Created in onCreate and shut down in onDestroy; it speaks each prompt and answer and plays
	 * the ding and tada sounds.
	 */
	WordArticulator wordArticulator;
	
	TextView word_text;
	TextView translation_text;
	EditText text_editor;
	
	LinearLayout text_layout;
	
	Button nextButton;
	TextView word_text_type;
	TextView translation_text_type;
	
	/**
	 * words_1 feeds DIRECT_MODE and words_2 feeds REVERSE_MODE; each starts as its own shuffled
	 * copy of wordsToLearn.
	 */
	Stack<WordMeaningExt> words_1;
	Stack<WordMeaningExt> words_2;
	/**
	 * Entry currently on screen; checkWord grades against it and displayWord renders it.
	 */
	WordMeaningExt currentWord;
	
	/**
	 * In the question view the editor and answer field are empty and the button reads Check; in
	 * the answer view the correct text is shown in colour and the button reads Next.
	 */
	static final int DISPLAY_MODE_QUESTION = 0;
	static final int DISPLAY_MODE_ANSWER = 1;
	
	/**
	 * Result of the last checkWord; displayWord uses it to colour the answer green or red, and it
	 * is saved across recreation.
	 */
	boolean correct = true;
	int display_mode;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.setContentView(R.layout.learn_activity_write);
        
        this.initTopControls();
        
    	word_text = (TextView)this.findViewById(R.id.word_text);
    	translation_text = (TextView)this.findViewById(R.id.translation_text);
    	text_editor =  (EditText) this.findViewById(R.id.editText1);
    	
    	text_layout = (LinearLayout) this.findViewById(R.id.linearLayout1);
    	
    	nextButton = (Button)this.findViewById(R.id.button6);
    	
    	word_text_type = (TextView) this.findViewById(R.id.text_type1);
    	translation_text_type = (TextView) this.findViewById(R.id.text_type2);
    	
    	// The same button both checks and advances, and display_mode decides which, so each press
    	// toggles between the two views.
    	nextButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				if (display_mode == DISPLAY_MODE_QUESTION){
					checkWord();
				}else{
					nextWord();
				}
			}
    		
    	});
    	
    	// The articulator must exist before initState or restoreState runs, because nextWord and
    	// displayWord speak immediately.
    	wordArticulator = ServiceLocator.getInstance().getWordArticulator(this, DApplication.currentDictionary);
    	
    	// A null Bundle means a fresh start, which builds new stacks; otherwise the saved drill is
    	// reloaded.
    	if (savedInstanceState==null){
    		this.initState();
    	} else {
    		this.restoreState(savedInstanceState);
    	}
    }
    
    void initState(){
    	// mode is inherited from BaseLearnActivity; the drill always starts with the word shown
    	// and the meaning expected.
    	mode = DIRECT_MODE;
    	
    	words_1 = new Stack<WordMeaningExt>();
		for (WordMeaningExt item : DApplication.wordsToLearn){
			words_1.push(item);
		}
		// The two stacks are shuffled independently, so the reverse pass does not repeat the order
		// of the direct pass.
		Collections.shuffle(words_1);
		
		words_2 = new Stack<WordMeaningExt>();
		for (WordMeaningExt item : DApplication.wordsToLearn){
			words_2.push(item);
		}
		Collections.shuffle(words_2);
		
		// With an empty wordsToLearn both stacks are empty, so this first nextWord switches to
		// reverse, plays the ding, finds words_2 empty and leaves for the dictionary at once.
		nextWord();
    }
    
    void restoreState(Bundle savedInstanceState){
    	
    	mode = savedInstanceState.getInt("form_mode");
    	display_mode = savedInstanceState.getInt("display_mode");
    	
		// Stacks and currentWord come back through Java serialization, and displayWord then
		// redraws the saved view without popping a new entry.
		words_1 = (Stack<WordMeaningExt>)savedInstanceState.getSerializable("words_1");
		words_2 = (Stack<WordMeaningExt>)savedInstanceState.getSerializable("words_2");
		
		this.currentWord =	(WordMeaningExt)savedInstanceState.getSerializable("currentWord");
		this.text_editor.setText(savedInstanceState.getString("currentText"));
    	
    	// correct was stored as a serializable Boolean and is unboxed here.
    	this.correct = (Boolean)savedInstanceState.getSerializable("correct");
    	
    	this.displayWord();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState){
    	super.onSaveInstanceState(outState);
    	
    	outState.putInt("form_mode", mode);
    	
    	outState.putInt("display_mode", display_mode);
    	
    	outState.putSerializable("words_1", words_1);
    	outState.putSerializable("words_2", words_2);
    	
    	outState.putSerializable("currentWord", currentWord);
    	
    	outState.putString("currentText", this.text_editor.getText().toString());
    	
    	outState.putSerializable("correct", correct);
    }
    
    /**
     * Grades the typed text against currentWord, updates correct and the error flag, and redraws
     * in the answer view.
     */
    protected void checkWord(){
    	display_mode = DISPLAY_MODE_ANSWER;
    	WordMeaningExt wordMeaning;
    	if (mode == DIRECT_MODE){
	    	// In direct mode the shown word is fixed and the typed text is the meaning; the pair
	    	// must match some learn-list entry with the same type id.
	    	wordMeaning = getWordMeaning(currentWord.getWord(), text_editor.getText().toString(), currentWord.getTypeId());
	    	if (wordMeaning==null){
	    		correct = false;
	    		this.currentWord.setErrors(true);
	    		if (!text_editor.getText().toString().equals("")){
	    			// Only a non-empty wrong answer is handed to arrayUnShift with words_1; an
	    			// empty answer is flagged as an error but not passed back.
	    			this.arrayUnShift(this.currentWord,this.words_1);
	    		}
	    		showErrors(true);
	    	} else {
	    		correct = true;
	    		
	    		// The counter is raised on the entry that getWordMeaning found in wordsToLearn,
	    		// which is the first match and not necessarily the currentWord object.
	    		wordMeaning.setCountCorrects( wordMeaning.getCountCorrects()+1 );
	    		showErrors(false);
	    	}
    	} else {
    		// In reverse mode the shown meaning is fixed and the typed text is taken as the word.
    		wordMeaning = getWordMeaning( text_editor.getText().toString(), currentWord.getMeaning(), currentWord.getTypeId());
	    	if (wordMeaning==null){
	    		correct = false;
	    		this.currentWord.setErrors(true);
	    		if (!text_editor.getText().toString().equals("")){
	    			this.arrayUnShift(this.currentWord,this.words_2);
	    		}
	    		showErrors(true);
	    	} else {
	    		correct = true;
	    		
	    		wordMeaning.setCountCorrects( wordMeaning.getCountCorrects()+1 );
	    		showErrors(false);
	    	}
    	}
    	
    	
    	displayWord();
    }
    
    
    /**
     * Lowercases and normalizes both sides (word with the source language, meaning with the
     * destination language) and returns the first learn-list entry whose type id, word and meaning
     * all match, or null. For example, with a Russian destination, typed "Ёлка." becomes "елка"
     * and matches a stored "елка".
     */
    protected WordMeaningExt getWordMeaning(String word, String meaning, long type_id){
    	LanguageNormalizer normalizer = ServiceLocator.getInstance().getLanguageNormalizer();
    	
    	String dest = DApplication.currentDictionary.getLangDestination();
    	String src = DApplication.currentDictionary.getLangSource();
    	
    	String word_full = normalizer.normalize(word.toLowerCase(Locale.getDefault()), src);
    	String meaning_full = normalizer.normalize(meaning.toLowerCase(Locale.getDefault()), dest);
    	
    	for (WordMeaningExt wordMeaning : DApplication.wordsToLearn){
    		if (wordMeaning.getTypeId() == type_id){
    			String candidate_word = normalizer.normalize(wordMeaning.getWord().toLowerCase(Locale.getDefault()), src);
    			if (candidate_word.equals(word_full)){
    				String candidate_meaning = normalizer.normalize(wordMeaning.getMeaning().toLowerCase(Locale.getDefault()), dest);
    				if (candidate_meaning.equals(meaning_full)){
    					return wordMeaning;
    				}
    			}
    		}
    	}
    	return null;
    }
    
    /**
     * Pops the next entry from the stack for the current mode and shows it as a question; an
     * exhausted reverse stack ends the drill.
     */
    protected void nextWord(){
    	WordMeaningExt wordMeaning;
    	display_mode = DISPLAY_MODE_QUESTION;
    	if (mode == DIRECT_MODE){
    		// An empty first stack switches to REVERSE_MODE and recurses once to pop from words_2.
    		if (this.words_1.empty()){
    			mode = REVERSE_MODE;
    			this.playDing();
    			nextWord();
    			return;
    		}
    		wordMeaning = this.words_1.pop();
    	} else {
    		if (this.words_2.empty()){
    			// End of the drill: plays tada, persists progress through saveLearningState, and
    			// leaves without changing currentWord.
    			this.wordArticulator.playSound(R.raw.tada, 3000);
    			saveLearningState();
    			this.goToDictionary();
    			return;
    		}
    		wordMeaning = this.words_2.pop();
    	}
    	this.currentWord = wordMeaning;
    	
    	// The remaining count is both stack sizes after the pop; with three words, the first
    	// question shows 2 + 3 = 5.
    	this.showProgress(2, words_1.size() + words_2.size());
    	
    	this.displayWord();
    }
    
    /**
     * The answer view shows the expected text in translation_text, coloured by correct, and speaks
     * it; the question view clears the editor and answer, fills the two label fields, and speaks
     * the prompt.
     */
    void displayWord(){
    	if (display_mode== DISPLAY_MODE_ANSWER){
    		this.nextButton.setText(R.string.Next);
    		if (this.mode == DIRECT_MODE)
    		{
    			
    			this.word_text.setText(this.currentWord.getWord());
    			
    			if (this.correct){
    				this.translation_text.setTextColor(getResources().getColor(R.color.green));
    			} else {
    				this.translation_text.setTextColor(getResources().getColor(R.color.red));
    			}
    			this.translation_text.setText(this.currentWord.getMeaning());
    			
    			this.wordArticulator.articulateWord(this.currentWord.getMeaning(), false);
    		} else {
    			this.word_text.setText(this.currentWord.getMeaning());
    			
    			if (this.correct){
    				this.translation_text.setTextColor(getResources().getColor(R.color.green));
    			} else {
    				this.translation_text.setTextColor(getResources().getColor(R.color.red));
    			}
    			this.translation_text.setText(this.currentWord.getWord());
    			
    			this.wordArticulator.articulateWord(this.currentWord.getWord(), true);
    		}
    	} else {
    		this.nextButton.setText(R.string.Check);
    		this.text_editor.setText("");
	    	if (this.mode == DIRECT_MODE)
			{
	    		this.word_text_type.setText(DApplication.currentDictionary.getSourceTitle());
        		this.translation_text_type.setText(DApplication.instance.getTypeName(currentWord.getTypeId()));
	    		this.word_text.setText(this.currentWord.getWord());
	    		this.wordArticulator.articulateWord(this.currentWord.getWord(), true);
			} else {
				this.word_text_type.setText(DApplication.instance.getTypeName(currentWord.getTypeId()));
        		this.translation_text_type.setText(DApplication.currentDictionary.getSourceTitle());
        		
	    		this.word_text.setText(this.currentWord.getMeaning());
	    		this.wordArticulator.articulateWord(this.currentWord.getMeaning(), false);
			}
	    	this.translation_text.setText("");
    	}
    }
    
    @Override
    public void onDestroy(){
    	super.onDestroy();
    	// Releases the articulator after the superclass teardown, since it is created per
    	// activity.
    	this.wordArticulator.shutdown();
    }
    
    private void playDing(){
    	this.wordArticulator.playSound(R.raw.ding);
    }
}
