/*
 * Spells out keyboard and punctuation symbols as words padded with spaces, for example "⌘C"
 * becomes " command C" in English, with a shorter list for Russian; any other language code
 * returns the text unchanged.
 */
package com.draribex.superwords.language;

public class VocabulationNormalizer{
	public String normalize(String str, String lang){
		if ("en".equals(lang))
		{
			// Replacements run in sequence, and every inserted word contains only letters and
			// spaces, so no later replacement alters text inserted by an earlier one.
			str = str.replace("·", " dot ");
			str = str.replace(",", " coma ");
			str = str.replace("–", " dash ");
			str = str.replace("⇧", " shift ");
			str = str.replace("⌘", " command ");
			str = str.replace("⌃", " ctrl ");
			str = str.replace("⌥", " option ");
			str = str.replace("↑", " arrow up ");
			str = str.replace("↓", " arrow down ");
			str = str.replace("←", " arrow left ");
			str = str.replace("→", " arrow right ");
			str = str.replace("⏎", " enter ");
			str = str.replace("⇥", " tabulation right ");
			str = str.replace("⌫", " delete ");
			str = str.replace("⌦", " forward delete ");
			str = str.replace("/", " slash ");
			str = str.replace("−", " minus ");
			str = str.replace("⎋", " escape ");
			str = str.replace("[", " open square bracket ");
			str = str.replace("]", " close square bracket ");
			str = str.replace("§", " paragraph ");
			str = str.replace(":", " colon ");
			str = str.replace(";", " semicolon ");
		}
		else if ("ru".equals(lang))
		{
			// Only these four symbols are spelled out for Russian; others, such as comma or slash,
			// are left as they are.
			str = str.replace("·", " точка ");
			str = str.replace("–", " тире ");
			str = str.replace("⇧", " shift ");
			str = str.replace("⌘", " command ");
		}
		return str;
	}
}
