/*
 * Checks that StreamingAdjunct.makeStreamingAdjunct returns a LetExpressionAdjunct for a let
 * expression, and that this adjunct has no watch maker when the binding, the action and the let
 * itself are all stamped grounded and motionless.
 */
package com.welromex.ee.stream.adjunct;

import static org.junit.jupiter.api.Assertions.*;

import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.StringValue;

import org.junit.jupiter.api.Test;

class LetExpressionAdjunctTest {

    private final Configuration config = new Configuration();

    /**
     * Stamps the posture and sweep directly so no streamability analysis runs, and returns the
     * same expression so calls can be nested.
     */
    private static Expression motionless(Expression e) {
        Streamability.setPostureAndSweep(e, PostureAndSweep.GROUNDED_AND_MOTIONLESS);
        return e;
    }

    @Test
    void motionlessBindingAndActionNeedNoWatch() throws XPathException {
        LetExpression let = new LetExpression();
        let.setSequence(motionless(Literal.makeLiteral(new StringValue("a"))));
        let.setAction(motionless(Literal.makeLiteral(new StringValue("b"))));
        StreamingAdjunct adjunct = StreamingAdjunct.makeStreamingAdjunct(config, motionless(let));
        assertInstanceOf(LetExpressionAdjunct.class, adjunct);
        // In this all-motionless case, getWatchMaker(false) returns null.
        assertNull(adjunct.getWatchMaker(false));
    }
}
