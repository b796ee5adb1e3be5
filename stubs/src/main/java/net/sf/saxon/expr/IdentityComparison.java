// Stand-in for the engine's identity comparison.
package net.sf.saxon.expr;

public class IdentityComparison {
}
