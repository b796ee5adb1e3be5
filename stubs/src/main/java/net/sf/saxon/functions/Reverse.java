// Stand-in for the engine's reverse.
package net.sf.saxon.functions;

public class Reverse {
}
