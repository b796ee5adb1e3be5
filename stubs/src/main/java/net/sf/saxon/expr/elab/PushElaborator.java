// Stand-in for the engine's push elaborator.
package net.sf.saxon.expr.elab;

public class PushElaborator {
}
