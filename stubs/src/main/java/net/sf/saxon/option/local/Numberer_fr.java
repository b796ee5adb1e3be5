// Stand-in for the engine's numberer for the language fr.
package net.sf.saxon.option.local;

import net.sf.saxon.expr.number.AbstractNumberer;

/**
 * Overrides nothing here; Saxon's subclass supplies its language's number and date words.
 */
public class Numberer_fr extends AbstractNumberer {
}
