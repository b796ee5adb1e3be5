package com.welromex.ee.validate;

import java.util.Arrays;
import java.util.Iterator;

import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AtomicIterator;
import net.sf.saxon.tree.iter.SingleAtomicIterator;
import net.sf.saxon.tree.jiter.MonoIterator;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;

/**
 * This class represents a string value held as an array of characters.
 * Plays the role of StringValue for schema validation.
 */

public class CompactStringValue implements AtomicSequence {

    /**
     * The text is held only as UTF-16 chars. Each method that yields an item builds a new
     * StringValue from this array.
     */
    private final char[] value;

    /**
     * Constructor
     *
     * @param content the String value of this StringValue. Since the value is immutable
     *                it is the caller's responsibility to ensure that the string does not
     *                subsequently change. It is not checked for normalization.
     */

    public CompactStringValue(UnicodeString content) {
        // Characters outside the BMP become surrogate pairs, so the array length counts UTF-16
        // units, not code points.
        this.value = content.toString().toCharArray();
    }

    /**
     * Constructor
     *
     * @param content the String value of this StringValue. Since the value is immutable
     *                it is the caller's responsibility to ensure that the string does not
     *                subsequently change. It is not checked for normalization.
     */

    public CompactStringValue(String content) {
        this.value = content.toCharArray();
    }

    @Override
    public StringValue head() {
        return new StringValue(new String(value));
    }

    /**
     * Return an iterator over the atomic sequence
     */
    @Override
    public AtomicIterator iterate() {
        return SingleAtomicIterator.makeIterator(head());
    }

    @Override
    public AtomicValue itemAt(int n) {
        // Any index other than 0, including a negative one, yields null.
        return n == 0 ? head() : null;
    }

    @Override
    public int getLength() {
        // The value is always a single item, even when the string is empty.
        return 1;
    }

    /**
     * Get the canonical lexical representation as defined in XML Schema. This is not always the same
     * as the normal lexical representation, for example, it always uses "." rather than "," as the decimal
     * separator.
     *
     * @return the canonical lexical representation if defined in XML Schema; otherwise, the normal
     * lexical representation. For the data types defined in XML Schema, the canonical representation
     * is always ASCII.
     */
    @Override
    public UnicodeString getCanonicalLexicalRepresentation() {
        return getUnicodeStringValue();
    }

    @Override
    public boolean equals(Object obj) {
        // Only another CompactStringValue with identical chars is equal; a StringValue with the
        // same text is not.
        return obj instanceof CompactStringValue && (Arrays.equals(value, ((CompactStringValue) obj).value));
    }

    @Override
    public int hashCode() {
        // This is the same formula as String.hashCode over the chars. For example "ab" gives
        // 97*31+98 = 3105, and the empty string gives 0.
        int h = 0;
        for (int cp : value) {
            h = 31 * h + cp;
        }
        return h;
    }

    @Override
    public UnicodeString getUnicodeStringValue() {
        return StringView.of(new String(value)).tidy();
    }

    /**
     * Get the string value as a Java string.
     *
     * @throws XPathException if a dynamic error occurs
     */
    @Override
    public String getStringValue() throws XPathException {
        return new String(value);
    }

    @Override
    public GroundedValue subsequence(int start, int length) {
        return head().subsequence(start, length);
    }

    @Override
    public boolean effectiveBooleanValue() throws XPathException {
        // Only the zero-length string is false.
        return value.length != 0;
    }

    @Override
    public GroundedValue reduce() {
        return head();
    }

    @Override
    public Iterator<AtomicValue> iterator() {
        return new MonoIterator<>(head());
    }

    @Override
    public String toString() {
        return new String(value);
    }

    public char[] getChars() {
        // This is the internal array itself, so changing it changes this value, its equality and
        // its hash.
        return value;
    }
}
