package com.welromex.ee.stream;

import com.welromex.ee.stream.watch.AccumulatorWatch;
import com.welromex.ee.stream.watch.MultiAccumulatorWatch;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.Collection;

import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.expr.accum.AccumulatorRegistry;
import net.sf.saxon.trans.XPathException;

/**
 * The registry of the accumulators declared in a package, extended for streaming: the streamable
 * accumulators applicable to a streamed document are computed while the document is read.
 */
public class AccumulatorRegistryEE extends AccumulatorRegistry {

    /**
     * Arrange for the given accumulators to be computed during the streamed reading of a document:
     * one watch computes them all, registered with the watch manager before parsing starts
     *
     * @param watchManager the watch manager for the streamed document
     * @param accumulators the accumulators applicable to the streamed document
     * @throws XPathException if a watch cannot be opened
     */
    public static void registerSelectedAccumulators(WatchManager watchManager,
                                                    Collection<? extends Accumulator> accumulators)
            throws XPathException {
        // With no accumulators, no watch is created or registered.
        if (accumulators.isEmpty()) {
            return;
        }
        // One watch holds all the accumulators, so the watch manager registers a single watch
        // however many there are.
        MultiAccumulatorWatch multiWatch = new MultiAccumulatorWatch(watchManager);
        for (Accumulator acc : accumulators) {
            multiWatch.addAccumulatorWatch(new AccumulatorWatch(acc));
        }
        // Registration must happen before the document is parsed, or accumulator values are
        // missed.
        watchManager.watchAccumulators(multiWatch);
    }
}
