// Stand-in for the engine's global variable manager.
package net.sf.saxon.trans;

public class GlobalVariableManager {
}
