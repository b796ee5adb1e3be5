// Stand-in for the engine's xdm destination.
package net.sf.saxon.s9api;

public class XdmDestination {
}
