// Stand-in for the engine's dynamic query context: context item and external parameters.
package net.sf.saxon.query;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;

public class DynamicQueryContext {
    private final Configuration config;
    private Item contextItem;
    private final Map<StructuredQName, Sequence> parameters = new HashMap<>();

    public DynamicQueryContext(Configuration config) {
        this.config = config;
    }

    public void setContextItem(Item item) {
        this.contextItem = item;
    }

    public void setParameter(StructuredQName name, Sequence value) {
        parameters.put(name, value);
    }

    /**
     * Does nothing in this stub, so the context item and parameters never reach the controller,
     * whereas Saxon passes them on to it.
     */
    public void initializeController(net.sf.saxon.Controller controller) throws net.sf.saxon.trans.XPathException {
    }
}
