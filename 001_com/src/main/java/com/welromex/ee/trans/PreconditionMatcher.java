package com.welromex.ee.trans;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.rules.Rule;
import net.sf.saxon.trans.rules.RuleChain;
import net.sf.saxon.trans.rules.RuleSearchState;

/**
 * Extended data held in RuleSearchState when rule chains carry precondition optimization data
 */
public class PreconditionMatcher extends RuleSearchState {

    private final XPathContext context;
    private int[] preconditionState;
    private Object[] characteristics;

    /**
     * Without optimization data both arrays stay null, so any call to the precondition or
     * characteristic methods then throws NullPointerException.
     */
    public PreconditionMatcher(RuleChain chain, XPathContext context) {
        this.context = context;
        if (chain.hasOptimizationData()) {
            ModeEE.RuleChainOptimizationData data = (ModeEE.RuleChainOptimizationData)chain.optimizationData;
            // Both arrays start filled with zeros or nulls, meaning that nothing has been
            // evaluated for the node this matcher is handling.
            preconditionState = new int[data.preconditions.size()];
            characteristics = new Object[data.characteristics.size()];
        }
    }

    public int getPreconditionState(int slot) {
        return preconditionState[slot];
    }

    public void setPreconditionState(int slot, boolean value) {
        preconditionState[slot] = value ? Precondition.PRECONDITION_TRUE : Precondition.PRECONDITION_FALSE;
    }

    @Override
    public boolean checkPreconditions(Rule rule) throws XPathException {
        return ((RuleEE)rule).checkPreconditions(this);
    }

    /**
     * Get a characteristic of the current element, computing it and caching it if necessary
     * @param chic the characteristic required
     * @return the value, cached for future reuse
     * @throws XPathException if evaluation of the characteristic fails
     */

    public Object obtainCharacteristic(Characteristic chic) throws XPathException {
        // A null entry means the value has not been computed yet; if evaluate returns null, it is
        // computed again on every call.
        Object val = characteristics[chic.getSlotNumber()];
        if (val == null) {
            val = chic.evaluate(context);
            characteristics[chic.getSlotNumber()] = val;
        }
        return val;
    }
}
