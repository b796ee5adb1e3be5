// Stand-in for the engine's contains.
package net.sf.saxon.functions;

public class Contains {
}
