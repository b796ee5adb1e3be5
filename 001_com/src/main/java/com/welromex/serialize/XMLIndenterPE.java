/*
 * Indents XML output with a width and line length read from the serialization properties instead
 * of fixed values; setOutputProperties fills both fields and the two getters report them.
 */
package com.welromex.serialize;

import java.util.Properties;

import net.sf.saxon.lib.SaxonOutputKeys;
import net.sf.saxon.serialize.XMLEmitter;
import net.sf.saxon.serialize.XMLIndenter;

/**
 * XML indenter taking the indentation and line length from the serialization properties
 */
public class XMLIndenterPE extends XMLIndenter {

    private int indentSpaces = 3;
    private int lineLength = 80;

    public XMLIndenterPE(XMLEmitter next) {
        super(next);
    }

    @Override
    public void setOutputProperties(Properties props) {
        super.setOutputProperties(props);
        indentSpaces = intProperty(props, SaxonOutputKeys.INDENT_SPACES, 3);
        lineLength = intProperty(props, SaxonOutputKeys.LINE_LENGTH, 80);
    }

    /**
     * A missing or non-integer value gives the default, so "4" yields 4 but "four" yields 3 for
     * indent-spaces; any parsed integer, including a negative one, is kept.
     */
    private static int intProperty(Properties props, String key, int defaultValue) {
        String s = props.getProperty(key);
        if (s == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException err) {
            return defaultValue;
        }
    }

    @Override
    protected int getIndentation() {
        return indentSpaces;
    }

    @Override
    protected int getLineLength() {
        return lineLength;
    }
}
