/*
 * Extends the HTML indenter so that the indent width and the line length come from the
 * indent-spaces and line-length output properties. setOutputProperties lets the superclass handle
 * the properties first and then reads these two keys. The getters hand the values back to the
 * superclass, with 3 and 80 as defaults.
 */
package com.welromex.serialize;

import java.util.Properties;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.lib.SaxonOutputKeys;
import net.sf.saxon.serialize.HTMLIndenter;

/**
 * Indent HTML elements. <br>
 *
 */

public class HTMLIndenterPE extends HTMLIndenter {
    private int indentSpaces = 3;
    private int lineLength = 80;

    /**
     * Create an HTML indenter
     *
     * @param next         The rest of the pipeline
     * @param defaultLevel "html", "xhtml" or "xhtml5"
     */

    public HTMLIndenterPE(Receiver next, String defaultLevel) {
        super(next, defaultLevel);
    }

    @Override
    public void setOutputProperties(Properties props) {
        super.setOutputProperties(props);
        String s = props.getProperty(SaxonOutputKeys.INDENT_SPACES);
        if (s == null) {
            indentSpaces = 3;
        } else {
            try {
                // Any integer string is accepted, including a negative one: "4" gives 4, while
                // "four" throws and falls back to 3.
                indentSpaces = Integer.parseInt(s);
            } catch (NumberFormatException err) {
                indentSpaces = 3;
            }
        }

        s = props.getProperty(SaxonOutputKeys.LINE_LENGTH);
        if (s == null) {
            lineLength = 80;
        } else {
            try {
                // A missing or non-numeric value gives 80; for example "120" gives 120.
                lineLength = Integer.parseInt(s);
            } catch (NumberFormatException err) {
                lineLength = 80;
            }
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
