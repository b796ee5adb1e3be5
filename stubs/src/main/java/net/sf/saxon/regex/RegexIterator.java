// Stand-in for the engine's regex iterator.
package net.sf.saxon.regex;

import net.sf.saxon.str.UnicodeString;

public interface RegexIterator {

    boolean isMatching();

    int getNumberOfGroups();

    UnicodeString getRegexGroup(int number);
}
