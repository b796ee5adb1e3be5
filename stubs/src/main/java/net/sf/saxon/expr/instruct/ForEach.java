// Stand-in for the engine's for each.
package net.sf.saxon.expr.instruct;

public class ForEach {
}
