// Stand-in for the engine's built in rules.
package net.sf.saxon.trans.rules;

public class BuiltInRules {
}
