// Stand-in for the engine's sort key definition.
package net.sf.saxon.expr.sort;

import net.sf.saxon.expr.PseudoExpression;

public class SortKeyDefinition extends PseudoExpression {
}
