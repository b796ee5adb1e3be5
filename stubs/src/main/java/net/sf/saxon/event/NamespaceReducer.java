// Stand-in for the engine's namespace reducer.
package net.sf.saxon.event;

public class NamespaceReducer {
}
