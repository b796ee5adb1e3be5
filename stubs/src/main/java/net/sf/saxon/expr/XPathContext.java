// Stand-in for the engine's dynamic evaluation context.
package net.sf.saxon.expr;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;

public interface XPathContext {

    default Configuration getConfiguration() {
        throw new UnsupportedOperationException("XPathContext.getConfiguration");
    }

    default Controller getController() {
        throw new UnsupportedOperationException("XPathContext.getController");
    }

    default net.sf.saxon.om.Item getContextItem() {
        throw new UnsupportedOperationException("XPathContext.getContextItem");
    }

    default XPathContextMinor newMinorContext() {
        XPathContextMinor c = new XPathContextMinor(getController());
        c.setContextItem(getContextItem());
        return c;
    }

    default int getImplicitTimezone() {
        return getController().getImplicitTimezone();
    }

    default net.sf.saxon.om.NamePool getNamePool() {
        return getConfiguration().getNamePool();
    }

    default XPathContextMajor newCleanContext() {
        return getController().newXPathContext();
    }

    default net.sf.saxon.expr.Component.M getCurrentMode() {
        return null;
    }

    default net.sf.saxon.expr.instruct.ParameterSet getTunnelParameters() {
        return null;
    }
}
