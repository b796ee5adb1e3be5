// Stand-in for the engine's current group call.
package net.sf.saxon.functions;

import net.sf.saxon.expr.Expression;

public class CurrentGroupCall extends Expression {}
