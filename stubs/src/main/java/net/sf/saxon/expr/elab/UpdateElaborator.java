// Stand-in for the engine's update elaborator.
package net.sf.saxon.expr.elab;

public class UpdateElaborator {
}
