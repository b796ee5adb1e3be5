// Stand-in for the engine's major dynamic context.
package net.sf.saxon.expr;

import net.sf.saxon.Controller;

public class XPathContextMajor extends XPathContextMinor {

    public XPathContextMajor(Controller controller) {
        super(controller);
    }
}
