// Stand-in for the engine's map of variable bindings used when copying expressions.
package net.sf.saxon.expr.parser;

/**
 * Empty here; Saxon's maps bindings.
 */
public class RebindingMap {
}
