// Stand-in for the engine's names of the vendor serialization properties.
package net.sf.saxon.lib;

import java.util.Properties;

public class SaxonOutputKeys {

    public static final String ATTRIBUTE_ORDER = "{http://saxon.sf.net/}attribute-order";
    public static final String CANONICAL = "{http://saxon.sf.net/}canonical";
    public static final String CHARACTER_REPRESENTATION = "{http://saxon.sf.net/}character-representation";
    public static final String HTML_VERSION = "html-version";
    public static final String INDENT_SPACES = "{http://saxon.sf.net/}indent-spaces";
    public static final String LINE_LENGTH = "{http://saxon.sf.net/}line-length";
    public static final String RECOGNIZE_BINARY = "{http://saxon.sf.net/}recognize-binary";

    /**
     * Both checks throw in this stub. Saxon reads the html-version setting from the given
     * properties to answer them.
     */
    public static boolean isHtmlVersion5(Properties properties) {
        throw new UnsupportedOperationException("SaxonOutputKeys.isHtmlVersion5");
    }

    public static boolean isXhtmlHtmlVersion5(Properties properties) {
        throw new UnsupportedOperationException("SaxonOutputKeys.isXhtmlHtmlVersion5");
    }
}
