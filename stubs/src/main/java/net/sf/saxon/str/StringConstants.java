// Stand-in for the engine's string constants.
package net.sf.saxon.str;

public class StringConstants {

    public static final UnicodeString SINGLE_SPACE = BMPString.of(" ");
}
