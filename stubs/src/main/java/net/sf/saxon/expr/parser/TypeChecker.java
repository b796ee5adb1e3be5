// Stand-in for the engine's static type checker.
package net.sf.saxon.expr.parser;

import java.util.function.Supplier;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;

public class TypeChecker {
    /**
     * Throws instead of checking, where Saxon returns the expression, possibly wrapped in
     * conversions.
     */
    public Expression staticTypeCheck(Expression supplied, SequenceType req, Supplier<RoleDiagnostic> role,
                                      ExpressionVisitor visitor) throws XPathException {
        throw new UnsupportedOperationException("TypeChecker.staticTypeCheck");
    }
}
