// Stand-in for the engine's compiled expression: a node of the expression tree with its operands.
package net.sf.saxon.expr;

import java.util.Collections;

import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;

public abstract class Expression {

    public static final IntegerValue MAX_SEQUENCE_LENGTH = new Int64Value(Integer.MAX_VALUE);

    public int getSpecialProperties() {
        return 0;
    }

    public Iterable<Operand> operands() {
        return Collections.emptyList();
    }

    public ItemType getItemType() {
        throw new UnsupportedOperationException("Expression.getItemType");
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        throw new UnsupportedOperationException("Expression.evaluateItem");
    }

    public net.sf.saxon.om.SequenceIterator iterate(XPathContext context) throws XPathException {
        Item item = evaluateItem(context);
        return item == null ? net.sf.saxon.tree.iter.EmptyIterator.getInstance() : item.iterate();
    }

    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        return net.sf.saxon.value.SequenceExtent.from(iterate(context)).effectiveBooleanValue();
    }

    private net.sf.saxon.s9api.Location location = net.sf.saxon.expr.parser.Loc.NONE;

    public net.sf.saxon.s9api.Location getLocation() {
        return location;
    }

    public void setLocation(net.sf.saxon.s9api.Location location) {
        this.location = location;
    }

    public net.sf.saxon.Configuration getConfiguration() {
        throw new UnsupportedOperationException("Expression.getConfiguration");
    }

    protected int computeCardinality() {
        return StaticProperty.ALLOWS_ZERO_OR_MORE;
    }

    public int getCardinality() {
        return computeCardinality();
    }

    public Expression typeCheck(net.sf.saxon.expr.parser.ExpressionVisitor visitor,
                                net.sf.saxon.expr.parser.ContextItemStaticInfo contextInfo) throws XPathException {
        return this;
    }

    public Expression copy(net.sf.saxon.expr.parser.RebindingMap rebindings) {
        throw new UnsupportedOperationException("Expression.copy");
    }

    public net.sf.saxon.expr.elab.Elaborator makeElaborator() {
        throw new UnsupportedOperationException("Expression.makeElaborator");
    }
}
