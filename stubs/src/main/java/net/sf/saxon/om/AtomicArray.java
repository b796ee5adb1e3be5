// Stand-in for the engine's atomic array.
package net.sf.saxon.om;

public class AtomicArray {
}
