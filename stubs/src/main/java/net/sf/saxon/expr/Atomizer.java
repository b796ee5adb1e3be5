// Stand-in for the engine's atomizer.
package net.sf.saxon.expr;

public class Atomizer {
}
