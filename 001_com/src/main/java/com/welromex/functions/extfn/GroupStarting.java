package com.welromex.functions.extfn;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.ma.arrays.SimpleArrayItem;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.SequenceExtent;

/**
 * saxon:group-starting($input, $predicate): splits the input into groups, a new group starting at
 * each item (other than the first) for which the predicate is true. Each group is returned as an
 * array whose members are its items.
 */
public class GroupStarting extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        SequenceIterator iter = arguments[0].iterate();
        FunctionItem predicate = (FunctionItem) arguments[1].head();
        List<Item> groups = new ArrayList<>();
        List<GroundedValue> current = new ArrayList<>();
        Item item;
        while ((item = iter.next()) != null) {
            // The predicate is called once for every item, the first included. An empty result
            // counts as false.
            BooleanValue starts = (BooleanValue) dynamicCall(predicate, context, item).head();
            // The isEmpty test stops a true result on the first item from closing an empty group.
            // Example: (1,2,3,4) split at even numbers gives [1], [2,3], [4].
            if (!current.isEmpty() && starts != null && starts.getBooleanValue()) {
                groups.add(new SimpleArrayItem(current));
                current = new ArrayList<>();
            }
            current.add(item);
        }
        // This closes the last group. Empty input yields no groups at all, not one empty array.
        if (!current.isEmpty()) {
            groups.add(new SimpleArrayItem(current));
        }
        return SequenceExtent.makeSequenceExtent(groups);
    }
}
