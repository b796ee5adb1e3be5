package com.valtevik.tokenmarker.xml;

import javax.swing.text.Segment;

/**
 * Case-optional region comparisons over a Segment or CharSequence; every variant returns false
 * when the searched text would run past the end.
 */
public class SyntaxUtilities {

	/**
	 * Return whether or not <code>text</code> contains <code>toFind</code>
	 * at <code>offset</code>. The case-sensitivity can be specified.
	 *
	 * @param ignoreCase	If <code>true</code>, the case of letters is
	 * 				ignored.
	 * @param text			The text to search through.
	 * @param offset		The offset in the text's array to start at.
	 * @param toFind		The text to look for.
	 */
	public static boolean regionMatches(boolean ignoreCase, Segment text,
										int offset, String toFind) {

	  boolean regMatches = true;

		// Bounds are checked against the segment's own window (offset to offset + count), not the
		// whole backing array. An offset at the end fails even for an empty toFind.
		if (offset >= text.offset + text.count
				|| offset + toFind.length() > text.offset + text.count) {
			regMatches = false;
		}

  	else {

  		int idx = offset + toFind.length();
  		char ch2;
  		char[] textArray = text.array;
  		// i walks the text from offset while j walks toFind from 0; the loop stops after toFind's
  		// length or on the first mismatch.
  		for (int i = offset, j = 0; idx > i; ++i, ++j) {
  			char ch1 = textArray[i];
  			ch2 = toFind.charAt(j);
  			if (ignoreCase) {
  				// Both characters are upper-cased one at a time, so multi-character case mappings
  				// are not handled.
  				ch1 = Character.toUpperCase(ch1);
  				ch2 = Character.toUpperCase(ch2);
  			}
  			if (ch1!=ch2) {
  			  regMatches = false;
  				break;
  			}
  		}
		}

		return regMatches;
	}


	/**
	 * Return whether or not <code>text</code> contains <code>toFind</code>
	 * at <code>offset</code>. The case-sensitivity can be specified.
	 *
	 * @param ignoreCase	If <code>true</code>, the case of letters is
	 * 				ignored.
	 * @param text			The text to search through.
	 * @param offset		The offset in the text's array to start at.
	 * @param toFind		The text to look for.
	 */
	public static boolean regionMatches(boolean ignoreCase, Segment text,
										int offset, final char[] toFind) {

    boolean regMatches = true;

		// Only the end is checked here; an empty toFind at the segment end still matches.
		if (offset + toFind.length > text.offset + text.count) {
		  regMatches = false;
		}

		else {

			int idx = offset + toFind.length;
			char ch2;
			final char[] textArray = text.array;
			for (int i = offset, j = 0; idx > i; ++i, ++j) {
				char ch1 = textArray[i];
				ch2 = toFind[j];
				if (ignoreCase) {
					ch1 = Character.toUpperCase(ch1);
					ch2 = Character.toUpperCase(ch2);
				}
				if (ch1!=ch2) {
				  regMatches = false;
					break;
				}
			}
		}

		return regMatches;
	}




	/**
	 * Return whether or not <code>text</code> contains <code>toFind</code>
	 * at <code>offset</code>. The case-sensitivity can be specified.
	 *
	 * @param ignoreCase	If <code>true</code>, the case of letters is
	 * 				ignored.
	 * @param text			The text to search through.
	 * @param offset		The offset in the text to start at.
	 * @param toFind		The text to look for.
	 */
	public static boolean regionMatches(boolean ignoreCase, CharSequence text,
										int offset, String toFind) {

     boolean regMatches = true;

		// Offset at or past the end fails, even when toFind is empty.
		if (offset >= text.length() || offset + toFind.length() > text.length()) {
		  regMatches = false;
		}
  	else {

  		int idx = offset + toFind.length();
  		char ch2;
  		for (int i = offset, j = 0; idx > i; ++i, ++j) {
  			char ch1 = text.charAt(i);
  			ch2 = toFind.charAt(j);
  			if (ignoreCase) {
  				ch1 = Character.toUpperCase(ch1);
  				ch2 = Character.toUpperCase(ch2);
  			}
  			if (ch1!=ch2) {
  			  regMatches = false;
  				break;
  			}
  		}
		}
		return regMatches;
	}


	/**
	 * Return whether or not <code>text</code> contains <code>toFind</code>
	 * at <code>offset</code>. The case-sensitivity can be specified.
	 *
	 * @param ignoreCase	If <code>true</code>, the case of letters is
	 * 				ignored.
	 * @param text			The text to search through.
	 * @param offset		The offset in the text to start at.
	 * @param toFind		The text to look for.
	 */
	public static boolean regionMatches(boolean ignoreCase, CharSequence text,
										int offset, final char[] toFind) {

    boolean regMatches = true;

		// Unlike the String overload, a negative offset is rejected and an empty toFind at the end
		// matches.
		if (offset >= 0 && offset + toFind.length <= text.length()) {

			int idx = offset + toFind.length;
			char ch2;
			for (int i = offset, j = 0; idx > i; ++i, ++j) {
				char ch1 = text.charAt(i);
				ch2 = toFind[j];
				if (ignoreCase) {
					ch1 = Character.toUpperCase(ch1);
					ch2 = Character.toUpperCase(ch2);
				}
				if (ch1!=ch2) {
					regMatches = false;
					break;
				}
			}
		}
		else {
		  regMatches = false;
		}
		return regMatches;
	}
	
	/**
	 * Don't let anyone instantiate this class.
	 */
	private SyntaxUtilities() {
	}
}
