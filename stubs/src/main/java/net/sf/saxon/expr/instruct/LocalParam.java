// Stand-in for the engine's local param.
package net.sf.saxon.expr.instruct;

public class LocalParam {
}
