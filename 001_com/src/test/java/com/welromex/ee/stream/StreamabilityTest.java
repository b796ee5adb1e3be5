/*
 * Tests Streamability.generalStreamabilityRules, which combines the postures and sweeps already
 * stamped on operand expressions into one PostureAndSweep for a parent expression. When streaming
 * is impossible it appends an explanation to a reasons list. Each case builds operands under one
 * shared ContextItemExpression target with a fixed striding focus, so results depend only on the
 * operand roles and stamped values. The tests also check getConsumingOperand, the combinedPosture
 * table and the ordering of sweeps in wider.
 */
package com.welromex.ee.stream;

import static org.junit.jupiter.api.Assertions.*;

import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.pattern.ItemTypePattern;
import net.sf.saxon.pattern.MultipleNodeKindTest;
import net.sf.saxon.type.UType;

import org.junit.jupiter.api.Test;

class StreamabilityTest {

    /**
     * An operand role with no flags and absorption usage, used for an operand the parent consumes
     * whole.
     */
    private static final OperandRole ABSORB = new OperandRole(0, OperandUsage.ABSORPTION);
    /**
     * A role flagged as a member of a choice group, with transmission usage; operands that share
     * this flag are combined as alternatives.
     */
    private static final OperandRole CHOICE = new OperandRole(OperandRole.IN_CHOICE_GROUP, OperandUsage.TRANSMISSION);

    /**
     * A striding context item of parent-node type, passed as the focus to every combine call.
     */
    private final ContextItemStaticInfoEE focus =
            new ContextItemStaticInfoEE(MultipleNodeKindTest.PARENT_NODE, false, Posture.STRIDING);
    /**
     * Collects reasons across every combine call in one test, so each index follows the order in
     * which failing combines ran.
     */
    private final List<String> reasons = new ArrayList<>();
    /**
     * The parent of every operand built in combine. Its retained static context is set in the
     * constructor because the test later turns on backwards compatibility through it.
     */
    private final Expression target = new ContextItemExpression();

    StreamabilityTest() {
        target.setRetainedStaticContext(new RetainedStaticContext());
    }

    /**
     * Builds a pattern expression of the given node kind and stamps its posture and sweep
     * directly, so the rules read these values without running any analysis.
     */
    private static Expression operand(Posture posture, Sweep sweep, UType type) {
        Expression e = new ItemTypePattern(new MultipleNodeKindTest(type));
        Streamability.setPostureAndSweep(e, new PostureAndSweep(posture, sweep));
        return e;
    }

    private static Expression elements(Posture posture, Sweep sweep) {
        return operand(posture, sweep, UType.ELEMENT);
    }

    /**
     * Arguments alternate role and child, for example combine(INSPECT, a, SAME_FOCUS_ACTION, b)
     * builds two operands. An odd count overruns the array, and a swapped pair fails the casts.
     */
    private PostureAndSweep combine(Object... roleAndChild) {
        List<Operand> operands = new ArrayList<>();
        for (int i = 0; i < roleAndChild.length; i += 2) {
            operands.add(new Operand(target, (Expression) roleAndChild[i + 1], (OperandRole) roleAndChild[i]));
        }
        return Streamability.generalStreamabilityRules(target, operands, focus, reasons);
    }

    private static PostureAndSweep ps(Posture posture, Sweep sweep) {
        return new PostureAndSweep(posture, sweep);
    }

    @Test
    void generalRulesCombineOperandPosturesAndSweeps() {
        Expression striding = elements(Posture.STRIDING, Sweep.MOTIONLESS);
        // An inspected grounded operand together with a striding same-focus operand gives striding
        // and motionless: the same-focus action supplies the posture.
        assertEquals(ps(Posture.STRIDING, Sweep.MOTIONLESS), combine(OperandRole.INSPECT,
                elements(Posture.GROUNDED, Sweep.MOTIONLESS), OperandRole.SAME_FOCUS_ACTION, striding));
        // Absorbing a striding element operand makes the result grounded and consuming, and so
        // does inspecting a crawling consuming one.
        assertEquals(ps(Posture.GROUNDED, Sweep.CONSUMING), combine(ABSORB, elements(Posture.STRIDING, Sweep.MOTIONLESS)));
        assertEquals(ps(Posture.GROUNDED, Sweep.CONSUMING), combine(OperandRole.INSPECT, elements(Posture.CRAWLING, Sweep.CONSUMING)));
        // Absorbing striding attribute nodes leaves the sweep motionless, unlike the element case
        // above.
        assertEquals(ps(Posture.GROUNDED, Sweep.MOTIONLESS), combine(ABSORB, operand(Posture.STRIDING, Sweep.MOTIONLESS, UType.ATTRIBUTE)));
        // With no operands at all, the result is grounded and motionless.
        assertEquals(ps(Posture.GROUNDED, Sweep.MOTIONLESS), combine());
        // None of the streamable cases above adds a reason.
        assertTrue(reasons.isEmpty(), reasons.toString());

        Expression grounded = elements(Posture.GROUNDED, Sweep.MOTIONLESS);
        GeneralComparison gc = new GeneralComparison(grounded, Token.EQUALS, striding);
        // Of a grounded and a striding operand, the striding one is returned as the consuming
        // operand.
        assertSame(striding, Streamability.getConsumingOperand(gc).getChildExpression());
        // With a plain context item expression as the right operand, no consuming operand is found
        // and null is returned.
        assertNull(Streamability.getConsumingOperand(new GeneralComparison(grounded, Token.EQUALS, new ContextItemExpression())));
    }

    @Test
    void operandsThatCannotStreamMakeTargetRoamingWithReason() {
        // Five ways to fail: two consuming same-focus operands, an absorbed climbing operand, a
        // navigated operand, a higher-order absorbing operand and an inspected roaming operand.
        PostureAndSweep[] results = {
                combine(OperandRole.SAME_FOCUS_ACTION, elements(Posture.CRAWLING, Sweep.CONSUMING),
                        OperandRole.SAME_FOCUS_ACTION, elements(Posture.STRIDING, Sweep.CONSUMING)),
                combine(ABSORB, elements(Posture.CLIMBING, Sweep.MOTIONLESS)),
                combine(OperandRole.NAVIGATE, elements(Posture.STRIDING, Sweep.MOTIONLESS)),
                combine(new OperandRole(OperandRole.HIGHER_ORDER, OperandUsage.ABSORPTION), elements(Posture.STRIDING, Sweep.MOTIONLESS)),
                combine(OperandRole.INSPECT, elements(Posture.ROAMING, Sweep.MOTIONLESS))
        };
        for (PostureAndSweep result : results) {
            assertEquals(PostureAndSweep.ROAMING_AND_FREE_RANGING, result);
        }
        // Five failures give four reasons. Reasons 0 to 3 belong to the first four cases in order,
        // and the inspected roaming operand adds none.
        assertEquals(4, reasons.size(), reasons.toString());
        assertTrue(reasons.get(0).startsWith("There is more than one consuming operand: {ItemTypePattern} and {ItemTypePattern}"), reasons.get(0));
        assertTrue(reasons.get(1).contains("climbing posture"), reasons.get(1));
        assertTrue(reasons.get(2).contains("arbitrary navigation"), reasons.get(2));
        // The higher-order absorbing operand yields the repeated-evaluation reason.
        assertEquals("A consuming operand is evaluated repeatedly", reasons.get(3));

        // Turning on backwards compatibility makes even an empty operand list roaming, and the
        // fifth reason is added at index 4.
        target.getRetainedStaticContext().setBackwardsCompatibility(true);
        assertEquals(PostureAndSweep.ROAMING_AND_FREE_RANGING, combine());
        assertEquals("Instructions with effective version='1.0' are not streamable", reasons.get(4));
    }

    @Test
    void choiceGroupsUniteTheirPosturesAndWidestSweep() {
        // Choice members that are striding, grounded and crawling unite to crawling, and their
        // sweep is the widest one present, consuming.
        assertEquals(ps(Posture.CRAWLING, Sweep.CONSUMING), combine(CHOICE, elements(Posture.STRIDING, Sweep.CONSUMING),
                CHOICE, elements(Posture.GROUNDED, Sweep.MOTIONLESS), CHOICE, elements(Posture.CRAWLING, Sweep.MOTIONLESS)));
        // A consuming member of a choice group alongside an absorbed operand fails. JUnit gives
        // each test a fresh list, so this reason is at index 0.
        assertEquals(PostureAndSweep.ROAMING_AND_FREE_RANGING, combine(CHOICE, elements(Posture.STRIDING, Sweep.CONSUMING),
                ABSORB, elements(Posture.STRIDING, Sweep.MOTIONLESS)));
        assertTrue(reasons.get(0).startsWith("There is a consuming operand in a test condition"), reasons.get(0));

        // The empty set and the set holding only grounded both give grounded; adding grounded to
        // climbing or striding changes nothing.
        assertEquals(Posture.GROUNDED, Streamability.combinedPosture(EnumSet.noneOf(Posture.class)));
        assertEquals(Posture.GROUNDED, Streamability.combinedPosture(EnumSet.of(Posture.GROUNDED)));
        assertEquals(Posture.CLIMBING, Streamability.combinedPosture(EnumSet.of(Posture.GROUNDED, Posture.CLIMBING)));
        assertEquals(Posture.STRIDING, Streamability.combinedPosture(EnumSet.of(Posture.GROUNDED, Posture.STRIDING)));
        // Striding and crawling together give crawling, while climbing mixed with striding or
        // crawling gives roaming.
        assertEquals(Posture.CRAWLING, Streamability.combinedPosture(EnumSet.of(Posture.GROUNDED, Posture.STRIDING, Posture.CRAWLING)));
        assertEquals(Posture.ROAMING, Streamability.combinedPosture(EnumSet.of(Posture.CLIMBING, Posture.STRIDING)));
        assertEquals(Posture.ROAMING, Streamability.combinedPosture(EnumSet.of(Posture.CLIMBING, Posture.CRAWLING)));
        // wider is symmetric and orders motionless below consuming below free-ranging.
        assertEquals(Sweep.CONSUMING, Streamability.wider(Sweep.MOTIONLESS, Sweep.CONSUMING));
        assertEquals(Sweep.CONSUMING, Streamability.wider(Sweep.CONSUMING, Sweep.MOTIONLESS));
        assertEquals(Sweep.FREE_RANGING, Streamability.wider(Sweep.CONSUMING, Sweep.FREE_RANGING));
        assertEquals(Sweep.FREE_RANGING, Streamability.wider(Sweep.FREE_RANGING, Sweep.MOTIONLESS));
    }
}
