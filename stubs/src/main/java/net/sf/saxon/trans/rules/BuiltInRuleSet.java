// Stand-in for the engine's built in rule set.
package net.sf.saxon.trans.rules;

public class BuiltInRuleSet {
}
