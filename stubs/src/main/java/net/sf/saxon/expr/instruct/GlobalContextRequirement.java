// Stand-in for the engine's global context requirement.
package net.sf.saxon.expr.instruct;

public class GlobalContextRequirement {
}
