// Stand-in for the engine's code injector.
package net.sf.saxon.expr.parser;

public class CodeInjector {
}
