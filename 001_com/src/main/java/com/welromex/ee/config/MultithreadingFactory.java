package com.welromex.ee.config;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.parallel.MultithreadedItemMappingIterator;
import com.welromex.ee.parallel.ThreadManagerEE;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * Factory to create the uses of the java.util.concurrent classes
 */
public class MultithreadingFactory {

    /**
     * This configuration is passed to each ThreadManagerEE created by makeThreadManager.
     */
    private final EnterpriseConfiguration config;

    public MultithreadingFactory(EnterpriseConfiguration config) {
        this.config = config;
    }

    /**
    * The MultithreadedItemMappingIterator class allows a collection of items to be
    * processed in parallel, returning the results in the original order.
    * @param base iterator containing input items
    * @param action function to be applied to each item
    * @return iterator containing the results from the action function invoked on each of the items
    * in the input iterator.
    * @throws net.sf.saxon.trans.XPathException if the iterator cannot be created
    */

    public SequenceIterator makeMultithreadedItemMappingIterator(SequenceIterator base, ItemMappingFunction action) throws XPathException {
        // The factory passes itself in, so the iterator can obtain its executor or its threads
        // through this factory.
        return new MultithreadedItemMappingIterator(base, action, this);
    }

    /**
     * A ThreadManager provides a capability for running an expression as a new Java thread.
     */

    public XPathContextMajor.ThreadManager makeThreadManager() {
        return new ThreadManagerEE(config);
    }

    /**
     * Create an ExecutorService
     * @param threads the required number of active threads in the pool
     * @return the ExecutorService
     */

    public ExecutorService makeExecutorService(int threads) {
        // This creates a new pool on every call. The threads parameter is passed to
        // Executors.newFixedThreadPool, which rejects values less than 1 with
        // IllegalArgumentException, and the caller owns the pool's shutdown.
        return Executors.newFixedThreadPool(threads);
    }

    /**
     * Create a thread for running a specified Runnable
     * @param runnable the Runnable that is to execute in the new thread
     * @return a Thread, to which a Runnable has been submitted for execution
     */

    public Thread makeThread(Runnable runnable) {
        // The thread is created but not started; the caller must call start on it.
        return new Thread(runnable);
    }

}
