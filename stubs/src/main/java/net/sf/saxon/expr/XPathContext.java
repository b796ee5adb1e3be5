// Stand-in for the engine's dynamic evaluation context.
package net.sf.saxon.expr;

public interface XPathContext {
}
