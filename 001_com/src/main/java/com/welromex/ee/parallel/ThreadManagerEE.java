package com.welromex.ee.parallel;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.trans.Outcome;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.trans.XPathException;

/**
 * This component of the dynamic evaluation context is used when multi-threading is enabled.
 * It manages the creation of child threads
 */

public class ThreadManagerEE extends XPathContextMajor.ThreadManager {

    private final EnterpriseConfiguration config;
    private ExecutorService executorService = null;
    private CountingCompletionService<Outcome<Boolean>> completionService = null;

    /**
     * Create a ThreadManagerEE
     * @param config the Saxon configuration
     */

    public ThreadManagerEE(EnterpriseConfiguration config) {
        this.config = config;
    }

    /**
     * Get the CompletionService used to manage the evaluation of result documents
     * @return the CompletionService.
     */

    public CountingCompletionService<Outcome<Boolean>> getCompletionService() {
        // Unlocked check first; activate() rechecks under the lock, so concurrent first callers
        // create only one executor.
        if (completionService == null) {
            activate();
        }
        return completionService;
    }

    /**
     * Create the ExecutorService and CompletionService used within this dynamic context
     */

    private synchronized void activate() {
        if (completionService == null) {
            int threads = config.getResultDocumentThreadsLimit();
            // A limit below 1 is raised to 1; for example, a limit of 0 still gives one thread.
            if (threads < 1) {
                threads = 1;
            }
            executorService = config.getMultithreadingFactory().makeExecutorService(threads);
            // When the pool rejects a task, the submitting thread runs it itself. This applies
            // only when the factory returns a ThreadPoolExecutor.
            if (executorService instanceof ThreadPoolExecutor) {
                ((ThreadPoolExecutor)executorService).setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
            }
            completionService = new CountingCompletionService<>(executorService);
        }
    }

    /**
     * Wait for all child threads to finish
     * @throws XPathException if a dynamic error occurs on any of the child threads
     */

    @Override
    public synchronized void waitForChildThreads() throws XPathException {
        // Nothing was ever submitted, so there is nothing to wait for.
        if (executorService == null) {
            return; // we never created it, so just return
        }
        try {
            // wait for all the child threads (outputting in parallel) to complete
            while (completionService.hasUncompletedTasks()) {
                Future<Outcome<Boolean>> future = completionService.take();
                Outcome<Boolean> result = future.get();
                if (!result.isSuccess()) {
                    Exception e = result.getException();
                    if (!(e instanceof XPathException)) {
                        e.printStackTrace();
                    }
                    throw XPathException.makeXPathException(e);
                }
            }
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            throw new XPathException(e);
        } finally {
            // The pool is always shut down, even after a failure. Tasks still running after the
            // 10-second wait are left running and are reported on stderr.
            executorService.shutdown();
            try {
                boolean finished = awaitTermination();
                if (!finished) {
                    System.err.println("Some child xsl:result-document threads have not finished");
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean awaitTermination() throws InterruptedException {
        return executorService.awaitTermination(10, TimeUnit.SECONDS);
    }

}
