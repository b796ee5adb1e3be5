// Stand-in for the engine's tree model.
package net.sf.saxon.om;

public class TreeModel {
}
