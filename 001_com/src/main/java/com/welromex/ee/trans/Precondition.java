/*
 * Decides cheaply whether a template rule can fire for the current node, caching each answer for
 * the life of one PreconditionMatcher. isSatisfied computes a precondition at most once per
 * matcher: it looks up a per-slot state, calls the subclass's testPrecondition only while that
 * state is still unknown, and stores the outcome. The three subclasses read a value from the
 * matcher through obtainCharacteristic. That value is itself computed once per Characteristic and
 * shared by every precondition using that characteristic. Each subclass then tests it against a
 * hash set, a numeric value or a plain boolean.
 */
package com.welromex.ee.trans;

import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.z.IntSet;

/**
 * Precondition for rule search
 */
public abstract class Precondition {

    // 0 = unknown, 1 = true, -1 = false
    public static final int PRECONDITION_UNKNOWN = 0;
    public static final int PRECONDITION_FALSE = -1;
    public static final int PRECONDITION_TRUE = 1;


    /**
     * Index into the matcher's preconditionState array, which is sized from the chain's
     * precondition count, so it must be set below that size before isSatisfied is called.
     */
    int slotNumber;


    public void setSlotNumber(int slot) {
        slotNumber = slot;
    }

    /**
     * The matcher's int array starts at zero, which equals PRECONDITION_UNKNOWN. For example, the
     * first call for slot 3 finds 0, runs testPrecondition, and stores 1 or -1. Later calls on the
     * same matcher return from that stored value without evaluating again.
     */
    public final boolean isSatisfied(PreconditionMatcher state) throws XPathException {
        int it = state.getPreconditionState(slotNumber);
        if (it == PRECONDITION_UNKNOWN) {
            boolean b = testPrecondition(state);
            state.setPreconditionState(slotNumber, b);
            return b;
        } else {
            return it == PRECONDITION_TRUE;
        }
    }

    /**
     * Called at most once per slot per matcher; any XPathException propagates out of isSatisfied
     * before the slot state is stored.
     */
    protected abstract boolean testPrecondition(PreconditionMatcher state) throws XPathException;

    public static class StringHashPrecondition extends Precondition {
        private final Characteristic characteristic;
        private final int hash;
        private final StringCollator collator;

        /**
         * Only the hash code of the required key is kept, not the key itself, so the test below
         * compares hash codes alone.
         */
        public StringHashPrecondition(Characteristic characteristic, AtomicMatchKey required, StringCollator collator) {
            this.characteristic = characteristic;
            this.collator = collator;
            this.hash = required.hashCode();
        }

        @Override
        protected boolean testPrecondition(PreconditionMatcher state) throws XPathException {
            // The characteristic must evaluate to an IntSet of hash codes, otherwise the cast
            // throws ClassCastException. Two different keys with the same hash code both pass this
            // test.
            IntSet comparand = (IntSet)state.obtainCharacteristic(characteristic);
            return comparand.contains(hash);
        }

        @Override
        public int hashCode() {
            return characteristic.hashCode() ^ hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof StringHashPrecondition) {
                StringHashPrecondition other = (StringHashPrecondition) obj;
                // The collator is compared by identity, so equal hashes under two distinct
                // collator instances are not treated as the same precondition.
                return collator == other.collator && hash == other.hash && characteristic.equals(other.characteristic);
            }
            return false;
        }

        public String toString() {
            return "hash(" + characteristic + ")=" + Integer.toHexString(hash);
        }
    }

    /**
     * Special class to optimize a precondition based on a numeric comparison on the properties of the current
     * node
     */
    public static class NumericComparisonPrecondition extends Precondition {
        private final Characteristic characteristic;
        private final long required;

        public NumericComparisonPrecondition(Characteristic characteristic, long required) {
            this.characteristic = characteristic;
            this.required = required;
        }

        @Override
        protected boolean testPrecondition(PreconditionMatcher state) throws XPathException {
            NumericValue comparand = (NumericValue) state.obtainCharacteristic(characteristic);
            // A NaN value never satisfies the precondition, whatever the required value is.
            return !comparand.isNaN() && comparand.compareTo(required) == 0;
        }


        @Override
        public int hashCode() {
            // The cast keeps only the low 32 bits, so required values 5 and 2^32+5 give the same
            // hash. equals still compares the full long.
            return characteristic.hashCode() ^ (int)required;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof NumericComparisonPrecondition) {
                NumericComparisonPrecondition other = (NumericComparisonPrecondition)obj;
                return required == other.required && characteristic.equals(other.characteristic);
            }
            return false;
        }

        public String toString() {
            return "hash(" + characteristic + ")=" + Long.toHexString(required);
        }

    }

    public static class BooleanPrecondition extends Precondition {

        private final Characteristic characteristic;

        public BooleanPrecondition(Characteristic characteristic) {
            this.characteristic = characteristic;
        }

        /**
         * Test the rule, returning true if the rule should be used
         * @param state an object allowing local data to be maintained during processing of a node
         * @return true if the rule is applicable
         */
        @Override
        protected boolean testPrecondition(PreconditionMatcher state) throws XPathException {
            // The characteristic must evaluate to a BooleanValue; the cached boolean becomes the
            // precondition result directly.
            return ((BooleanValue) state.obtainCharacteristic(characteristic)).getBooleanValue();
        }

        @Override
        public int hashCode() {
            return characteristic.hashCode() ^ 0x1e28;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof BooleanPrecondition) {
                BooleanPrecondition other = (BooleanPrecondition)obj;
                return characteristic.equals(other.characteristic);
            }
            return false;
        }

        public String toString() {
            return characteristic.toString();
        }
    }
}
