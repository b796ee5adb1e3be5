// Stand-in for the engine's extension instruction.
package net.sf.saxon.style;

public abstract class ExtensionInstruction extends StyleElement {
}
