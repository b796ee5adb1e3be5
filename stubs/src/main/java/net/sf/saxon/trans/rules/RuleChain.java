// Stand-in for the engine's rule chain.
package net.sf.saxon.trans.rules;

public class RuleChain {
}
