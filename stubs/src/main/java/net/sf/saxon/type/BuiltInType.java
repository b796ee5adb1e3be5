// Stand-in for the engine's built in type.
package net.sf.saxon.type;

public class BuiltInType {
}
