// Stand-in for the engine's decimal symbols.
package net.sf.saxon.trans;

public class DecimalSymbols {
}
