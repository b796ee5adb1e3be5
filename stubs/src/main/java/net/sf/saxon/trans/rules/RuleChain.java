// Stand-in for the engine's rule chain.
package net.sf.saxon.trans.rules;

public class RuleChain {
    public Object optimizationData;
    private Rule head;

    public RuleChain(Rule head) {
        this.head = head;
    }

    public Rule head() {
        return head;
    }

    public int getLength() {
        int n = 0;
        for (Rule r = head; r != null; r = r.getNext()) {
            n++;
        }
        return n;
    }

    public boolean hasOptimizationData() {
        return optimizationData != null;
    }
}
