// Stand-in for the engine's xsl:result-document instruction (reading of xsl:output attributes).
package net.sf.saxon.expr.instruct;

import java.util.Properties;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;

public class ResultDocument extends Instruction {
    public static void processXslOutputElement(NodeInfo element, Properties props, XPathContext c) throws XPathException {
        // Always throws in this stub, whereas Saxon copies the element's serialization attributes
        // into the given properties.
        throw new UnsupportedOperationException("ResultDocument.processXslOutputElement");
    }

    private net.sf.saxon.expr.Expression content;

    public net.sf.saxon.expr.Expression getContentExpression() {
        return content;
    }

    public net.sf.saxon.event.Outputter processLeft(XPathContext context) throws XPathException {
        throw new UnsupportedOperationException("ResultDocument.processLeft");
    }

    private net.sf.saxon.expr.Expression href;
    private boolean async;

    public net.sf.saxon.expr.Expression getHref() {
        return href;
    }

    public void setHref(net.sf.saxon.expr.Expression href) {
        this.href = href;
    }

    public boolean isAsynchronous() {
        return async;
    }

    public void setAsynchronous(boolean async) {
        this.async = async;
    }

    public void processInstruction(net.sf.saxon.expr.elab.PushEvaluator content, net.sf.saxon.expr.XPathContextMajor context)
            throws XPathException {
        // Throws in this stub, whereas Saxon evaluates the content into the result destination.
        throw new UnsupportedOperationException("ResultDocument.processInstruction");
    }
}
