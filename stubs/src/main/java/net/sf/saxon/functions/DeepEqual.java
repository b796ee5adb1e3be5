// Stand-in for the engine's deep equal.
package net.sf.saxon.functions;

public class DeepEqual {
}
