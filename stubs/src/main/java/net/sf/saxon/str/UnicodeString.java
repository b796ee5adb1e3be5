// Stand-in for the engine's string of Unicode code points, indexed by code point.
package net.sf.saxon.str;

import net.sf.saxon.z.IntIterator;

/**
 * Every subclass here wraps one Java String; Saxon's subclasses keep their own storage.
 */
public abstract class UnicodeString implements Comparable<UnicodeString> {

    protected final String value;

    protected UnicodeString(String value) {
        this.value = value;
    }

    public long length() {
        return value.codePointCount(0, value.length());
    }

    public int length32() {
        return (int) length();
    }

    public boolean isEmpty() {
        return value.isEmpty();
    }

    public int codePointAt(long index) {
        return value.codePointAt(value.offsetByCodePoints(0, (int) index));
    }

    public UnicodeString substring(long start) {
        return substring(start, length());
    }

    public UnicodeString substring(long start, long end) {
        return StringView.of(value.substring(value.offsetByCodePoints(0, (int) start),
                value.offsetByCodePoints(0, (int) end)));
    }

    public IntIterator codePoints() {
        int[] cps = value.codePoints().toArray();
        return new IntIterator() {
            int i = 0;

            public boolean hasNext() {
                return i < cps.length;
            }

            public int next() {
                return cps[i++];
            }
        };
    }

    @Override
    public int compareTo(UnicodeString other) {
        IntIterator a = codePoints();
        IntIterator b = other.codePoints();
        while (a.hasNext() && b.hasNext()) {
            int c = Integer.compare(a.next(), b.next());
            if (c != 0) {
                return c;
            }
        }
        return Boolean.compare(a.hasNext(), b.hasNext());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UnicodeString && ((UnicodeString) o).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }

    public long estimatedLength() {
        return value.length();
    }

    public UnicodeString tidy() {
        return this;
    }
}
