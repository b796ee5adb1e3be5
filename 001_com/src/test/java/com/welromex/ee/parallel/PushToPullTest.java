/*
 * Checks that when the push evaluator given to PushToPull throws an unchecked XPath error, the
 * error reaches the consumer on its next call with the original message.
 */
package com.welromex.ee.parallel;

import static org.junit.jupiter.api.Assertions.*;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.elab.PushEvaluator;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class PushToPullTest {

    @Test
    @Timeout(20)
    void anUncheckedErrorOnTheProviderReachesTheConsumer() {
        PushEvaluator failing = (out, c) -> {
            throw new UncheckedXPathException(new XPathException("boom"));
        };
        SequenceIterator iter = new PushToPull(failing,
                new Controller(new EnterpriseConfiguration()).newXPathContext()).getIterator();
        // The timeout makes the test fail instead of hang if the consumer waits forever for items
        // that never arrive.
        UncheckedXPathException e = assertThrows(UncheckedXPathException.class, iter::next);
        assertEquals("boom", e.getXPathException().getMessage());
    }
}
