/*
 * Byte token ids for RelaxNG Compact highlighting; every value in the set is distinct.
 */
package com.valtevik.tokenmarker.rnc;

import ro.sync.syntaxhighlight.marker.Tokens;

/**
 * This class defines the Tokens for RelaxNG Compact. 
 */
public class RNCTokens extends Tokens {
	
	public static final byte OPERATOR = 9;

	public static final byte BRACKET = 20;

	public static final byte KEYWORD1 = 6;
	public static final byte KEYWORD2 = 7;
		
  public static final byte STRING_DQ = 3;
  public static final byte STRING_SQ = 4;
  
  /**
   * Ids 11 to 14 give annotations, their names and their quoted strings ids separate from the
   * plain string ids 3 and 4.
   */
  public static final byte ANNOTATION = 11;
  public static final byte ANNOTATION_NAME = 12;
  public static final byte ANNOTATION_STRING_DQ = 13;
  public static final byte ANNOTATION_STRING_SQ = 14;
  
 
}
