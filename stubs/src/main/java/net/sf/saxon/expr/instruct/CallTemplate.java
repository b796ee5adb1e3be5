// Stand-in for the engine's call template.
package net.sf.saxon.expr.instruct;

public class CallTemplate {
}
