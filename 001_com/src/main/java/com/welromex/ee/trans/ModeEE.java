package com.welromex.ee.trans;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.CompilerInfo;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.trans.rules.Rule;
import net.sf.saxon.trans.rules.RuleChain;
import net.sf.saxon.trans.rules.RuleSearchState;
import net.sf.saxon.trans.rules.RuleTarget;

/**
 * The mode made by the enterprise configuration. Its rules are {@link RuleEE} objects, which may
 * carry preconditions: when a rule chain is long enough, the patterns of its rules are decomposed
 * into preconditions and characteristics that are evaluated once per node and shared between the
 * rules, so that most rules can be rejected without matching their full pattern.
 *
 * <p>An enterprise mode also records the accumulators that apply to it when it is streamed.</p>
 */

public class ModeEE extends SimpleMode {

    /**
     * Rule chains shorter than this are searched rule by rule; the cost of evaluating
     * characteristics only pays off when many rules compete for the same nodes.
     */
    private static final int MIN_RULES_TO_OPTIMIZE = 10;

    private final CompilerInfo compilerInfo;
    /**
     * Null until setAccumulators is called, and the set is kept as passed.
     */
    private Set<? extends Accumulator> accumulators;

    /**
     * Create a mode
     * @param modeName the name of the mode
     * @param compilerInfo the compiler options in force when the mode is compiled
     */

    public ModeEE(StructuredQName modeName, CompilerInfo compilerInfo) {
        super(modeName);
        this.compilerInfo = compilerInfo;
    }

    /**
     * Get the compiler options in force when the mode was compiled
     * @return the compiler options
     */

    public CompilerInfo getCompilerInfo() {
        return compilerInfo;
    }

    /**
     * Set the accumulators that apply to this mode when it is streamed
     * @param accumulators the accumulators named in the mode's use-accumulators attribute
     */

    public void setAccumulators(Set<? extends Accumulator> accumulators) {
        this.accumulators = accumulators;
    }

    /**
     * Get the accumulators that apply to this mode when it is streamed
     * @return the accumulators, or null if none have been declared for the mode
     */

    public Set<? extends Accumulator> getAccumulators() {
        return accumulators;
    }

    /**
     * Make a rule for this mode. The rules of an enterprise mode can carry preconditions.
     */

    @Override
    public Rule makeRule(Pattern pattern, RuleTarget action, int precedence, int minImportPrecedence,
                         double priority, int sequence, int part) {
        // Every rule of this mode is a RuleEE. In optimizeRuleChain, rules of any other class are
        // passed over.
        return new RuleEE(pattern, action, precedence, minImportPrecedence, priority, sequence, part);
    }

    /**
     * Make the state used while searching a rule chain for the rule that matches a node. For a chain
     * carrying optimization data the state caches the preconditions and characteristics computed for
     * the node.
     */

    @Override
    public RuleSearchState makeRuleSearchState(RuleChain chain, XPathContext context) {
        // A matcher is made for every chain, including chains left without optimization data.
        return new PreconditionMatcher(chain, context);
    }

    /**
     * Once all the rules are known, attach preconditions to the rules of each chain that is long
     * enough to benefit.
     */

    @Override
    public void optimizeRules() {
        for (RuleChain chain : getRuleChains()) {
            // A chain of 9 rules is left as it is, while one of 10 or more is optimized.
            if (chain.getLength() >= MIN_RULES_TO_OPTIMIZE) {
                optimizeRuleChain(chain);
            }
        }
    }

    private void optimizeRuleChain(RuleChain chain) {
        // Insertion order keeps the slot numbers of the preconditions equal to their positions.
        Map<Precondition, List<RuleEE>> preconditions = new LinkedHashMap<>();
        // Equal characteristics found for different rules map to one entry, so each gets a single
        // slot. Their list order follows the hash map, not the rules.
        Map<Characteristic, Characteristic> characteristics = new HashMap<>();
        for (Rule r = chain.head(); r != null; r = r.getNext()) {
            if (r instanceof RuleEE) {
                // Both maps are new for each chain, so slot numbers are never shared between
                // chains.
                GeneralPatternOptimizer.getInstance().process((RuleEE) r, r.getPattern(), preconditions, characteristics);
            }
        }
        // When no precondition was found, the chain gets no optimization data and any
        // characteristics collected are discarded.
        if (!preconditions.isEmpty()) {
            chain.optimizationData = new RuleChainOptimizationData(
                    new ArrayList<>(preconditions.keySet()), new ArrayList<>(characteristics.keySet()));
        }
    }

    /**
     * The optimization data held by a rule chain: the preconditions attached to its rules and the
     * characteristics they are tested against. A {@link PreconditionMatcher} keeps one state slot for
     * each of them.
     */

    public static class RuleChainOptimizationData {

        public final List<Precondition> preconditions;
        public final List<Characteristic> characteristics;

        public RuleChainOptimizationData(List<Precondition> preconditions, List<Characteristic> characteristics) {
            // These are read-only views, so holders of this object cannot change the slot order
            // through it.
            this.preconditions = Collections.unmodifiableList(preconditions);
            this.characteristics = Collections.unmodifiableList(characteristics);
        }
    }
}
