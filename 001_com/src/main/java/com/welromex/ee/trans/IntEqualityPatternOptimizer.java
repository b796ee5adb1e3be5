/*
 * Handles pattern predicates that test an expression for equality with an integer constant. The
 * left operand becomes a NumericComparisonOperand characteristic, and the constant becomes the key
 * of a numeric-comparison precondition on the rule. Any base pattern is then handed back to the
 * general optimizer, so outer layers can add their own preconditions.
 */
package com.welromex.ee.trans;

import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.CompareToIntegerConstant;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.pattern.BasePatternWithPredicate;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.pattern.PatternWithPredicate;

/**
 * Optimizer that checks for patterns whose predicate compares an expression
 * with an integer constant, for example X[expr eq integer].
 */

public class IntEqualityPatternOptimizer extends PatternOptimizer {

    private static final IntEqualityPatternOptimizer THE_INSTANCE = new IntEqualityPatternOptimizer();

    public static IntEqualityPatternOptimizer getInstance() {
        return THE_INSTANCE;
    }

    @Override
    public boolean appliesTo(Pattern pattern) {
        if (pattern instanceof PatternWithPredicate) {
            Expression exp = ((PatternWithPredicate) pattern).getPredicate();
            // Qualifies only when the predicate is an equality CompareToIntegerConstant; any other
            // predicate shape falls through to the next optimizer.
            return exp instanceof CompareToIntegerConstant
                    && ((CompareToIntegerConstant) exp).getSingletonOperator() == Token.FEQ;
        }
        return false;
    }

    @Override
    public void process(RuleEE rule, Pattern pattern, Map<Precondition, List<RuleEE>> preconditions, Map<Characteristic, Characteristic> characteristics) {
        Expression exp = ((PatternWithPredicate) pattern).getPredicate();
        Expression lhs = ((CompareToIntegerConstant) exp).getLhsExpression();
        NumericComparisonOperand chic = new NumericComparisonOperand(lhs);
        // The instance returned by allocateCharacteristic, not the one just built, is what the
        // precondition refers to.
        chic = (NumericComparisonOperand) allocateCharacteristic(characteristics, chic);
        // The comparand is read directly as a long; X[@n eq 3] gives key 3, paired with the
        // characteristic for @n.
        long key = ((CompareToIntegerConstant) exp).getComparand();
        Precondition.NumericComparisonPrecondition p = new Precondition.NumericComparisonPrecondition(chic, key);
        addPrecondition(rule, preconditions, p);
        // Only BasePatternWithPredicate exposes a base pattern; for other predicate patterns, this
        // equality test is the only precondition added.
        if (pattern instanceof BasePatternWithPredicate) {
            final Pattern base = ((BasePatternWithPredicate) pattern).getBasePattern();
            GeneralPatternOptimizer.getInstance().process(rule, base, preconditions, characteristics);
        }
    }

}
