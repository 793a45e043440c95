/*
 * Serializable holder for one meaning joined with its word text, type id, an errors flag and a
 * count of correct answers, which starts at 0.
 */
package com.draribex.superwords.model;

import java.io.Serializable;

public class WordMeaningExt implements Serializable{
	private static final long serialVersionUID = 1L;
	private long id;
    private long type_id;
	private long word_id;
    private String meaning;
    private String word;
    private boolean errors = false;
    
    public WordMeaningExt(){
    	count_corrects = 0;
    }
    
    private int count_corrects;
    
    public long getId() {
        return id;
    }
    public void setId(long id) {
            this.id = id;
    }
    public long getWordId() {
        return this.word_id;
    }
    public void setWordId(long word_id) {
            this.word_id = word_id;
    }
    public boolean getErrors() {
    	return this.errors;
    }
    public void setErrors(boolean errors) {
    	this.errors = errors;
    }
    
    
    public String getWord() {
    	// Returns the marker text "!NULL!" when no word is set, so this getter never returns null.
    	return word==null?"!NULL!":this.word;
    }
    public void setWord(String word) {
            this.word = word;
    }
    public String getMeaning() {
            // Same "!NULL!" substitution as getWord when the meaning is unset.
            return meaning==null?"!NULL!":this.meaning;
    }
    public void setMeaning(String meaning) {
            this.meaning = meaning;
    }
    public long getTypeId() {
            return this.type_id;
    }
    public void setTypeId(long type_id) {
            this.type_id = type_id;
    }
    
    @Override
    public String toString() {
    	// Unlike getMeaning, returns the raw field, which can be null.
    	return this.meaning;
    }
	public void setCountCorrects(int count_corrects) {		
		this.count_corrects = count_corrects;
	}

	public int getCountCorrects() {
		return this.count_corrects;
	}
}
