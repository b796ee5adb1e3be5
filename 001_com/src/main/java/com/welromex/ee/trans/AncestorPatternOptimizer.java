/*
 * Turns patterns that have an upper pattern over an upwards axis, such as A/B or A//B, into rule
 * preconditions. The upper part becomes a boolean precondition built on an AncestorCharacteristic,
 * and the base part is handed back to the general optimizer. A single shared instance is used.
 */
package com.welromex.ee.trans;

import java.util.List;
import java.util.Map;

import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.pattern.AncestorQualifiedPattern;
import net.sf.saxon.pattern.Pattern;

/**
 * Optimize a pattern of the form A[cond]/B or A[cond]//B where the [cond] part is able to be optimized
 * using a conditional rule firing
 */

public class AncestorPatternOptimizer extends PatternOptimizer {

    private static final AncestorPatternOptimizer THE_INSTANCE = new AncestorPatternOptimizer();

    public static AncestorPatternOptimizer getInstance() {
        return THE_INSTANCE;
    }

    @Override
    public boolean appliesTo(Pattern pattern) {
        // This accepts every AncestorQualifiedPattern, whether or not the upper pattern has a
        // predicate.
        return (pattern instanceof AncestorQualifiedPattern);
    }

    @Override
    public void process(RuleEE rule, Pattern pattern, Map<Precondition, List<RuleEE>> preconditions, Map<Characteristic, Characteristic> characteristics) {
        Pattern anc = ((AncestorQualifiedPattern) pattern).getUpperPattern();
        // Any axis other than PARENT selects the ancestor-walking mode of the characteristic.
        boolean isParent = (((AncestorQualifiedPattern) pattern).getUpwardsAxis() == AxisInfo.PARENT);
        AncestorCharacteristic chic = new AncestorCharacteristic(anc, isParent);
        // The instance returned by allocateCharacteristic, not chic, is the one wrapped in the
        // precondition.
        AncestorCharacteristic chic2 = (AncestorCharacteristic) allocateCharacteristic(characteristics, chic);
        final Precondition.BooleanPrecondition p = new Precondition.BooleanPrecondition(chic2);
        addPrecondition(rule, preconditions, p);
        final Pattern base = ((AncestorQualifiedPattern) pattern).getBasePattern();
        // The base pattern is optimized again, so a predicate on the lower step can add a further
        // precondition to the same rule.
        GeneralPatternOptimizer.getInstance().process(rule, base, preconditions, characteristics);
    }
}
