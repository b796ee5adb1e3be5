// Stand-in for the engine's empty attribute map.
package net.sf.saxon.om;

public class EmptyAttributeMap {
}
