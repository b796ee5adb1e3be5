// Stand-in for the engine's subsequence 2.
package net.sf.saxon.functions;

public class Subsequence_2 {
}
