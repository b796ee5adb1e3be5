// Stand-in for the engine's rule search state.
package net.sf.saxon.trans.rules;

public class RuleSearchState {
}
