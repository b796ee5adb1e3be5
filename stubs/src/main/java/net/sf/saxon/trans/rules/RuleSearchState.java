// Stand-in for the engine's rule search state.
package net.sf.saxon.trans.rules;

public class RuleSearchState {
    public boolean checkPreconditions(Rule rule) throws net.sf.saxon.trans.XPathException {
        return true;
    }
}
