/*
 * Tests values gathered by makeSearchableValue, which reads an iterator to the end. It returns a
 * small form for fewer than eight items and an indexed form from eight on, and both support
 * positional access, subsequences and reduction. Another test checks that findItems with no search
 * keys returns nothing.
 */
package com.welromex.ee.optim;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.z.IntHashSet;

import org.junit.jupiter.api.Test;

class SearchableValueTest {

    /**
     * Builds n integer items with values 0 to n-1.
     */
    private static List<Item> items(int n) {
        return IntStream.range(0, n).<Item>mapToObj(Int64Value::new).toList();
    }

    private static SearchableValue gather(List<Item> items) throws XPathException {
        return SearchableValue.makeSearchableValue(new ListIterator.Of<>(items));
    }

    private static List<Item> drain(SequenceIterator iter) {
        List<Item> out = new ArrayList<>();
        for (Item it; (it = iter.next()) != null; ) {
            out.add(it);
        }
        return out;
    }

    @Test
    void gathersTheSequenceAndIndexesOnlyFromEightItems() throws XPathException {
        // Seven items stay in the small form, and eight is the first count that gets an index.
        assertInstanceOf(SmallSearchableValue.class, gather(items(7)));
        assertInstanceOf(IndexedValue.class, gather(items(8)));

        List<Item> thirty = items(30);
        SearchableValue v = gather(thirty);
        assertEquals(30, v.getLength());
        assertEquals(thirty, drain(v.iterate()));
        // itemAt is zero-based and gives null one past the end.
        assertSame(thirty.get(29), v.itemAt(29));
        assertNull(v.itemAt(30));
        // The start is zero-based and the length is clipped, so start 27 with length 10 gives only
        // items 27, 28 and 29.
        GroundedValue tail = v.subsequence(27, 10);
        assertEquals(List.of(thirty.get(27), thirty.get(28), thirty.get(29)), drain(tail.iterate()));
        // Starting at the end yields the empty sequence singleton.
        assertSame(EmptySequence.getInstance(), v.subsequence(30, 5));
        // A negative start is treated as zero with the length kept, so -3 with length 2 gives
        // items 0 and 1.
        assertEquals(List.of(thirty.get(0), thirty.get(1)), drain(v.subsequence(-3, 2).iterate()));
        // All 150 items are kept, well past the threshold.
        assertEquals(150, gather(items(150)).getLength());

        // reduce gives the lone item itself for one item, and the empty sequence for none.
        assertSame(thirty.get(0), gather(thirty.subList(0, 1)).reduce());
        assertSame(EmptySequence.getInstance(), gather(List.of()).reduce());

        IntHashSet positions = new IntHashSet();
        positions.add(3);
        positions.add(20);
        // SelectedItemsIterator yields only the items at the zero-based positions in the set, here
        // 3 and 20, in order.
        SearchableValue picked = SearchableValue.makeSearchableValue(
                new MultiIndex.SelectedItemsIterator(new SequenceExtent.Of<>(thirty), positions));
        assertEquals(List.of(thirty.get(3), thirty.get(20)), drain(picked.iterate()));
    }

    @Test
    void searchingForNothingNeverEvaluatesTheKey() throws XPathException {
        SearchableValue v = gather(items(3));
        // With an empty key iterator nothing can match, so no items come back.
        SequenceIterator found = v.findItems(new ContextItemExpression(), EmptyIterator.getInstance(), true, null,
                new Controller(new Configuration()).newXPathContext());
        assertNull(found.next());
    }
}
