// Stand-in for the engine's UTF-16 surrogate arithmetic.
package net.sf.saxon.serialize.charcode;

public class UTF16CharacterSet {

    public static char highSurrogate(int ch) {
        return Character.highSurrogate(ch);
    }

    public static char lowSurrogate(int ch) {
        return Character.lowSurrogate(ch);
    }

    /**
     * Throws; Saxon scans for the first invalid character.
     */
    public static int firstInvalidChar(net.sf.saxon.z.IntIterator chars, net.sf.saxon.z.IntPredicateProxy isValid) {
        throw new UnsupportedOperationException("UTF16CharacterSet.firstInvalidChar");
    }
}
