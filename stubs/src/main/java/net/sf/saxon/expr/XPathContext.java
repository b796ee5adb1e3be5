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
        // Builds a fresh context from the controller and copies only the context item, where a
        // Saxon minor context takes on the state of the context that creates it.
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

    /**
     * Null here unless the implementing class overrides it, as XPathContextMajor does.
     */
    default net.sf.saxon.expr.Component.M getCurrentMode() {
        return null;
    }

    default net.sf.saxon.expr.instruct.ParameterSet getTunnelParameters() {
        return null;
    }

    default StackFrame getStackFrame() {
        throw new UnsupportedOperationException("XPathContext.getStackFrame");
    }

    default net.sf.saxon.om.FocusIterator getCurrentIterator() {
        throw new UnsupportedOperationException("XPathContext.getCurrentIterator");
    }

    default void setCurrentIterator(net.sf.saxon.om.FocusIterator iterator) {
        throw new UnsupportedOperationException("XPathContext.setCurrentIterator");
    }

    default int getLast() {
        return getCurrentIterator().getLength();
    }

    default net.sf.saxon.om.FocusIterator trackFocus(net.sf.saxon.om.SequenceIterator iter) {
        net.sf.saxon.om.FocusIterator f = new net.sf.saxon.om.FocusTrackingIterator(iter);
        setCurrentIterator(f);
        return f;
    }

    default XPathContextMajor newContext() {
        throw new UnsupportedOperationException("XPathContext.newContext");
    }

    default net.sf.saxon.expr.sort.GroupIterator getCurrentGroupIterator() {
        return null;
    }

    default net.sf.saxon.trans.rules.Rule getCurrentTemplateRule() {
        return null;
    }

    default net.sf.saxon.regex.RegexIterator getCurrentRegexIterator() {
        return null;
    }

    default net.sf.saxon.expr.instruct.ParameterSet getLocalParameters() {
        return null;
    }

    default void setLocalVariable(int slotNumber, net.sf.saxon.om.Sequence value) throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("XPathContext.setLocalVariable");
    }

    default XPathContextMajor getMajorContext() {
        throw new UnsupportedOperationException("XPathContext.getMajorContext");
    }

    default XPathContextMajor.ThreadManager getThreadManager() {
        return null;
    }
}
