// Stand-in for the engine's template rule.
package net.sf.saxon.expr.instruct;

public class TemplateRule {
}
