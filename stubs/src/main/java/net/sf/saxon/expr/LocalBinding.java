// Stand-in for the engine's local binding.
package net.sf.saxon.expr;

public class LocalBinding {
}
