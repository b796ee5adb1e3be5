// Stand-in for the engine's assignation.
package net.sf.saxon.expr;

public class Assignation {
}
