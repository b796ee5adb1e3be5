// Stand-in for the engine's attribute location.
package net.sf.saxon.tree;

public class AttributeLocation {
}
