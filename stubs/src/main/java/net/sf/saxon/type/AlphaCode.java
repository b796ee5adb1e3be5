// Stand-in for the engine's alpha code.
package net.sf.saxon.type;

public class AlphaCode {
}
