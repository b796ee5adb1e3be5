// Stand-in for the engine's local variable binding.
package net.sf.saxon.expr.flwor;

import net.sf.saxon.expr.LocalBinding;

public class LocalVariableBinding implements LocalBinding {}
