// Stand-in for the engine's calculator.
package net.sf.saxon.expr;

public class Calculator {
}
