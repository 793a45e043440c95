/*
 * Reduces text to a comparison key: it lowercases and trims it, folds ё to е for Russian and
 * umlauts and ß to two-letter spellings for German, then removes ?, comma, hyphen and period for
 * every language, so "  Straße. " with "de" becomes "strasse".
 */
package com.draribex.superwords.language;

import java.util.Locale;

public class LanguageNormalizer{
	
	public String normalize(String str, String lang){
		str = str.toLowerCase(Locale.getDefault()).trim();
		
		//russian word normalization
		if ("ru".equals(lang)){
			str = str.replace("ё", "е");
		}
		
		//german word normalization
		if ("de".equals(lang)){
			str = str.replace("ü", "ue");
			str = str.replace("ä", "ae");
			str = str.replace("ß", "ss");
			str = str.replace("ö", "oe");
		}
		
		str = str.replace("?", "")
				.replace(",", "")
				.replace("-", "")
				.replace(".", "");
		
		return str;
	}
}
