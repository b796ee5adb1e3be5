package com.welromex.ee.update;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.elab.Elaborator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;

/**
 * Abstract superclass for an updating expression, a kind of expression of which only a few
 * specialist components of the system need to be aware.
 */
public abstract class BasicUpdatingExpression extends Expression {

    /**
     * Determine whether this is an updating expression as defined in the XQuery update specification
     * @return true if this is an updating expression
     */

    @Override
    public final boolean isUpdatingExpression() {
        // Final, so every subclass is always treated as an updating expression.
        return true;
    }

    /**
     * Determine the static cardinality
     */

    @Override
    protected int computeCardinality() {
        return StaticProperty.EMPTY;
    }

    /**
     * Get the static item type. Must be overridden for an updating expression with cardinality greater than zero
     */

    @Override
    public ItemType getItemType() {
        // Subclasses whose update produces items must override this, since AnyItemType carries no
        // type information.
        return AnyItemType.getInstance();
    }

    /**
     * Get the implementation method. An updating expression is never evaluated directly.
    */

    @Override
    public int getImplementationMethod() {
        return 64;
    }

    /**
     * Single evaluation: not supported
     */

    @Override
    public Item evaluateItem(XPathContext c) throws XPathException {
        // Every direct evaluation path throws an unchecked exception rather than an
        // XPathException. Updates are instead registered on a pending update list through an
        // update elaborator.
        throw new UnsupportedOperationException("Cannot evaluate an updating expression");
    }

    /**
     * Iteration: not supported
     *
     * @param c The context for evaluation
     * @return never returns normally
     */

    @Override
    public SequenceIterator iterate(XPathContext c) throws XPathException {
        throw new UnsupportedOperationException("Cannot evaluate an updating expression");
    }

    /**
     * Push evaluation: not supported
     *
     * @param output the destination for the result
     * @param context The dynamic context, giving access to the current node,
     *                the current variables, etc.
     */

    @Override
    public void process(Outputter output, XPathContext context) throws XPathException {
        throw new UnsupportedOperationException("Cannot evaluate an updating expression");
    }

    /**
     * Get an Elaborator for this kind of expression: not supported, since an updating
     * expression cannot be evaluated in this way.
     *
     * @return never returns normally
     */
    @Override
    public Elaborator getElaborator() {
        // Each concrete subclass must override this to be usable, as DeleteExpression does.
        throw new UnsupportedOperationException("Cannot evaluate an updating expression");
    }
}
