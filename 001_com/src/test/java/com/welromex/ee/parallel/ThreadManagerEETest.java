/*
 * Tests the EE thread manager. Tasks are submitted to its counting completion service, and
 * waitForChildThreads blocks until every submitted task has finished. If a task's outcome holds an
 * XPathException, that exception is rethrown.
 */
package com.welromex.ee.parallel;

import static org.junit.jupiter.api.Assertions.*;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.trans.Outcome;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import net.sf.saxon.trans.XPathException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class ThreadManagerEETest {

    private final ThreadManagerEE manager =
            (ThreadManagerEE) new EnterpriseConfiguration().getMultithreadingFactory().makeThreadManager();

    @Test
    @Timeout(20)
    void waitsForEverySubmittedTask() throws Exception {
        CountingCompletionService<Outcome<Boolean>> service = manager.getCompletionService();
        // The latch holds all five tasks until after the uncompleted check, so that check cannot
        // race with the tasks finishing.
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger done = new AtomicInteger();
        for (int i = 0; i < 5; i++) {
            service.submit(() -> {
                release.await();
                done.incrementAndGet();
                return new Outcome<>(true);
            });
        }
        assertTrue(service.hasUncompletedTasks());
        release.countDown();
        // This returns only once all five tasks have run, so done is 5 and no tasks remain.
        manager.waitForChildThreads();
        assertEquals(5, done.get());
        assertFalse(service.hasUncompletedTasks());
    }

    @Test
    @Timeout(20)
    void rethrowsTheFailureOfAChildTask() throws Exception {
        // Waiting before anything is submitted must return without error.
        manager.waitForChildThreads();
        XPathException cause = new XPathException("boom", "FOER0000");
        manager.getCompletionService().submit(() -> new Outcome<>(true));
        manager.getCompletionService().submit(() -> new Outcome<>(cause));
        XPathException e = assertThrows(XPathException.class, manager::waitForChildThreads);
        // The thrown exception is the very one carried in the outcome, not a wrapper.
        assertSame(cause, e);
    }
}
