package com.welromex.ee.trans;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.saxon.pattern.Pattern;

/**
 * A PatternOptimizer recognizes one shape of match pattern and decomposes it into preconditions
 * that can be tested, and shared between rules, before the full pattern is matched.
 */

public abstract class PatternOptimizer {

    /**
     * Ask whether this optimizer can handle a pattern
     * @param pattern the pattern of a template rule, or a part of it
     * @return true if {@link #process} can be applied to the pattern
     */

    public abstract boolean appliesTo(Pattern pattern);

    /**
     * Decompose a pattern into preconditions and attach them to the rule
     * @param rule the rule whose pattern is being optimized
     * @param pattern the pattern (or the part of it) being processed
     * @param preconditions the preconditions found so far for the rule chain, each with the rules
     *                      that depend on it
     * @param characteristics the characteristics found so far for the rule chain
     */

    public abstract void process(RuleEE rule, Pattern pattern, Map<Precondition, List<RuleEE>> preconditions,
                                 Map<Characteristic, Characteristic> characteristics);

    /**
     * Find the characteristic that is already in use and equal to the one supplied, or register
     * the one supplied if there is none. This means that rules computing the same value share one
     * characteristic, which is then evaluated only once for each node.
     * @param characteristics the characteristics in use
     * @param chic the characteristic wanted
     * @return the equal characteristic already registered, or chic itself
     */

    protected Characteristic allocateCharacteristic(Map<Characteristic, Characteristic> characteristics, Characteristic chic) {
        // Lookup uses equals and hashCode, so two characteristics built separately for the same
        // value resolve to the first one registered.
        Characteristic existing = characteristics.get(chic);
        if (existing != null) {
            return existing;
        }
        // The slot is the map size before insertion, so slots run 0, 1, 2 in order of first
        // registration; the third distinct characteristic gets slot 2.
        chic.setSlotNumber(characteristics.size());
        characteristics.put(chic, chic);
        return chic;
    }

    /**
     * Attach a precondition to a rule. A precondition equal to one already in use is shared with
     * the rules that use it, so that it is tested only once for each node.
     * @param rule the rule
     * @param preconditions the preconditions in use, each with the rules that depend on it
     * @param p the precondition wanted
     */

    protected void addPrecondition(RuleEE rule, Map<Precondition, List<RuleEE>> preconditions, Precondition p) {
        Precondition shared = p;
        // The existing key object is looked up so that the rule holds the registered instance,
        // which carries the slot number, rather than the equal copy supplied.
        for (Precondition q : preconditions.keySet()) {
            if (q.equals(p)) {
                shared = q;
                break;
            }
        }
        List<RuleEE> rules = preconditions.get(shared);
        if (rules == null) {
            // The slot is assigned only when the precondition is new, giving dense slots in order
            // of first use.
            shared.setSlotNumber(preconditions.size());
            rules = new ArrayList<>();
            preconditions.put(shared, rules);
        }
        // The rule is appended on every call, with no check for duplicates.
        rules.add(rule);
        rule.addPrecondition(shared);
    }
}
