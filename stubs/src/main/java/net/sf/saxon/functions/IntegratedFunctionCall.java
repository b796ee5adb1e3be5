// Stand-in for the engine's integrated function call.
package net.sf.saxon.functions;

public class IntegratedFunctionCall {
}
