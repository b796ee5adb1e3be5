// Stand-in for the engine's X path20 function set.
package net.sf.saxon.functions.registry;

public class XPath20FunctionSet {
}
