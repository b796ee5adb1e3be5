// Stand-in for the engine's fold.
package net.sf.saxon.functions;

public class Fold {
}
