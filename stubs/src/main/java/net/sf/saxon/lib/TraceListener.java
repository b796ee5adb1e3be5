// Stand-in for the engine's trace listener.
package net.sf.saxon.lib;

public class TraceListener {
}
