// Stand-in for the engine's named template.
package net.sf.saxon.expr.instruct;

public class NamedTemplate {
}
