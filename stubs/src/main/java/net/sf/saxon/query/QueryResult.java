// Stand-in for the engine's query result serialization.
package net.sf.saxon.query;

import java.util.Properties;

import javax.xml.transform.Result;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;

public class QueryResult {
    public static void serialize(NodeInfo node, Result destination, Properties outputProperties) throws XPathException {
        // The engine serializes the node here, but this stub always throws.
        throw new UnsupportedOperationException("QueryResult.serialize");
    }
}
