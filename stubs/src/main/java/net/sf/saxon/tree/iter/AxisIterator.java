// Stand-in for the engine's iterator over the nodes of an axis.
package net.sf.saxon.tree.iter;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;

public interface AxisIterator extends SequenceIterator {
    @Override
    NodeInfo next();
}
