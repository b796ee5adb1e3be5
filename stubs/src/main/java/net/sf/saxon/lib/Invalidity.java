// Stand-in for the engine's invalidity.
package net.sf.saxon.lib;

public class Invalidity {
}
