// Stand-in for the engine's treat fn.
package net.sf.saxon.functions;

public class TreatFn {
}
