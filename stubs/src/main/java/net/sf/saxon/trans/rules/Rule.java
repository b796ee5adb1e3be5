// Stand-in for the engine's rule.
package net.sf.saxon.trans.rules;

public class Rule {
}
