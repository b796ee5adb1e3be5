// Stand-in for the engine's numberer for the language nl.
package net.sf.saxon.option.local;

import net.sf.saxon.expr.number.AbstractNumberer;

/**
 * Overrides nothing here; Saxon's subclass supplies its language's number and date words.
 */
public class Numberer_nl extends AbstractNumberer {
}
