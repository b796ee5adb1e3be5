// Stand-in for the engine's elaborator of updating expressions.
package net.sf.saxon.expr.elab;

public abstract class UpdateElaborator extends Elaborator {
}
