// Stand-in for the engine's feature index.
package net.sf.saxon.lib;

public class FeatureIndex {
}
