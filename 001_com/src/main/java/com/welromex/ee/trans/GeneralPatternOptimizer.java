/*
 * Sends a rule's pattern to the first of four specialised optimizers whose appliesTo accepts it.
 * Those optimizers call back into this one with the base pattern, so a nested pattern is handled
 * one layer at a time and each layer can add a precondition to the same rule.
 */
package com.welromex.ee.trans;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.saxon.pattern.Pattern;

/**
 * The GeneralPatternOptimizer goes through a list of possible optimization plans for a pattern,
 * in order of priority, applying the first one that is applicable.
 */

public class GeneralPatternOptimizer extends PatternOptimizer {

    /**
     * Order matters: a pattern accepted by more than one optimizer is handled only by the earliest
     * in this list.
     */
    private static final List<PatternOptimizer> patternOptimizers = new ArrayList<>();

    static {
        patternOptimizers.add(EqualityPatternOptimizer.getInstance());
        patternOptimizers.add(ContainsTokenPatternOptimizer.getInstance());
        patternOptimizers.add(IntEqualityPatternOptimizer.getInstance());
        patternOptimizers.add(AncestorPatternOptimizer.getInstance());
    }

    private static final GeneralPatternOptimizer THE_INSTANCE = new GeneralPatternOptimizer();

    public static GeneralPatternOptimizer getInstance() {
        return THE_INSTANCE;
    }

    @Override
    public boolean appliesTo(Pattern pattern) {
        // This accepts everything, but it is not in its own list, so dispatch never loops back to
        // itself.
        return true;
    }

    @Override
    public void process(RuleEE rule, Pattern pattern, Map<Precondition, List<RuleEE>> preconditions, Map<Characteristic, Characteristic> characteristics) {
        for (PatternOptimizer optimizer : patternOptimizers) {
            if (optimizer.appliesTo(pattern)) {
                optimizer.process(rule, pattern, preconditions, characteristics);
                // At most one optimizer runs per layer; if none applies, this pattern adds no
                // precondition.
                return;
            }
        }
    }
}
