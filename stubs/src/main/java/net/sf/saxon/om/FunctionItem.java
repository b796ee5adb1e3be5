// Stand-in for the engine's function item.
package net.sf.saxon.om;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

public interface FunctionItem extends Item, net.sf.saxon.expr.Callable {

    Sequence call(XPathContext context, Sequence[] args) throws XPathException;

    /**
     * -1 unless overridden; in Saxon each function item must give its arity.
     */
    default int getArity() {
        return -1;
    }

    default String getDescription() {
        return String.valueOf(getFunctionName());
    }

    default StructuredQName getFunctionName() {
        return null;
    }

    default net.sf.saxon.type.FunctionItemType getFunctionItemType() {
        return net.sf.saxon.type.AnyFunctionType.getInstance();
    }

    default net.sf.saxon.query.AnnotationList getAnnotations() {
        return net.sf.saxon.query.AnnotationList.EMPTY;
    }
}
