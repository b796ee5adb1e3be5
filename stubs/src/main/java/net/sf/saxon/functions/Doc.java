// Stand-in for the engine's doc.
package net.sf.saxon.functions;

public class Doc {
}
