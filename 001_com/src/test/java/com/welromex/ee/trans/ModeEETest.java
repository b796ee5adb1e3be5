/*
 * Tests ModeEE rule-chain optimization. For chains of ten rules, optimizeRules gathers the tests
 * that rule patterns have in common into numbered preconditions and characteristics shared between
 * rules. A PreconditionMatcher built for a chain evaluates those preconditions against the context
 * item and caches each outcome by slot. Rules are built with mode.makeRule, linked by setNext and
 * registered as chains, and optimizeRules must run before the preconditions are read.
 */
package com.welromex.ee.trans;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.CompareToIntegerConstant;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.XPathContextMinor;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.AncestorQualifiedPattern;
import net.sf.saxon.pattern.BasePatternWithPredicate;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.rules.Rule;
import net.sf.saxon.trans.rules.RuleChain;
import net.sf.saxon.value.StringValue;

import org.junit.jupiter.api.Test;

class ModeEETest {

    /**
     * The mode is named "m" in no namespace.
     */
    private final ModeEE mode = new ModeEE(new StructuredQName("", NamespaceUri.NULL, "m"), null);
    /**
     * The element pattern that every ancestor-qualified pattern built by under refers to.
     */
    private final Pattern section = element();
    /**
     * code and level are two distinct attribute-axis expressions, and each is reused by every
     * predicate that refers to it.
     */
    private final Expression code = new AxisExpression(AxisInfo.ATTRIBUTE, null);
    private final Expression level = new AxisExpression(AxisInfo.ATTRIBUTE, null);

    private static Pattern element() {
        return new NodeTestPattern(NodeKindTest.ELEMENT);
    }

    private Pattern under(Pattern base, int axis) {
        return new AncestorQualifiedPattern(base, section, axis);
    }

    /**
     * Each call builds a new comparison on the shared code expression, with a codepoint comparer
     * set on it.
     */
    private Pattern codeIs(String value) {
        GeneralComparison gc = new GeneralComparison(code, Token.EQUALS, new StringLiteral(value));
        gc.setAtomicComparer(new GenericAtomicComparer(CodepointCollator.getInstance(), null));
        return new BasePatternWithPredicate(element(), gc);
    }

    /**
     * Builds an element pattern with an equality predicate comparing the level expression to an
     * integer constant.
     */
    private Pattern levelIs(long n) {
        return new BasePatternWithPredicate(element(), new CompareToIntegerConstant(level, Token.FEQ, n));
    }

    /**
     * Builds rules from the given patterns and links each one to the next. It then adds the chain,
     * headed by the first rule, to the mode's rule chains.
     */
    private List<RuleEE> chain(Pattern... patterns) {
        List<RuleEE> rules = new ArrayList<>();
        for (Pattern p : patterns) {
            // rules.size() gives each rule its position in the chain as its sequence number.
            RuleEE r = (RuleEE) mode.makeRule(p, null, 0, 0, 0, rules.size(), 0);
            if (!rules.isEmpty()) {
                rules.get(rules.size() - 1).setNext(r);
            }
            rules.add(r);
        }
        mode.getRuleChains().add(new RuleChain(rules.get(0)));
        return rules;
    }

    /**
     * Ten rules: two parent-qualified, one ancestor-qualified, two code "red", one code "blue",
     * level 3, level 4, a parent-qualified code "blue" and a plain element.
     */
    private List<RuleEE> tenRules() {
        return chain(under(element(), AxisInfo.PARENT), under(element(), AxisInfo.PARENT),
                under(element(), AxisInfo.ANCESTOR), codeIs("red"), codeIs("red"), codeIs("blue"),
                levelIs(3), levelIs(4), under(codeIs("blue"), AxisInfo.PARENT), element());
    }

    @Test
    void rulesOfLongChainsSharePreconditionsAndCharacteristics() {
        List<RuleEE> r = tenRules();
        chain(codeIs("red"), codeIs("red"), codeIs("red"), codeIs("red"), codeIs("red"),
                codeIs("red"), codeIs("red"), codeIs("red"), codeIs("red"));
        // The second chain has only nine rules.
        mode.optimizeRules();

        ModeEE.RuleChainOptimizationData data =
                (ModeEE.RuleChainOptimizationData) mode.getRuleChains().get(0).optimizationData;
        // Six distinct preconditions with slots 0 to 5: parent, ancestor, red, blue, level 3 and
        // level 4.
        assertEquals(6, data.preconditions.size());
        for (int i = 0; i < 6; i++) {
            assertEquals(i, data.preconditions.get(i).slotNumber);
        }
        assertEquals(Set.of(0, 1, 2, 3),
                data.characteristics.stream().map(Characteristic::getSlotNumber).collect(Collectors.toSet()));
        // Rules with the same kind of test share the same precondition object, while r.get(0) and
        // r.get(2) differ because the parent and ancestor axes differ.
        assertSame(r.get(0).getPreconditions().get(0), r.get(1).getPreconditions().get(0));
        assertNotEquals(r.get(0).getPreconditions(), r.get(2).getPreconditions());
        assertSame(r.get(3).getPreconditions().get(0), r.get(4).getPreconditions().get(0));
        assertNotEquals(r.get(3).getPreconditions(), r.get(5).getPreconditions());
        assertNotEquals(r.get(6).getPreconditions(), r.get(7).getPreconditions());
        // r.get(8) combines the parent-qualified precondition with the blue-code one, and the
        // plain element in r.get(9) has none.
        assertEquals(List.of(r.get(0).getPreconditions().get(0), r.get(5).getPreconditions().get(0)),
                r.get(8).getPreconditions());
        assertTrue(r.get(9).getPreconditions().isEmpty());
        // The nine-rule chain gets no optimization data.
        assertFalse(mode.getRuleChains().get(1).hasOptimizationData());
    }

    @Test
    void orderingComparisonWithAnIntegerGetsNoEqualityPrecondition() {
        // A greater-than comparison with an integer; eight plain elements pad this chain to ten
        // rules.
        Pattern above = new BasePatternWithPredicate(element(), new CompareToIntegerConstant(level, Token.FGT, 3));
        List<RuleEE> r = chain(above, levelIs(3), element(), element(), element(), element(), element(), element(),
                element(), element());
        mode.optimizeRules();
        // Only the equality comparison in r.get(1) gets a precondition; the greater-than
        // comparison in r.get(0) gets none.
        assertTrue(r.get(0).getPreconditions().isEmpty());
        assertFalse(r.get(1).getPreconditions().isEmpty());
    }

    @Test
    void preconditionRejectsItemThatCannotMatchAndCachesOutcome() throws XPathException {
        List<RuleEE> r = tenRules();
        mode.optimizeRules();
        // The context item is a string, which no element pattern can match.
        XPathContextMinor context = new XPathContextMinor(null);
        context.setContextItem(new StringValue("not a node"));
        PreconditionMatcher matcher = (PreconditionMatcher) mode.makeRuleSearchState(mode.getRuleChains().get(0), context);

        // Checking r.get(8) records slot 0 as FALSE and leaves slot 3 UNKNOWN.
        assertFalse(matcher.checkPreconditions(r.get(8)));
        assertEquals(Precondition.PRECONDITION_FALSE, matcher.getPreconditionState(0));
        assertEquals(Precondition.PRECONDITION_UNKNOWN, matcher.getPreconditionState(3));
        // r.get(1) and r.get(2) are rejected too, r.get(1) through the cached FALSE.
        assertFalse(matcher.checkPreconditions(r.get(1)));
        assertFalse(matcher.checkPreconditions(r.get(2)));
        // With slot 2 forced to true, r.get(3) passes from the cache even though the item is a
        // string. r.get(9) passes because it has no preconditions.
        matcher.setPreconditionState(2, true);
        assertTrue(matcher.checkPreconditions(r.get(3)));
        assertTrue(matcher.checkPreconditions(r.get(9)));
    }
}
