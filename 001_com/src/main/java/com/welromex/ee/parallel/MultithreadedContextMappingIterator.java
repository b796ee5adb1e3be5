package com.welromex.ee.parallel;

import com.welromex.config.EnterpriseConfiguration;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Supplier;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.XPathContextMinor;
import net.sf.saxon.expr.elab.PullEvaluator;
import net.sf.saxon.java.CleanerProxy;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.transpile.CSharp;
import net.sf.saxon.tree.iter.ManualIterator;

/**
 * Implements a mapping iterator that uses multiple threads to evaluate the results of the map
 *
 * Invariant: one item has been retrieved from the base iterator for each item that is
 * currently active in either the execution queue or the result queue.
 */

public final class MultithreadedContextMappingIterator implements SequenceIterator {

    private final FocusIterator base;
    private final PullEvaluator action;
    private final XPathContextMinor context;
    private SequenceIterator stepIterator = null;
    private final Supplier<Integer> lastPositionFinder;
    private final ExecutorService service;
    /**
     * Futures are queued in submission order and read back in that order. Results therefore keep
     * the input order even when tasks finish out of order.
     */
    private final BlockingQueue<Future<GroundedValue>> resultQueue = new LinkedBlockingQueue<>();
    private SequenceIterator dischargedIterator;
    private CleanerProxy.CleanableProxy cleanable;

    /**
     * Create a MultithreadedContextMappingIterator
     * @param action the mapping function to be applied, compiled or interpreted
     * @param context the XPath dynamic context for evaluating the expression
     * @param threads the maximum number of concurrent threads to be used
     * @throws XPathException if evaluation of the initial batch of items fails
     */

    public MultithreadedContextMappingIterator(PullEvaluator action, XPathContextMinor context, int threads) throws XPathException {
        base = context.getCurrentIterator();
        this.action = action;
        this.context = context;
        // last() inside a task asks the original context, so it sees the length of the whole input
        // sequence.
        lastPositionFinder = CSharp.methodRef((Supplier<Integer>) context::getLast);

        EnterpriseConfiguration config = (EnterpriseConfiguration) context.getConfiguration();
        service = config.getMultithreadingFactory().makeExecutorService(threads);

        // Queue up initial batch of tasks up to the permitted limit for each thread to have up to three tasks

        int n = 0;
        // The first batch is three tasks per thread, so 4 threads submit up to 12 items before
        // next() is first called. If the input runs out sooner, the loop stops early and the
        // cleanup action is still registered.
        int max = threads * 3;
        try {
            while (++n <= max) {
                Item item = base.next();
                if (item == null) {
                    break;
                }
                mapOneItem(context);
            }
        } catch (UncheckedXPathException e) {
            close();
            throw e.getXPathException();
        }
        cleanable = config.registerCleanupAction(this, getCleaningAction(service));
    }

    @Override
    public Item next() {
        if (dischargedIterator != null) {
            return dischargedIterator.next();
        }

        while (true) {
            if (stepIterator != null) {
                Item i = stepIterator.next();
                if (i != null) {
                    return i;
                } else {
                    stepIterator = null;
                    // and proceed to take the next item from the result queue
                }
            }

            // poll() does not block. An empty queue means no task is outstanding, so the input is
            // exhausted.
            Future<GroundedValue> future = resultQueue.poll();
            if (future == null) {
                // we've given out all the results we have
                close();
                return null;
            } else {
                try {
                    // get() blocks until this particular item's task finishes, even if later tasks
                    // are already done.
                    stepIterator = future.get().iterate();
                } catch (InterruptedException e) {
                    final UncheckedXPathException err = new UncheckedXPathException(e);
                    throw err;
                } catch (ExecutionException e) {
                    // A failed task shuts the executor down, and the underlying XPathException is
                    // rethrown unwrapped.
                    close();
                    if (e.getCause() instanceof XPathException) {
                        throw new UncheckedXPathException((XPathException) e.getCause());
                    } else if (e.getCause() instanceof UncheckedXPathException) {
                        throw (UncheckedXPathException)e.getCause();
                    } else {
                        throw new UncheckedXPathException(e);
                    }
                }
                if (stepIterator == null) {
                    return null;
                }

                // Load the next item from the base iterator

                if (base.current() != null) {
                    // One new item is submitted for each result taken, keeping the invariant. When
                    // base has no current item it is exhausted, and next() is not called on it
                    // again.
                    Item item = base.next();
                    if (item != null) {
                        mapOneItem(context);
                    }
                }

                final Item i = stepIterator.next();
                if (i != null) {
                    return i;
                } else {
                    stepIterator = null;
                    // and loop back to take the next result from the execution queue
                }
            }
        }

    }


    /**
     * Close the iterator, and its base iterator.
     */

    @Override
    public void close() {
        base.close();
        // Without a registered cleanup action, the executor is shut down directly.
        if (cleanable != null) {
            cleanable.clean();
        } else if (service != null) {
            service.shutdown();
        }
    }

    /**
     * Kept static so the action holds only the executor, with no reference to this iterator, which
     * is the object registered for cleanup.
     */
    private static Runnable getCleaningAction(ExecutorService service) {
        return service::shutdown;
    }

    /**
     * From the current item of the input sequence, start the evaluation of an item of the result
     * sequence in a separate thread, and add the pending result (a GroundedValue, so that all
     * side-effects take place promptly) to the result queue.
     * N.B. This may be called on a different thread from the main thread.
     * @param context the XPath dynamic context for evaluating the expression
     */

    private void mapOneItem(XPathContextMinor context) {
        // Save the base iterator on the stack with the current position and length,
        // to be restored in a different thread when the task is eventually allocated
        // to a thread.
        final XPathContext threadContext = XPathContextMajor.newThreadContext(context);
        // The current item and position are captured now, because base will have moved on by the
        // time a worker thread runs the task.
        FocusIterator base = context.getCurrentIterator();
        final ManualIterator manualIterator = new ManualIterator(base.current(), base.position());
        manualIterator.setLengthFinder(lastPositionFinder);
        threadContext.setCurrentIterator(manualIterator);

        PipelineConfiguration pipe = context.getController().makePipelineConfiguration();
        pipe.setXPathContext(context);

        int attempts = 0;
        while (true) {
            try {
                // The result is grounded inside the task so that all evaluation, side effects
                // included, happens on the worker thread. A failure closes the iterator so the
                // executor stops accepting further work.
                final Future<GroundedValue> future = service.submit(() -> {
                    try {
                        return SequenceTool.toGroundedValue(action.iterate(threadContext));
                    } catch (XPathException err) {
                        // we need this to close all the other active threads.
                        close();
                        throw err;
                    } catch (UncheckedXPathException err) {
                        close();
                        throw err.getXPathException();
                    }
                });
                resultQueue.add(future);
                break;

            } catch (RejectedExecutionException err) {
                // If the service has been shut down, ignore the item; otherwise retry a limited number of times
                if (service.isShutdown()) {
                    return;
                } else {
                    // The pending update list retries up to 10 times after rejection, sleeping 2,
                    // 4, ... 1024 ms (about 2 s in total). After that the iterator is closed and
                    // the rejection is rethrown.
                    if(attempts++<10) {
                        try{
                            Thread.sleep(1<<attempts); // Increment delay for each attempt
                        } catch( InterruptedException interrupted ) {
                            close();
                            throw err;
                        }
                    } else {
                        close();
                        throw err;
                    }
                }
            }
        }
    }
}
