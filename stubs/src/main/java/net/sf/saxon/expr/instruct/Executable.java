// Stand-in for the engine's compiled executable (stylesheet or query).
package net.sf.saxon.expr.instruct;

public class Executable {
}
