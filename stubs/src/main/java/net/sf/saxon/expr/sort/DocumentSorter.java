// Stand-in for the engine's expression that sorts nodes into document order.
package net.sf.saxon.expr.sort;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.UnaryExpression;

public class DocumentSorter extends UnaryExpression {
    public DocumentSorter(Expression base) {
        super(base);
    }
}
