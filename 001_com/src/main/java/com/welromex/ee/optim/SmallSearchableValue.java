/*
 * Finds items by a linear scan. Each item in turn becomes the context item of a fresh child
 * context, and the use expression is evaluated. Each resulting key is atomized, and its atomic
 * values are compared with every sought value. An item is added at most once, in array order, as
 * soon as one comparison succeeds; cost grows with items times keys times sought values.
 */
package com.welromex.ee.optim;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.ValueComparison;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.value.AtomicValue;

/**
 * A SearchableValue implemented using a simple unindexed array that is searched sequentially.
 */

class SmallSearchableValue extends SearchableValue {

    /**
     * Takes the array as given; only the first end slots are searched.
     */
    SmallSearchableValue(Item[] array, int end) {
        value = array;
        this.end = end;
    }

    @FunctionalInterface
    private interface EqualityComparer {
        boolean compare(AtomicValue av, AtomicValue bv) throws XPathException;
    }

    @Override
    public SequenceIterator findItems(Expression       use,
                                      SequenceIterator searchFor,
                                      boolean          convertUntypedToOther,
                                      AtomicComparer   comparer,
                                      XPathContext     context)
    throws XPathException {
        List<Item> selected = new ArrayList<>();
        // A new context with a ManualIterator as its focus lets each item be set as the context
        // item without changing the caller's focus.
        XPathContext c2 = context.newContext();
        ManualIterator manual = new ManualIterator();
        c2.setCurrentIterator(manual);
        final List<AtomicValue> soughtValues = new ArrayList<>();
        // Sought values are read once into a list, since they are compared for every item. Each
        // must be atomic, or the cast fails.
        SequenceTool.supply(searchFor, item -> soughtValues.add((AtomicValue) item));

        // With nothing sought nothing can match, so use is never evaluated.
        if (soughtValues.isEmpty()) {
            return EmptyIterator.getInstance();
        }

        EqualityComparer compare;
        // convertUntypedToOther selects the general comparison rules, which also take the retained
        // static context of use; otherwise the value comparison rules apply. Both receive operator
        // code 50 and the supplied comparer.
        if (convertUntypedToOther) {
            compare = (av, bv) -> GeneralComparison.compare(av, 50, bv, comparer, true, c2, use.getRetainedStaticContext());
        }
        else {
            compare = (av, bv) -> ValueComparison.compare(av, 50, bv, comparer, true);
        }

        for (int i=0; i < this.end; ++i) {
            manual.setContextItem(this.value[i]);
            SequenceIterator keys = use.iterate(c2);
            Item key;
            while ( ((key = keys.next()) != null)) {
                AtomicSequence atomized = key.atomize();
                boolean eqFound = false;
                for (AtomicValue k : soughtValues) {
                    for (AtomicValue a : atomized) {
                        if (compare.compare(a, k)) {
                            // A match breaks out of both inner loops and then closes the key
                            // iterator, so an item is never added twice even if several of its
                            // keys match.
                            selected.add(this.value[i]);
                            eqFound = true;
                            break;
                        }
                    }
                    if (eqFound) {
                        break;
                    }
                }
                if (eqFound) {
                    keys.close();
                    break;
                }
            }
        }
        // Results come back in array order.
        return new ListIterator.Of<>(selected);
    }

 }
