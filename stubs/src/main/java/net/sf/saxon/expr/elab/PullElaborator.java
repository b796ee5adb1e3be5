// Stand-in for the engine's elaborator of expressions evaluated in pull mode.
package net.sf.saxon.expr.elab;

public abstract class PullElaborator extends Elaborator {
}
