// Stand-in for the engine's dummy namespace resolver.
package net.sf.saxon.expr.instruct;

public class DummyNamespaceResolver {
}
