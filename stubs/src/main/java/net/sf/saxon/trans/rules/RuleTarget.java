// Stand-in for the engine's rule target.
package net.sf.saxon.trans.rules;

public interface RuleTarget {
}
