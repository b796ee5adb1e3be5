// Stand-in for the engine's for each group.
package net.sf.saxon.expr.instruct;

public class ForEachGroup {
}
