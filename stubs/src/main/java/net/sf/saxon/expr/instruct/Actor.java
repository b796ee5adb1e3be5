// Stand-in for the engine's actor.
package net.sf.saxon.expr.instruct;

public class Actor {
}
