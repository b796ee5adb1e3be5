// Stand-in for the engine's decimal format manager.
package net.sf.saxon.trans;

public class DecimalFormatManager {
}
