// Stand-in for the engine's literal expression holding a constant value.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.om.GroundedValue;

public class Literal extends Expression {

    private final GroundedValue value;

    protected Literal(GroundedValue value) {
        this.value = value;
    }

    public static Literal makeEmptySequence() {
        return new Literal(net.sf.saxon.value.EmptySequence.getInstance());
    }

    public static Literal makeLiteral(GroundedValue value) {
        return new Literal(value);
    }

    public GroundedValue getGroundedValue() {
        return value;
    }

    public static Literal makeLiteral(GroundedValue value, Expression origin) {
        Literal lit = new Literal(value);
        ExpressionTool.copyLocationInfo(origin, lit);
        return lit;
    }

    public static boolean isAtomic(Expression exp) {
        return exp instanceof Literal && ((Literal) exp).getGroundedValue() instanceof net.sf.saxon.value.AtomicValue;
    }

    public static boolean hasEffectiveBooleanValue(Expression exp, boolean value) {
        if (exp instanceof Literal) {
            try {
                return value == ((Literal) exp).getGroundedValue().effectiveBooleanValue();
            } catch (net.sf.saxon.trans.XPathException err) {
                return false;
            }
        }
        return false;
    }

    public static void exportAtomicValue(net.sf.saxon.value.AtomicValue value, net.sf.saxon.trace.ExpressionPresenter out)
            throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("Literal.exportAtomicValue");
    }

    public static boolean isEmptySequence(Expression exp) {
        return exp instanceof Literal && ((Literal) exp).getGroundedValue().getLength() == 0;
    }

    public net.sf.saxon.om.SequenceIterator iterate() {
        return getGroundedValue().iterate();
    }

    /**
     * Only iterate is overridden, so evaluateItem and evaluateAsString still throw for a literal
     * here, whereas Saxon returns its first item.
     */
    @Override
    public net.sf.saxon.om.SequenceIterator iterate(XPathContext context) {
        return value.iterate();
    }
}
