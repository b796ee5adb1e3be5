// Stand-in for the engine's sort key definition list.
package net.sf.saxon.expr.sort;

import net.sf.saxon.expr.PseudoExpression;

public class SortKeyDefinitionList extends PseudoExpression {}
