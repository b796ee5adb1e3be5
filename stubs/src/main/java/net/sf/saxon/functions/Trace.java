// Stand-in for the engine's trace.
package net.sf.saxon.functions;

public class Trace {
}
