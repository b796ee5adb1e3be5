// Stand-in for the engine's local param.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.LocalBinding;

public class LocalParam extends Instruction implements LocalBinding {}
