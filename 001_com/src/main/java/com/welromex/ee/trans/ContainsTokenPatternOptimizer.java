/*
 * Recognises pattern predicates of the form contains(expr, " token ") that are compiled under the
 * codepoint default collation. Such a predicate becomes a string-hash precondition on the rule:
 * the trimmed token is the key, and the first argument is wrapped in a token-matching
 * characteristic. The appliesTo method checks this shape, and process casts without checking
 * again, so process relies on appliesTo having returned true.
 */
package com.welromex.ee.trans;

import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.functions.Contains;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.pattern.BasePatternWithPredicate;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.pattern.PatternWithPredicate;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.value.Whitespace;

/**
 * Optimizer that checks for patterns of the form X[contains(Y, " literal ")]. This is
 * a popular idiom which we can optimize.
 */

public class ContainsTokenPatternOptimizer extends PatternOptimizer {

    private static final ContainsTokenPatternOptimizer THE_INSTANCE = new ContainsTokenPatternOptimizer();

    public static ContainsTokenPatternOptimizer getInstance() {
        return THE_INSTANCE;
    }

    @Override
    public boolean appliesTo(Pattern pattern) {
        if (pattern instanceof PatternWithPredicate) {
            Expression exp = ((PatternWithPredicate) pattern).getPredicate();
            // The isCallOn test is what makes the cast to SystemFunctionCall on the next line
            // valid.
            if (exp.isCallOn(Contains.class)) {
                SystemFunctionCall call = (SystemFunctionCall) exp;
                // Only the two-argument form with a literal second argument is accepted. The
                // default collation must be codepoint, because the key is later built with
                // CodepointCollator.
                if (call.getArity() == 2 && call.getArg(1) instanceof StringLiteral &&
                        exp.getRetainedStaticContext().getDefaultCollationName().equals(NamespaceConstant.CODEPOINT_COLLATION_URI)) {
                    String contained = ((StringLiteral) call.getArg(1)).stringify();
                    // The literal must be one space, one or more non-space characters, then one
                    // space: " red " qualifies, while "red", " red", " a b " and "  red " do not.
                    return contained.matches(" [^ ]+ ");
                }
            }
        }
        return false;
    }

    @Override
    public void process(RuleEE rule, Pattern pattern, Map<Precondition, List<RuleEE>> preconditions,
                        Map<Characteristic, Characteristic> characteristics) {
        Expression exp = ((BasePatternWithPredicate) pattern).getPredicate();
        SystemFunctionCall call = (SystemFunctionCall) exp;
        UnicodeString contained = ((StringLiteral) call.getArg(1)).getString();
        // Trimming turns " red " into "red", and that trimmed string is the value that gets hashed
        // into the key.
        UnicodeString token = Whitespace.trim(contained);
        TokenMatchOperand chic = new TokenMatchOperand(call.getArg(0));
        chic = (TokenMatchOperand) allocateCharacteristic(characteristics, chic);
        // This collator matches the codepoint default collation that appliesTo requires.
        StringCollator collator = CodepointCollator.getInstance();
        AtomicMatchKey key = collator.getCollationKey(token);
        Precondition.StringHashPrecondition p = new Precondition.StringHashPrecondition(chic, key, collator);
        // Only the contains predicate adds a precondition here; the base pattern is not passed on
        // for further optimization.
        addPrecondition(rule, preconditions, p);
    }


}
