// Stand-in for the engine's node of the linked tree.
package net.sf.saxon.tree.linked;

import net.sf.saxon.om.NodeInfo;

/**
 * Adds nothing to NodeInfo, unlike the engine's class.
 */
public abstract class NodeImpl implements NodeInfo {
}
