// Stand-in for the engine's fork.
package net.sf.saxon.expr.instruct;

public class Fork {
}
