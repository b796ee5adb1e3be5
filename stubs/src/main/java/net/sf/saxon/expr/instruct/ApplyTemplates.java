// Stand-in for the engine's apply templates.
package net.sf.saxon.expr.instruct;

public class ApplyTemplates {
}
