/*
 * Maps each item of a base sequence on a pool of worker threads and hands the results back in
 * input order. The constructor submits a first window of items. Each next() call submits one more
 * input item and then waits on the oldest queued future, so results follow the order of
 * submission. A mapping that yields null is carried as a marker item and skipped. Once the input
 * is used up and the queue of futures is empty, the pool is shut down and null ends the sequence.
 */
package com.welromex.ee.parallel;

import com.welromex.ee.config.MultithreadingFactory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;

import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.expr.ItemMappingIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.ObjectValue;

public class MultithreadedItemMappingIterator extends ItemMappingIterator {

    private ExecutorService service;
    private BlockingQueue<Future<Item>> resultQueue = new LinkedBlockingQueue<>();

    private SequenceIterator dischargedIterator = null;

    public MultithreadedItemMappingIterator(SequenceIterator baseIterator, ItemMappingFunction action, MultithreadingFactory multithreadingFactory) throws XPathException {
        super(baseIterator, action);
        int maxThreads = getMaxThreads();
        service = multithreadingFactory.makeExecutorService(maxThreads);
        // With 4 processors the limit is 12; the pre-increment test lets j run from 1 to 11, so at
        // most 11 items are submitted before the first next().
        int limit = maxThreads * 3;
        int j = 0;
        try {
            while (++j < limit) {
                Item item = baseIterator.next();
                if (item == null) {
                    return;
                }
                mapOneItem(item);
            }
        } catch (UncheckedXPathException err) {
            // Shuts the pool down so tasks already submitted do not keep it running when
            // construction fails.
            close();
            throw err.getXPathException();
        }
    }

    protected int getMaxThreads() {
        int maxThreads = Runtime.getRuntime().availableProcessors();
        // Clamps the count to at least one thread.
        return maxThreads > 0 ? maxThreads : 1;
    }

    @Override
    public Item next() {
        if (dischargedIterator != null) {
            return dischargedIterator.next();
        }
        while (true) {
            final Item nextIn = getBaseIterator().next();
            try {
                if (nextIn != null) {
                    mapOneItem(nextIn);
                }
                // Futures leave the queue in the order they were added, which keeps the output in
                // input order; get() below blocks until that oldest task finishes.
                Future<Item> future = resultQueue.poll();
                if (future == null) {
                    service.shutdown();
                    return null;
                } else {
                    final Item result = future.get();
                    // A null mapping result produces no output item, so the loop moves on to the
                    // next future.
                    if (result instanceof NullItem) {
                        // ignore this null-valued result and call next()
                    } else {
                        return result;
                    }
                }
            } catch (InterruptedException e) {
                throw new UncheckedXPathException(new XPathException(e));
            } catch (ExecutionException | RejectedExecutionException e) {
                // A task's own XPathException is rethrown unwrapped; a failure whose message
                // contains "Shutting down" is passed over and the loop continues.
                final Throwable cause = e.getCause();
                if (cause instanceof XPathException) {
                    throw new UncheckedXPathException((XPathException) cause);
                } else if (e.getMessage().contains("Shutting down")) {
                    // it's OK
                } else {
                    throw new UncheckedXPathException(new XPathException(e));
                }
            }
        }
    }

    @Override
    public void close() {
        super.close();
        getBaseIterator().close();
        service.shutdown();
    }

    private void mapOneItem(Item itemToBeMapped) {
        ItemMappingFunction action = getMappingFunction();
        Future<Item> future = service.submit(
                () -> {
                    try {
                        Item out = action.mapItem(itemToBeMapped);
                        // A future's result is taken as an Item, so a null from the mapping is
                        // wrapped in a NullItem for next() to filter out.
                        if (out == null) {
                            return new NullItem(true);
                        } else {
                            return out;
                        }
                    } catch (UncheckedXPathException e) {
                        // Shutting the pool down on a mapping error makes later submissions fail
                        // with RejectedExecutionException.
                        service.shutdown();
                        throw e.getXPathException();
                    } catch (XPathException e) {
                        service.shutdown();
                        throw e;
                    }
                }
                );
        resultQueue.add(future);
    }

    private static class NullItem extends ObjectValue<Boolean> {
        public NullItem(Boolean success) {
            super(success);
        }
    }
}
