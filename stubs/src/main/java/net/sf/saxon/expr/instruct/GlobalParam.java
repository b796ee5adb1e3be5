// Stand-in for the engine's global parameter declaration.
package net.sf.saxon.expr.instruct;

public class GlobalParam extends GlobalVariable {
}
