// Stand-in for the engine's built in list type.
package net.sf.saxon.type;

public class BuiltInListType {
}
