// Stand-in for the engine's action.
package net.sf.saxon.om;

public class Action {
}
