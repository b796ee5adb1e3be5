// Stand-in for the engine's minimax.
package net.sf.saxon.functions;

public class Minimax {
}
