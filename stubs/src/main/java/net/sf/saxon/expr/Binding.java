// Stand-in for the engine's binding.
package net.sf.saxon.expr;

public class Binding {
}
