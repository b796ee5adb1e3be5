// Stand-in for the engine's attribute set.
package net.sf.saxon.expr.instruct;

public class AttributeSet {
}
