// Stand-in for the engine's stripper.
package net.sf.saxon.event;

public class Stripper {
}
