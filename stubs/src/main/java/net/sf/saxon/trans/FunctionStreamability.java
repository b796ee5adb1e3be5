// Stand-in for the engine's function streamability.
package net.sf.saxon.trans;

public class FunctionStreamability {
}
