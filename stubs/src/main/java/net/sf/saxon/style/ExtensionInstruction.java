// Stand-in for the engine's extension instruction.
package net.sf.saxon.style;

public class ExtensionInstruction {
}
