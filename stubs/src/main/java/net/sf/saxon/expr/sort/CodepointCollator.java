// Stand-in for the engine's Unicode codepoint collation.
package net.sf.saxon.expr.sort;

import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.value.StringValue;

public class CodepointCollator implements StringCollator {

    private static final CodepointCollator THE_INSTANCE = new CodepointCollator();

    public static CodepointCollator getInstance() {
        return THE_INSTANCE;
    }

    @Override
    public int compareStrings(UnicodeString s1, UnicodeString s2) {
        return s1.compareTo(s2);
    }

    @Override
    public boolean comparesEqual(UnicodeString s1, UnicodeString s2) {
        return s1.equals(s2);
    }

    @Override
    public AtomicMatchKey getCollationKey(UnicodeString s) {
        return new StringValue(s);
    }

    @Override
    public String getCollationURI() {
        return NamespaceConstant.CODEPOINT_COLLATION_URI;
    }
}
