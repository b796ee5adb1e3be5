// Stand-in for the engine's elaborator of expressions evaluated in push mode.
package net.sf.saxon.expr.elab;

public abstract class PushElaborator extends Elaborator {
}
