package com.welromex.functions.extfn;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.StringValue;

/**
 * saxon:escape-NCName(): the inverse of saxon:unescape-NCName. A character that cannot appear at
 * its place in an NCName is written as '_' + hex digits + '_', an underscore as "__", and the empty
 * string as "_".
 */
public class EscapeNCName extends SystemFunction {

    @Override
    public StringValue call(XPathContext context, Sequence[] arguments) throws XPathException {
        String in = arguments[0].head().getStringValue();
        // No non-empty input can produce a bare "_", since an input '_' becomes "__" and an escape
        // is at least three characters.
        if (in.isEmpty()) {
            return new StringValue("_", BuiltInAtomicType.NCNAME);
        }
        StringBuilder out = new StringBuilder(in.length() * 2);
        boolean first = true;
        for (int cp : in.codePoints().toArray()) {
            // Underscore is doubled before the NCName test; it is a valid NCName character and
            // would otherwise clash with the escapes.
            if (cp == '_') {
                out.append("__");
            } else if (first ? NameChecker.isNCNameStartChar(cp) : NameChecker.isNCNameChar(cp)) {
                out.appendCodePoint(cp);
            } else {
                // Lowercase hex without padding: a space becomes "_20_".
                out.append('_').append(Integer.toHexString(cp)).append('_');
            }
            first = false;
        }
        return new StringValue(out.toString(), BuiltInAtomicType.NCNAME);
    }
}
