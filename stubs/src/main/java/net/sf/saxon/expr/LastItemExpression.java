// Stand-in for the engine's last-item expression (only its static reader of the last item).
package net.sf.saxon.expr;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;

public class LastItemExpression extends Expression {

    public static Item getLast(SequenceIterator iter) {
        Item last = null;
        Item it;
        while ((it = iter.next()) != null) {
            last = it;
        }
        return last;
    }
}
