// Stand-in for the engine's conditional sorter.
package net.sf.saxon.expr.sort;

public class ConditionalSorter {
}
