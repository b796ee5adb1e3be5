/*
 * Provides a base for streaming watches. It stores the pipeline configuration and namespace
 * resolver set through the final accessor pairs. It gives open, processItem and close empty
 * bodies, so a subclass overrides only the callbacks it needs.
 */
package com.welromex.ee.stream.watch;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.trans.XPathException;

/**
 * Internal class to handle a watch that is driven off state of
 * a streamed document.
 *
 */
public abstract class AbstractWatch implements Watch {

    private PipelineConfiguration pipe;
    private NamespaceResolver namespaceResolver;

    @Override
    final public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    @Override
    final public PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    @Override
    final public void setNamespaceResolver(NamespaceResolver resolver) {
        namespaceResolver = resolver;
    }

    @Override
    final public NamespaceResolver getNamespaceResolver() {
        return namespaceResolver;
    }

    /**
     * Does nothing by default and ignores the terminator, so a subclass that needs the terminator
     * must keep its own reference.
     */
    @Override
    public void open(Terminator terminator) throws XPathException {
    }

    @Override
    public void processItem(Item item) throws XPathException {
    }

    @Override
    public void close() throws XPathException {
    }

}
