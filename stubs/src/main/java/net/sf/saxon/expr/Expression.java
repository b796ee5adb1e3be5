// Stand-in for the engine's compiled expression: a node of the expression tree with its operands.
package net.sf.saxon.expr;

import java.util.Collections;

import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;

public abstract class Expression {

    public Iterable<Operand> operands() {
        return Collections.emptyList();
    }

    public ItemType getItemType() {
        throw new UnsupportedOperationException("Expression.getItemType");
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        throw new UnsupportedOperationException("Expression.evaluateItem");
    }
}
