// Stand-in for the engine's rule manager.
package net.sf.saxon.trans.rules;

public class RuleManager {
}
