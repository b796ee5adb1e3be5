package com.welromex.ee.parallel;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.trans.Outcome;

import java.io.Closeable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.elab.PushEvaluator;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.java.CleanerProxy;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.QuitParsingException;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.StringValue;

/**
 * This class is used to evaluate a push-mode expression, delivering the results
 * in an iterator. For this to be effective, the expression has to be evaluated in a separate thread,
 * using multiple-threading.
 */

public class PushToPull {

    private final PushEvaluator expression;
    private final XPathContext context;
    /**
     * The bounded capacity of 50 makes the provider block in put() once 50 items are unread, so it
     * never runs far ahead of the consumer.
     */
    private final BlockingQueue<Outcome<Item>> queue = new ArrayBlockingQueue<>(50);

    /**
     * The end marker is compared by reference in next(), so a "finished" string produced by the
     * expression itself is never mistaken for it.
     */
    private static final Item STOPPER = StringValue.bmp("finished");

    /**
     * Create a PushToPull object - a wrapper that allows a push-mode expression to be evaluated
     * as if it were a pull-mode expression (which it does by delivering the results of the push
     * evaluation into a queue, and then offering the contents of that queue as a sequence)
     * @param expression the expression to be evaluated
     * @param context the XPath dynamic context
     */

    public PushToPull(PushEvaluator expression, XPathContext context) {
        this.expression = expression;
        this.context = context;
    }

    private static class QueueWriter extends SequenceWriter {

        private final BlockingQueue<Outcome<Item>> queue;

        public QueueWriter(BlockingQueue<Outcome<Item>> queue, PipelineConfiguration pipe) {
            super(pipe);
            this.queue = queue;
        }

        @Override
        public void write(Item item) throws XPathException {
            // The consumer's close() interrupts this thread. The exception unwinds the push
            // evaluation, and the true flag tells Provider the consumer has already stopped
            // reading.
            if (Thread.currentThread().isInterrupted()) {
                // we cancel this thread by throwing an exception
                throw new QuitParsingException(true);
            }
            try {
                queue.put(new Outcome<>(item));
            } catch (InterruptedException e) {
                // Interrupted while blocked on a full queue; this is the same consumer-initiated
                // stop.
                throw new QuitParsingException(true);
            }
        }

        public void notify(XPathException exception) {
            try {
                // Discarding unread items gives put() room and makes the error the next thing the
                // consumer sees.
                queue.clear();
                queue.put(new Outcome<>(exception));
            } catch (InterruptedException e) {
                System.err.println("Caught interruption");
            }

        }


    }

    // Runnable responsible for supplying the push-mode evaluator

    private static class Provider implements Runnable {

        private final XPathContext context;
        private final BlockingQueue<Outcome<Item>> queue;
        private final PushEvaluator expression;

        public Provider(PushEvaluator expression, BlockingQueue<Outcome<Item>> queue, XPathContext context) {
            this.expression = expression;
            this.queue = queue;
            this.context = context;
        }

        @Override
        public void run() {
            PipelineConfiguration pipe = context.getController().makePipelineConfiguration();
            pipe.setXPathContext(context);
            QueueWriter q = new QueueWriter(queue, pipe);
            try {
                TailCall tc = expression.processLeavingTail(new ComplexContentOutputter(q), context);
                Expression.dispatchTailCall(tc);
                q.write(STOPPER);
            } catch (QuitParsingException quit) {
                // If the quit did not come from the consumer, the consumer may still be waiting in
                // take() and needs the STOPPER to return.
                if (!quit.isNotifiedByConsumer()) {
                    // The STOPPER data item is used to unblock the consumer. But it's not needed if it
                    // called the notify() method to say that it was dropping out.
                    try {
                        q.write(STOPPER);
                    } catch (XPathException e) {
                        e.printStackTrace();
                    }
                }
                // otherwise ignore it
            } catch (XPathException err) {
                // The error travels through the queue so that it is rethrown on the consumer
                // thread, from next().
                q.notify(err);
            } catch (UncheckedXPathException err) {
                q.notify(err.getXPathException());
            }
        }
    };

    /**
     * Get a sequence iterator over the push-mode expression. This is done by evaluating the expression
     * in a separate thread; the results are added to a queue from where the iterator can read them.
     * If the consumer finds that it doesn't need all the results and closes the iterator, the
     * provider thread is terminated (using <code>interrupt()</code>). The provider thread also terminates
     * normally when there are no more items to be delivered.
     *
     * @return an iterator over the results of the expression.
     */

    public SequenceIterator getIterator() {
        EnterpriseConfiguration config = (EnterpriseConfiguration)context.getConfiguration();
        // The provider runs in its own thread; the returned iterator reads from the shared queue
        // on the caller's thread.
        Thread provider = config.getMultithreadingFactory().makeThread(new Provider(expression, queue, context));
        provider.start();
        return new PushToPullIterator(provider, queue, context);
    }

    private static class PushToPullIterator implements SequenceIterator, Closeable {

        private final Thread provider;
        private final BlockingQueue<Outcome<Item>> queue;
        private boolean allDone = false;
        private final CleanerProxy.CleanableProxy cleanable;

        public PushToPullIterator(Thread provider, BlockingQueue<Outcome<Item>>  queue, XPathContext context) {
            this.provider = provider;
            this.queue = queue;
            // The registered action interrupts the provider. If registration yields null, close()
            // interrupts the thread directly.
            cleanable = context.getConfiguration().registerCleanupAction(provider, getCleaningAction(provider));
        }

        @Override
        public Item next() {
            // Once the STOPPER has been read or close() has been called, nothing more is written,
            // so take() would block forever.
            if (allDone) {
                return null;
            }
            try {
                // Blocks until the provider delivers an item, the STOPPER or an error.
                Outcome<Item> next = queue.take();
                if (!next.isSuccess()) {
                    // An error raised on the provider thread is rethrown here, on the consumer
                    // thread.
                    XPathException xpe = XPathException.makeXPathException(next.getException());
                    throw new UncheckedXPathException(xpe);
                }
                Item item = next.getResult();
                if (item == STOPPER) {
                    allDone = true;
                    return null;
                }

                return item;
            } catch (InterruptedException e) {
                XPathException xpie = XPathException.makeXPathException(e);
                throw new UncheckedXPathException(xpie);
            }
        }

        @Override
        public void close() {
            // this is called by the consuming thread to force the provider thread to terminate
            allDone = true;
            if (cleanable != null) {
                // run the registered cleanup action, which interrupts the provider thread
                cleanable.clean();
            } else if (provider != null) {
                provider.interrupt();
            }
        }

        private static Runnable getCleaningAction(Thread provider) {
            return () -> provider.interrupt();
        }

    }

}
