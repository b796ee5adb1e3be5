// Stand-in for the engine's EXSLT math functions.
package net.sf.saxon.option.exslt;

/**
 * Empty here; Saxon's class holds the EXSLT functions as static methods.
 */
public class Math {
}
