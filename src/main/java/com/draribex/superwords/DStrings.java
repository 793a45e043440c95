/*
 * Shared string constants: endpoint paths ending in a slash, request and response field keys,
 * String.format templates, HTML fragments with inline font colors, and log labels. There is no
 * behavior here, and every field is a compile-time constant. DUtils reads ERROR to detect a failed
 * server reply.
 */
package com.draribex.superwords;

public class DStrings {
	/**
	 * Constants ending in a slash suit the way requestServer appends its method argument straight
	 * onto the API base URL with no separator of its own.
	 */
	public static final String MOBILESIGNIN_SLASH = "mobilesignin/";
	public static final String MOBILECREATEACCOUNT_SLASH = "mobilecreateaccount/";
	/**
	 * A String.format template for two strings joined by one space, so "a" and "b" give "a b".
	 */
	public static final String MODEL_STRING = "%s %s";
	public static final String MODEL = "model";
	public static final String PASSWORD = "password";
	public static final String SIGN_SLASH = "sign/";
	public static final String ANDROID = "Android";
	public static final String DEVICE_TOKEN = "device_token";
	public static final String EMAIL = "email";
	public static final String USERNAME = "username";
	/**
	 * Takes four integers in order, each in bold and separated by " / ", and the last two also get
	 * a font color. For 3, 5, 1 and 2 the visible text reads "3 / 5 / 1 / 2".
	 */
	public static final String HTML_WORDS_MEANINGS_LEARN_ERRORS = "<b>%d</b> / <b>%d</b> / <b><font color=\"#b93f2e\">%d</font></b> / <b><font color=\"#6d7659\">%d</font></b>";
	public static final String SPACE = " ";
	public static final String PIPE = "|";
	public static final String COMA = ",";
	public static final String SEARCH_DICTIONARIES_SLASH = "search_dictionaries/";
	public static final String COMA_SPACE = ", ";
	/**
	 * Uses the same four-integer layout as HTML_WORDS_MEANINGS_LEARN_ERRORS, and only the color of
	 * the third value differs. Both templates must keep the same argument order.
	 */
	public static final String HTML_WORDS_MEANINGS_LEARN_ERRORS_GREEN = "<b>%d</b> / <b>%d</b> / <b><font color=\"#3fb92e\">%d</font></b> / <b><font color=\"#6d7659\">%d</font></b>";
	/**
	 * Alternates a string label with a bold integer, so String.format(HTML_WORDS_MEANINGS,
	 * "Words", 10, "Meanings", 14) gives "Words <b>10</b>, Meanings <b>14</b>".
	 */
	public static final String HTML_WORDS_MEANINGS = "%s <b>%d</b>, %s <b>%d</b>";
	public static final String EMPTY = "";
	public static final String POINT = ".";
	public static final String DOUBLE_QUOTE = "\"";
	/**
	 * Six labels that end in a colon, one for each of insert, update and delete on the local side
	 * and on the remote side.
	 */
	public static final String REMOTE_INSERTED = "Remote Inserted:";
	public static final String REMOTE_DELETED = "Remote Deleted:";
	public static final String LOCAL_DELETED = "Local Deleted:";
	public static final String LOCAL_INSERTS = "Local Inserts:";
	public static final String REMOTE_UPDATED = "Remote Updated:";
	public static final String LOCAL_UPDATES = "Local Updates:";
	public static final String GET_SERIALNUM_SLASH = "get_serialnum/";
	public static final String VERSION_NAME = "version_name";
	public static final String FOUND = "found";
	public static final String CURRENT_WORD = "currentWord";
	public static final String CURRENT_TEXT = "currentText";
	public static final String DESTINATION_LANG = "destination_lang";
	public static final String SOURCE_LANG = "source_lang";
	public static final String CURRENT_QUESTION = "current_question";
	public static final String QUESTIONS_2 = "questions_2";
	public static final String QUESTIONS_1 = "questions_1";
	public static final String WORDS_2 = "words_2";
	public static final String WORDS_1 = "words_1";
	public static final String TABLE_ID = "table_id";
	public static final String DATA = "data";
	public static final String RECORDS = "records";
	/**
	 * DUtils.requestServer checks for this key in every reply, and when it is present it puts the
	 * key's integer value into an exception message.
	 */
	public static final String ERROR = "error";
	public static final String LANG = "lang";
	public static final String RU = "ru";
	public static final String EN = "en";
	public static final String LANGUAGE_NAME = "LANGUAGE";
	public static final String DE = "de";
	public static final String FORM_MODE = "form_mode";
	public static final String DICT_ID = "dict_id";
	public static final String CORRECT = "correct";
	public static final String OFFSET = "offset";
	public static final String DISPLAY_MODE = "display_mode";
	public static final String STATE = "state";
	public static final String WORD_ID = "word_id";
	public static final String GUID = "guid";
	public static final String RESULT = "result";
	public static final String RETURNED = "returned";
	public static final String VALUES = "values";
	public static final String TERMS = "terms";
	public static final String DELETED = "deleted";
	public static final String NEW = "new";
	public static final String CHANGED = "changed";
	public static final String SET_SERIALNUM_SLASH = "set_serialnum/";
	public static final String SERIALNUM = "serialnum";
	public static final String SYNCHRONIZATION = "Synchronization";
	public static final String TYPE = "type";
	public static final String PROCESS_SLASH = "process/";
	/**
	 * This is a literal marker string, not Java null, so any check against it must use equals.
	 */
	public static final String NULL = "!NULL!";
	
	
	public static final String BACK_QUOTE = "`";
	public static final String EQUALS = "=";
	public static final String SLASH = "/";
	public static final String DICTIONARIES = "dictionaries";
	/**
	 * Built from the two constants above, so its value is "dictionaries/" and it changes if either
	 * part changes.
	 */
	public static final String DICTIONARIES_SLASH = DICTIONARIES+SLASH;
	public static final String CHANGES_SLASH = "changes/";
	
	/**
	 * Each of these four templates wraps one string argument in a font tag of a fixed color, and
	 * %s must stay the only format slot.
	 */
	public static final String LEARN_WORD = "<font color=\"#000000\">%s</font>";
	public static final String NOTLEARN_WORD = "<font color=\"#888888\">%s</font>";
	public static final String OUTDATED_MEANING = "<font color=\"#ff0105\">%s</font>";
	public static final String SUCCESS_MEANING = "<font color=\"#008300\">%s</font>";
	public static final String PREFS_NAME = "DApplication";
}
