// Stand-in for the engine's name pool.
package net.sf.saxon.om;

public class NamePool {
}
