// Stand-in for the engine's pattern (an expression that matches items).
package net.sf.saxon.pattern;

import net.sf.saxon.expr.Expression;

public abstract class Pattern extends Expression {
}
