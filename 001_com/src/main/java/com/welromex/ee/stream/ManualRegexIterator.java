package com.welromex.ee.stream;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.regex.RegexIterator;
import net.sf.saxon.str.UnicodeString;

/**
 * A fixed copy of the state of a regex iterator as seen by regex-group(): whether a matching
 * substring is being processed, and the values of the captured groups. It is handed to another
 * thread, which can read the groups after the original iterator has moved on.
 */
public class ManualRegexIterator implements RegexIterator {

    private final boolean matching;
    private final List<UnicodeString> groups = new ArrayList<>();

    /**
     * Take a snapshot of a regex iterator
     *
     * @param base the iterator whose current state is copied
     */
    public ManualRegexIterator(RegexIterator base) {
        matching = base.isMatching();
        if (matching) {
            int n = base.getNumberOfGroups();
            // Groups 0 to n inclusive. With two capturing groups the list holds three entries, the
            // first being the whole match.
            for (int i = 0; i <= n; i++) {
                groups.add(base.getRegexGroup(i));
            }
        }
    }

    @Override
    public boolean isMatching() {
        return matching;
    }

    @Override
    public int getNumberOfGroups() {
        // When the iterator is not matching, the list is empty and the count is 0. Otherwise group
        // 0 is not counted.
        return groups.isEmpty() ? 0 : groups.size() - 1;
    }

    /**
     * Get a captured group; group 0 is the whole matching substring
     *
     * @param number the group number
     * @return the value of the group, or null if there is no such group
     */
    @Override
    public UnicodeString getRegexGroup(int number) {
        // Out-of-range numbers, and any number when not matching, give null rather than an
        // exception.
        if (number < 0 || number >= groups.size()) {
            return null;
        }
        return groups.get(number);
    }
}
