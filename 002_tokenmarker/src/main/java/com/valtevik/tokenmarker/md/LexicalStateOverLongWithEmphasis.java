/*
 * Extends the long-bit lexical state with Markdown flags for bold, italic and strikethrough, a
 * flag for an empty previous line, and an XML nesting level, all kept from one line to the next.
 * equals compares the inherited bits and each added field, and clone copies them all.
 */
package com.valtevik.tokenmarker.md;

import com.valtevik.tokenmarker.LexicalState;
import com.valtevik.tokenmarker.LexicalStateOverLong;

/**
 * Lexical state that contains properties to be kept between lines for code blocks.
 * It contains markdown specific variables.
 * 
 */
public class LexicalStateOverLongWithEmphasis extends LexicalStateOverLong implements Cloneable {

	/**
	 * The hash code for all lexical states is constant (they are the same)
	 */
	private static final int HASH_CODE = 17;
	public boolean bold;
	public boolean italic;
	public boolean strike;

	public boolean lastLineWasEmpty;
	
	public byte xmlLevel = 0;

	@Override
	public boolean equals(Object obj) {
	  // A null or any other type fails the instanceof test and yields false.
	  if(obj instanceof LexicalStateOverLongWithEmphasis) {
	    LexicalStateOverLongWithEmphasis lsw = (LexicalStateOverLongWithEmphasis)obj;
	    return bits == lsw.bits &&
	        bold == lsw.bold && italic == lsw.italic && strike == lsw.strike &&
	        lastLineWasEmpty == lsw.lastLineWasEmpty && 
	        xmlLevel == lsw.xmlLevel ;
	        
	  }
	  return false;
	}

	@Override
	public int hashCode() {
	  // A constant hash stays consistent with equals, since equal states always hash alike, though
	  // every state then falls into one bucket.
	  return HASH_CODE;
	}
	
	@Override
	public LexicalState clone() {
	  LexicalStateOverLongWithEmphasis lsw = (LexicalStateOverLongWithEmphasis) super.clone();
	  lsw.bits = bits;
	  lsw.bold = bold;
	  lsw.italic = italic;
	  lsw.strike = strike;
	  lsw.lastLineWasEmpty = lastLineWasEmpty;
	  lsw.xmlLevel = xmlLevel;
	  return lsw;
	}
	
	@Override
	public String toString() {
	  StringBuilder sb = new StringBuilder(super.toString());
	  sb.append(" { bold: ").append(bold).append(", italic: ").append(italic);
	  sb.append(", strikeThrough: ").append(strike).append(", lastLinwWasEmpty: ");
	  sb.append(lastLineWasEmpty).append(", xmlLevel: ").append(xmlLevel).append(" }");
	  
	  return sb.toString();
	}
}
