// Stand-in for the engine's xsl:result-document instruction (reading of xsl:output attributes).
package net.sf.saxon.expr.instruct;

import java.util.Properties;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;

public class ResultDocument extends Instruction {
    public static void processXslOutputElement(NodeInfo element, Properties props, XPathContext c) throws XPathException {
        throw new UnsupportedOperationException("ResultDocument.processXslOutputElement");
    }
}
