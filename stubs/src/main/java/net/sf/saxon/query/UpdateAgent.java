// Stand-in for the engine's callback invoked for each tree changed by an update query.
package net.sf.saxon.query;

import net.sf.saxon.Controller;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.trans.XPathException;

@FunctionalInterface
public interface UpdateAgent {
    void update(MutableNodeInfo node, Controller controller) throws XPathException;
}
