// Stand-in for the engine's mutable node info.
package net.sf.saxon.om;

public class MutableNodeInfo {
}
