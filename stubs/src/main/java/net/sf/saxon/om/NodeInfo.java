// Stand-in for the engine's node.
package net.sf.saxon.om;

public interface NodeInfo extends Item {
}
