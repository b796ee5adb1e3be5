// Stand-in for the engine's rule set with warnings.
package net.sf.saxon.trans.rules;

public class RuleSetWithWarnings {
}
