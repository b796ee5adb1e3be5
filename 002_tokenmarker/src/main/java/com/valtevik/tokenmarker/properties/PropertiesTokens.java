/*
 * Byte token ids for properties files: key, value, the equals sign and comments.
 */
package com.valtevik.tokenmarker.properties;

import ro.sync.syntaxhighlight.marker.Tokens;

public class PropertiesTokens  extends Tokens {
	public final static byte PROPERTY = 6;
	public final static byte VALUE = 7;
	/** = */
	public final static byte EQUAL = 9;
	
	public final static byte COMMENT = 1;
}
