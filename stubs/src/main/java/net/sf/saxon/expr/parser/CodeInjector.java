// Stand-in for the engine's code injector.
package net.sf.saxon.expr.parser;

public interface CodeInjector {
    default void process(net.sf.saxon.expr.instruct.TemplateRule component) {
    }

    default void process(net.sf.saxon.query.XQueryExpression expression) {
    }
}
