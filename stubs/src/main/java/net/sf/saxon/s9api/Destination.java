// Stand-in for the engine's destination.
package net.sf.saxon.s9api;

public class Destination {
}
