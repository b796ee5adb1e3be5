// Stand-in for the engine's simple type identity comparison.
package net.sf.saxon.expr.sort;

public class SimpleTypeIdentityComparison {
}
