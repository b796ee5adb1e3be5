package com.welromex.ee.optim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LastPositionFinder;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.LookaheadIterator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.StringConverter;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.z.IntArraySet;
import net.sf.saxon.z.IntHashSet;
import net.sf.saxon.z.IntIterator;
import net.sf.saxon.z.IntSet;
import net.sf.saxon.z.MonotonicIntSet;

/**
 * An index that allows a value V to be probed whether it is a member of sequence, returning an
 * iterator over the matching positions.
 * <p>Although the indexed values could be items of any type, the index is essentially constructed
 * over values that are of (or can be converted to) atomic type. This is because the index is intended to
 * support atomic value comparison, and for non-atomic values no such value comparison is meaningful.</p>
 *
 */
public class MultiIndex {

    private final GroundedValue indexedValue;

    // We hold multiple indexes, for values of different types (these will correspond to expressions with
    // different types on the other side of the comparison, such as string and date). Although regarded as
    // untyped atomic during index construction, we also record the types of the non-untyped items in each
    // index, so that an error can be reported if we try to compare an untyped value with a value of inappropriate
    // type.
    private final List<ValueIndex> indexList = new ArrayList<>(4);

    /**
     * Create a MultiIndex
     * @param indexedValue the sequence to be indexed
     */
    public MultiIndex(/*@Nullable*/ GroundedValue indexedValue) {
        this.indexedValue = indexedValue;
    }

    /**
     * Build an index for a given atomic type
     * @param use the expression that identifies the atomic values in the indexed sequence that are to be indexed
     * @param untypedType the type to which untyped atomic values are converted (this is the type we will index)
     * @param tester A tester that performs type checking to see that the values found in the index are comparable to the values requested
     * @param context XPath evaluation context
     * @param collator collation to be used for indexing
     * @return the constructed index
     * @throws net.sf.saxon.trans.XPathException if for example an error occurs in converting values to the requested type
     */
    private ValueIndex buildIndex(
            Expression use, BuiltInAtomicType untypedType,
            PrimitiveTypeTester tester,
            XPathContext context, StringCollator collator
    ) throws XPathException {
        HashMap<AtomicMatchKey, MonotonicIntSet> index = new HashMap<>(100);
        ValueIndex vi = new ValueIndex(untypedType, index);
        IntHashSet typesPresent = new IntHashSet(4);

        XPathContext c2 = context.newContext();
        FocusIterator iter = c2.trackFocus(indexedValue.iterate());
        ConversionRules rules = context.getConfiguration().getConversionRules();
        StringConverter untypedConverter = untypedType.getStringConverter(rules);
        int implicitTimezone = context.getImplicitTimezone();

        int pos = 0;
        while (iter.next() != null) {

            SequenceIterator vals = use.iterate(c2);
            AtomicValue val;
            while ((val = (AtomicValue) vals.next()) != null) {
                AtomicValue val2 = val;
                // Only untypedAtomic items are converted to untypedType; typed items are indexed
                // as they stand, so one index can hold keys of several primitive types.
                if (val.isUntypedAtomic()) {
                    ConversionResult result = untypedConverter.convert(val);
                    if (result instanceof ValidationFailure) {
                        String msg = "Failure converting untypedAtomic value to "
                                + untypedType.getDisplayName()
                                + " during comparison operation. "
                                + ((ValidationFailure) result).getMessage();
                        // Any untypedAtomic value that cannot be cast to the index type fails the
                        // whole probe with FORG0001, even if that item would never have matched.
                        throw new XPathException(msg, "FORG0001").withXPathContext(context);
                    }
                    val2 = (AtomicValue) result;
                }
                // Check that the values being indexed against are of the right type; this is the only way we find
                // out whether two types can be compared
                boolean added = typesPresent.add(val2.getPrimitiveType().getFingerprint());
                if (added) {
                    tester.test(val.getPrimitiveType());
                }
                AtomicMatchKey x = val2.getXPathMatchKey(collator, implicitTimezone);
                MonotonicIntSet valIndex = index.get(x);
                if (valIndex == null) {
                    valIndex = new MonotonicIntSet();
                    index.put(x, valIndex);
                }
                // Positions are added in ascending order because pos only increases, which
                // MonotonicIntSet relies on. One item yielding the same key twice adds the same
                // pos twice.
                valIndex.add(pos);
            }
            // pos counts items of the indexed sequence, not atomic values, so an item whose use
            // expression yields several values is found under each of their keys.
            pos++;
        }
        vi.typesPresent = new IntArraySet(typesPresent);
        return vi;
    }

    private ValueIndex findIndex(BuiltInAtomicType soughtType) {
        // The search runs newest first; at most one index is held per untypedType, because a new
        // one is built only when this lookup fails.
        for (int i=indexList.size()-1; i>=0; i--) {
            ValueIndex vi = indexList.get(i);
            if (vi.untypedType.equals(soughtType)) {
                return vi;
            }
        }
        return null;
    }

    /**
     * Find the items that match one of a sequence of values
     * @param use the expression that identifies the atomic values to be looked up
     * @param values the values supplied as parameters
     * @param convertUntypedToOther set to true in the case of a general comparison; untyped
     *                              operands should be converted to other operand type
     * @param collator collation to be used
     * @param context XPath evaluation context
     * @return an iterator over the matched items
     * @throws net.sf.saxon.trans.XPathException if no index is available for the relevant type, and one cannot be
     * constructed
     */
    public SequenceIterator findItems(
            Expression use, SequenceIterator values, boolean convertUntypedToOther,
            StringCollator collator, XPathContext context)
    throws XPathException {
        // Selected items are held in positions: these are offsets in the indexed sequence
        IntSet selectedItems = null;
        ConversionRules rules = context.getConfiguration().getConversionRules();
        int implicitTimezone = context.getImplicitTimezone();
        AtomicValue value;
        while ((value = (AtomicValue) values.next()) != null) {

            // We search an index built for the required type if there is one, otherwise we build one,
            // and use those results for the search.

            // The type of the index to search
            BuiltInAtomicType prim;
            // In a general comparison the index type follows the probe value, so an untyped item
            // in the sequence is cast to the probe's type. xs:integer is widened to xs:decimal so
            // integer and decimal probes share one index, e.g. probing 3 and 3.0 uses the same
            // decimal index.
            if (convertUntypedToOther) {
                prim = value.getPrimitiveType();
                if (prim.equals(BuiltInAtomicType.INTEGER)) {
                    prim = BuiltInAtomicType.DECIMAL;
                }
            } else {
                // In a value comparison untyped items compare as strings, so every probe uses the
                // single string index whatever its own type.
                prim = BuiltInAtomicType.STRING;
            }

            // The effective type of the sought item in the index
            BuiltInAtomicType soughtType = value.getPrimitiveType();

            // Find the type of index to use
            final ValueIndex vi;
            ValueIndex oldValue = findIndex(prim);
            if (oldValue == null) {
                PrimitiveTypeTester tester;
                if (convertUntypedToOther) {
                    tester = type1 -> {
                        // An untyped value on either side is never a type error here; it is either
                        // converted or compared as a string.
                        if (type1 != BuiltInAtomicType.UNTYPED_ATOMIC && soughtType != BuiltInAtomicType.UNTYPED_ATOMIC) {
                            if (!Type.isGuaranteedComparable(type1, soughtType, false)) {
                                String message = "General comparison: cannot compare " + type1 + " to " + soughtType;
                                throw new XPathException(message, "XPTY0004").asTypeError();
                            }
                        }
                    };
                } else {
                    // Untyped atomic values are compared as strings
                    tester = type1 -> {
                        BuiltInAtomicType t0 = type1;
                        if (t0 == BuiltInAtomicType.UNTYPED_ATOMIC) {
                            t0 = BuiltInAtomicType.STRING;
                        }
                        BuiltInAtomicType t1 = soughtType;
                        if (t1 == BuiltInAtomicType.UNTYPED_ATOMIC) {
                            t1 = BuiltInAtomicType.STRING;
                        }
                        if (!Type.isGuaranteedComparable(t0, t1, false)) {
                            String message = "Value comparison: cannot compare " + type1 + " to " + soughtType;
                            throw new XPathException(message, "XPTY0004").asTypeError();
                        }
                    };
                }
                // The tester captures the soughtType of the probe that causes the index to be
                // built. Later probes against the same index are checked in the branch below
                // instead.
                vi = buildIndex(use, prim, tester, context, collator);
                indexList.add(vi);
            } else {
                vi = oldValue;
                // typesChecked caches probe types already verified against every type in
                // typesPresent, so the check runs only once per probe type for this index.
                if (soughtType != BuiltInAtomicType.UNTYPED_ATOMIC && !vi.typesChecked.contains(soughtType.getFingerprint())) {
                    IntIterator ii = vi.typesPresent.iterator();
                    while (ii.hasNext()) {
                        int type = ii.next();
                        BuiltInAtomicType indexedType = (BuiltInAtomicType) BuiltInType.getSchemaType(type);
                        if (!Type.isGuaranteedComparable(soughtType, indexedType, false)) {
                            String message = "Cannot compare " + indexedType + " to " + soughtType;
                            throw new XPathException(message, "XPTY0004").asTypeError();
                        }
                    }
                    vi.typesChecked.add(soughtType.getFingerprint());
                }
            }

            // Get the selection of the index that matches the probe value
            if (prim.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                IntIterator ii = vi.typesPresent.iterator();
                while (ii.hasNext()) {
                    int type = ii.next();
                    BuiltInAtomicType requiredType = (BuiltInAtomicType) BuiltInType.getSchemaType(type);
                    // A probe that cannot be cast to one of the present types is passed on as the
                    // conversion's exception rather than skipped.
                    AtomicValue conv = Converter.convert(value, requiredType, rules);
                    IntSet list = vi.index.get(conv.getXPathMatchKey(collator, implicitTimezone));
                    if (list == null) {
                        continue;
                    }
                    if (selectedItems == null) {
                        // The first hit is copied, so the union on later iterations never changes
                        // a set held inside the index.
                        selectedItems = list.copy();
                    } else {
                        selectedItems = selectedItems.union(list);
                    }
                }
            } else {
                IntSet list = vi.index.get(value.getXPathMatchKey(collator, implicitTimezone));
                if (list == null) {
                    // A probe with no match adds nothing; the remaining probe values are still
                    // processed.
                    continue;
                }
                if (selectedItems == null) {
                    selectedItems = list.copy();
                } else {
                    selectedItems = selectedItems.union(list);
                }
            }
        }
        // selectedItems stays null when values is empty or nothing matched; both give an empty
        // result.
        if (selectedItems == null) {
            return EmptyIterator.getInstance();
        }
        int size = selectedItems.size();
        if (size == 0) {
            return EmptyIterator.getInstance();
        }
        // A single position is served straight from the indexed value, so no SelectedItemsIterator
        // is built for it.
        if (size == 1) {
            IntIterator it = selectedItems.iterator();
            if (it.hasNext()) {
                return singletonIterator(it.next());
            }
        }
        // Items come back in the order of the selection set's iterator, not in probe order, and
        // each position appears once even if several probes matched it.
        return new SelectedItemsIterator(indexedValue, selectedItems);
    }

    /**
     * Iterate over the single item at a given position in the indexed value
     */

    private SequenceIterator singletonIterator(int pos) throws XPathException {
        return SequenceTool.itemAt(indexedValue, pos).iterate();

    }

    /**
     * An iterator over the selected items in the indexed value, as recorded in the selection set
     */

    public static class SelectedItemsIterator implements SequenceIterator, LastPositionFinder, LookaheadIterator {

        IntSet selection;
        IntIterator iter;
        int current = 0;
        /*@Nullable*/ GroundedValue indexedValue;

        /**
         * Construct an iterator over the result of an index probe
         *
         * @param indexedValue the sequence indexed
         * @param selection    the positions of the selected items in the indexed sequence
         */

        public SelectedItemsIterator(GroundedValue indexedValue, IntSet selection) {
            this.indexedValue = indexedValue;
            this.selection = selection;
            this.iter = selection.iterator();
        }

        /**
         * Ask whether the hasNext() method is supported. The result is always true
         *
         * @return true
         */
        @Override
        public boolean supportsHasNext() {
            return true;
        }

        /**
         * Ask whether there are any more items in the iteration
         *
         * @return true if there are more items
         */

        @Override
        public boolean hasNext() {
            return iter.hasNext();
        }

        /**
         * Get the next item, or return null if there are no more items
         *
         */

        @Override
        public Item next() {
            if (iter.hasNext()) {
                current = iter.next();
                // current records the position last returned; nothing shown here reads it.
                return SequenceTool.itemAt(indexedValue, current);
            } else {
                return null;
            }
        }

        /**
         * Ask whether the getLength() method is supported. The result is always true
         */

        @Override
        public boolean supportsGetLength() {
            return true;
        }

        /**
         * Get the number of items in the sequence returned by this iterator.
         */

        @Override
        public int getLength() {
            return selection.size();
        }
    }

    /**
     * An index over a set of values, with the untyped values converted to a particular type.
     */

    private static class ValueIndex {
        public BuiltInAtomicType untypedType;
        /*@Nullable*/ public IntSet typesPresent; // the primitive types of the values indexed
        /*@Nullable*/ public IntSet typesChecked; // the (other) types that have been tested for comparability with this set
        /**
         * For each value, the positions in the sequence at which that value appears.
         */
         /*@Nullable*/ public HashMap<AtomicMatchKey, MonotonicIntSet> index;

        public ValueIndex(BuiltInAtomicType untypedType, HashMap<AtomicMatchKey, MonotonicIntSet> index) {
            this.untypedType = untypedType;
            // typesPresent starts empty and is replaced by buildIndex once the whole sequence has
            // been scanned.
            typesPresent = new IntArraySet();
            typesChecked = new IntArraySet();
            this.index = index;
        }
    }


    @FunctionalInterface
    private interface PrimitiveTypeTester {

        /**
         * Throws an XPathException when a value of this primitive type cannot be compared with the
         * probe; returns normally otherwise.
         */
        void test(BuiltInAtomicType type) throws XPathException;

    }

}
