package com.welromex.ee.parallel;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A CompletionService that keeps count of the tasks that have been submitted and whose results
 * have not yet been taken, so that a caller can wait for every outstanding task to finish.
 *
 * @param <V> the type of the result delivered by each task
 */

public class CountingCompletionService<V> {

    private final ExecutorCompletionService<V> completionService;
    private final AtomicInteger outstanding = new AtomicInteger(0);

    /**
     * Create a CountingCompletionService
     * @param executor the executor used to run the submitted tasks
     */

    public CountingCompletionService(Executor executor) {
        this.completionService = new ExecutorCompletionService<>(executor);
    }

    /**
     * Submit a task for execution
     * @param task the task to be executed
     * @return a Future representing the pending completion of the task
     */

    public Future<V> submit(Callable<V> task) {
        // The count is raised before the task can start, so hasUncompletedTasks never reports
        // false while a submitted task is still pending.
        outstanding.incrementAndGet();
        try {
            return completionService.submit(task);
        } catch (RuntimeException e) {
            // If the executor refuses the task, the count is restored, because no result will ever
            // arrive to be taken.
            outstanding.decrementAndGet();
            throw e;
        }
    }

    /**
     * Wait for the next task to complete, and remove it from the set of outstanding tasks
     * @return the Future representing the completed task
     * @throws InterruptedException if interrupted while waiting
     */

    public Future<V> take() throws InterruptedException {
        Future<V> future = completionService.take();
        // The count drops only once a result is actually taken. An interrupted take leaves the
        // count unchanged.
        outstanding.decrementAndGet();
        return future;
    }

    /**
     * Ask whether there are tasks that have been submitted and whose results have not yet been taken
     * @return true if at least one submitted task has not yet been taken
     */

    public boolean hasUncompletedTasks() {
        return outstanding.get() > 0;
    }
}
