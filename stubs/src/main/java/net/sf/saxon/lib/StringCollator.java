// Stand-in for the engine's string collation.
package net.sf.saxon.lib;

import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.str.UnicodeString;

public interface StringCollator {

    int compareStrings(UnicodeString s1, UnicodeString s2);

    boolean comparesEqual(UnicodeString s1, UnicodeString s2);

    AtomicMatchKey getCollationKey(UnicodeString s);

    default String getCollationURI() {
        return null;
    }
}
