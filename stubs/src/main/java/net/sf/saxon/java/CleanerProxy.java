// Stand-in for the engine's cleaner proxy.
package net.sf.saxon.java;

public class CleanerProxy {
}
