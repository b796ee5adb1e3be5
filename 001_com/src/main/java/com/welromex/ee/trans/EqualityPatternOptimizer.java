/*
 * Turns a pattern predicate that compares an expression with a string literal using = or eq into a
 * string-hash precondition. The left operand becomes a GeneralComparisonOperand characteristic,
 * and the literal becomes a collation key produced by the comparison's own collator. Both
 * comparison kinds produce the same kind of precondition. The base pattern, where there is one, is
 * then handed back to the general optimizer.
 */
package com.welromex.ee.trans;

import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.ComparisonExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.ValueComparison;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.pattern.BasePatternWithPredicate;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.pattern.PatternWithPredicate;

/**
 * Optimizer that checks for patterns of the form X[@sel = "literal"] or X[@sel eq "literal"]
 */

public class EqualityPatternOptimizer extends PatternOptimizer {

    private static final EqualityPatternOptimizer THE_INSTANCE = new EqualityPatternOptimizer();

    public static EqualityPatternOptimizer getInstance() {
        return THE_INSTANCE;
    }

    @Override
    public boolean appliesTo(Pattern pattern) {
        if (pattern instanceof PatternWithPredicate) {
            Expression exp = ((PatternWithPredicate) pattern).getPredicate();
            if (exp instanceof ComparisonExpression) {
                // The literal must be on the right-hand side, so "red" = @color is not recognised,
                // and the singleton operator must be FEQ.
                if (exp instanceof GeneralComparison &&
                        ((ComparisonExpression) exp).getRhsExpression() instanceof StringLiteral &&
                        ((GeneralComparison) exp).getSingletonOperator() == Token.FEQ) {
                    return true;
                }
                // The same test is applied to value comparisons written with eq.
                if (exp instanceof ValueComparison &&
                        ((ComparisonExpression) exp).getRhsExpression() instanceof StringLiteral &&
                        ((ValueComparison) exp).getSingletonOperator() == Token.FEQ) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void process(RuleEE rule, Pattern pattern, Map<Precondition, List<RuleEE>> preconditions, Map<Characteristic, Characteristic> characteristics) {
        Expression exp = ((PatternWithPredicate) pattern).getPredicate();
        Expression lhs = ((ComparisonExpression) exp).getLhsExpression();
        // The same collator builds both the key from the literal and, later, the keys from the
        // runtime values. For @color = "red", the key comes from "red", and each @color value is
        // hashed the same way.
        StringCollator collator = ((ComparisonExpression) exp).getStringCollator();
        GeneralComparisonOperand chic = new GeneralComparisonOperand(collator, lhs);
        // The instance returned by allocateCharacteristic is used from here on;
        // GeneralComparisonOperand equality is decided by both the expression and the collator.
        chic = (GeneralComparisonOperand) allocateCharacteristic(characteristics, chic);
        AtomicMatchKey key = collator.getCollationKey(((StringLiteral)((ComparisonExpression) exp).getRhsExpression()).getString());
        Precondition.StringHashPrecondition p = new Precondition.StringHashPrecondition(chic, key, collator);
        addPrecondition(rule, preconditions, p);
        // Only BasePatternWithPredicate exposes a base pattern; other predicate patterns
        // contribute just this one precondition.
        if (pattern instanceof BasePatternWithPredicate) {
            final Pattern base = ((BasePatternWithPredicate) pattern).getBasePattern();
            GeneralPatternOptimizer.getInstance().process(rule, base, preconditions, characteristics);
        }
    }


}
