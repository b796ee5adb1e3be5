/*
 * Holds a fully read sequence of items in an array, of which only the first end slots count, and
 * serves the GroundedValue methods from it. makeSearchableValue drains an iterator into the array.
 * It picks SmallSearchableValue for fewer than eight items and IndexedValue otherwise. Subclasses
 * set value and end, and supply findItems.
 */
package com.welromex.ee.optim;

import java.util.Arrays;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ArrayIterator;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.SequenceExtent;

/**
 * A sequence of items that can be searched for the items whose key values
 * match a set of supplied values.
 */

public abstract class SearchableValue implements GroundedValue {

     /**
      * Backing array. Slots from end onward may be spare capacity, so accessors bound their reads
      * by end rather than by the array length.
      */
     protected Item[] value = null;
     protected int end;

     public static SearchableValue makeSearchableValue(SequenceIterator iter) throws XPathException
     {
        int end;
        Item[] array;
        // When the length is known up front, the array is sized exactly, and the loop relies on
        // the iterator yielding that many items.
        if (SequenceTool.supportsGetLength(iter)) {
            end = SequenceTool.getLength(iter);
             array = new Item[end];
             Item it;
             int i = 0;
             while ((it = iter.next()) != null) {
                 array[i++] = it;
             }
        }
        else {
            // Otherwise the array starts at 20 slots and is resized to twice the current count
            // when one free slot is left: 20 grows to 38 at 19 items, then to 74, 146 and 290.
            int used = 0;
            array = new Item[20];
            Item it;
            while ((it = iter.next()) != null) {
                if (used >= array.length - 1) {
                    array = Arrays.copyOf(array, used*2);
                }
                array[used++] = it;
            }
            // Trims only when more than 100 slots are unused. For example, 150 items end in a
            // 290-slot array with 140 spare, which is trimmed to 150. An empty input keeps its 20
            // slots with end 0.
            if ( (array.length - used) > 100 ) {
                array = Arrays.copyOf(array, used);
            }
            end = used;
        }

        // small sequences are searched sequentially, larger ones through an index
        if (end < 8) {
            return new SmallSearchableValue(array, end);
        }

        return new IndexedValue(array, end);

     }

     @Override
     public SequenceIterator iterate() {
        return new ArrayIterator.Of<>(value, 0, end);
     }

     @Override
     public Item itemAt(int n) {
        return n >= 0 && n < end ? value[n] : null;
     }

     @Override
     public int getLength() {
        return end;
     }

     // Selects those items i of this value for which some atomized item of use(i), evaluated
     // with i as the context item, compares equal to one of the atomic values in searchFor.

     public abstract SequenceIterator findItems( Expression  use,
                                                 SequenceIterator searchFor,
                                                 boolean convertUntypedToOther,
                                                 AtomicComparer comparer,
                                                 XPathContext context )
     throws XPathException;

    @Override
    public GroundedValue subsequence(int start, int length) {
       // Clamps the range to the items present. With end 10, start 8 and length 5 give two items,
       // and a start at or past end leaves a non-positive length and the empty sequence.
       if (start < 0) {
           start = 0;
       }
       if (length > end - start) {
           length = end - start;
       }
       if (length <= 0) {
           return EmptySequence.getInstance();
       }
       // The sublist is a view over the backing array.
       return new SequenceExtent.Of<>( Arrays.asList(value).subList(start, start+length) );
    }

    @Override
    public boolean effectiveBooleanValue() throws XPathException {
        return ExpressionTool.effectiveBooleanValue(iterate());
    }

    @Override
    public UnicodeString getUnicodeStringValue() throws XPathException {
        return SequenceTool.getStringValue(this);
    }

    @Override
    public String getStringValue() throws XPathException {
        return SequenceTool.stringify(this);
    }

    @Override
    public Item head() {
        return value.length > 0 ? value[0] : null;
    }

   @Override
   public GroundedValue reduce() {
       // Collapses to the empty sequence or the single item where it can; longer values are
       // returned unchanged.
       final int len = getLength();
       if (len == 0) {
           return EmptySequence.getInstance();
       }
       else if (len == 1) {
            return itemAt(0);
       }
       else {
           return this;
       }
   }


}
