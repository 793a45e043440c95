/*
 * One multiple-choice question built from a WordMeaningExt: forward takes the word as the correct
 * answer, and reverse takes the meaning. initVariants and initVariantsReverse add the correct
 * answer plus up to variants_count − 1 distractors (meanings or words respectively) that the data
 * source draws from the current dictionary, then shuffle them.
 */
package com.draribex.superwords.model;

import com.draribex.superwords.DApplication;
import com.draribex.superwords.DDataSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Question implements Serializable{

	private static final long serialVersionUID = 1L;
	
	
	public WordMeaningExt word_meaning; 
	public String correct_answer;
	public List<String> variants;
	
	
	public Question(WordMeaningExt word_meaning, boolean forward, int variants_count)
	{
		// variants_count only sets the initial capacity; the list grows if more are added.
		this.variants = new ArrayList<String>(variants_count );
		this.word_meaning = word_meaning;
		if (forward){ //forward mode
			this.correct_answer = word_meaning.getWord();
		} else { //reverse mode
			this.correct_answer = word_meaning.getMeaning();
		}
	}
	
	public void initVariants(DDataSource datasource, int variants_count, ArrayList<WordMeaningExt> wordsToLearn)
	{
		// Asks for one fewer than variants_count, so with 4 the list holds the answer plus up to 3
		// others.
		List<String> items = datasource.getRandomMeaningsForTest(variants_count-1, DApplication.currentDictionary.getId(), this.word_meaning);
		this.variants.add(this.correct_answer);
		this.variants.addAll(items);
		// Shuffling places the correct answer at a random position instead of always first.
		Collections.shuffle(this.variants);
	}
	
	
	public void initVariantsReverse(DDataSource datasource, int variants_count, ArrayList<WordMeaningExt> wordsToLearn){
		List<String> items = datasource.getRandomWordsForTest(variants_count-1, DApplication.currentDictionary.getId(), this.word_meaning);
		this.variants.add(this.correct_answer);
		this.variants.addAll(items);
		Collections.shuffle(this.variants);
	}
}
