// Stand-in for the engine's namespace reducer.
package net.sf.saxon.event;

/**
 * Passes namespaces on unchanged here; the engine's reducer drops redundant declarations.
 */
public class NamespaceReducer extends ProxyReceiver {

    public NamespaceReducer(Receiver next) {
        super(next);
    }
}

