// Stand-in for the engine's index of.
package net.sf.saxon.functions;

public class IndexOf {
}
