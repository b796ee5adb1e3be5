package com.welromex.serialize;

import net.sf.saxon.serialize.XMLEmitter;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.str.StringView;
import net.sf.saxon.trans.XPathException;

/**
 * An XML emitter whose output can be read as an XQuery direct constructor: curly braces in text
 * and attribute values are doubled.
 */
public class XQueryEmitter extends XMLEmitter {

    @Override
    protected void writeEscape(UnicodeString chars, boolean inAttribute) throws XPathException {
        String s = chars.toString();
        // The string is rebuilt only when a brace is present. For example, "a{b}" becomes
        // "a{{b}}", so the braces read as literal text and not as an enclosed expression, before
        // XML escaping is applied.
        if (s.indexOf('{') >= 0 || s.indexOf('}') >= 0) {
            chars = StringView.of(s.replace("{", "{{").replace("}", "}}"));
        }
        super.writeEscape(chars, inAttribute);
    }
}
