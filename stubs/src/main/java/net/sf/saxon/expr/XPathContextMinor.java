// Stand-in for the engine's dynamic context: gives access to the controller and configuration.
package net.sf.saxon.expr;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;

public class XPathContextMinor implements XPathContext {

    protected final Controller controller;

    public XPathContextMinor(Controller controller) {
        this.controller = controller;
    }

    private net.sf.saxon.om.Item contextItem;

    public void setContextItem(net.sf.saxon.om.Item item) {
        this.contextItem = item;
    }

    /**
     * Returns only what setContextItem stored, with no link to the current iterator; in Saxon the
     * context item is read from the current iterator's current item.
     */
    @Override
    public net.sf.saxon.om.Item getContextItem() {
        return contextItem;
    }

    @Override
    public Controller getController() {
        return controller;
    }

    @Override
    public Configuration getConfiguration() {
        return controller.getConfiguration();
    }

    private net.sf.saxon.om.FocusIterator currentIterator;

    @Override
    public net.sf.saxon.om.FocusIterator getCurrentIterator() {
        return currentIterator;
    }

    @Override
    public void setCurrentIterator(net.sf.saxon.om.FocusIterator iterator) {
        this.currentIterator = iterator;
    }

    @Override
    public XPathContextMajor newContext() {
        XPathContextMajor c = new XPathContextMajor(controller);
        c.setContextItem(getContextItem());
        c.setCurrentIterator(getCurrentIterator());
        return c;
    }

    public void makeStackFrameMutable() {
    }
}
