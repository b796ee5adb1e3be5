// Stand-in for the engine's X path static context.
package net.sf.saxon.sxpath;

public interface XPathStaticContext extends net.sf.saxon.expr.StaticContext {
}
