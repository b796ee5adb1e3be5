// Stand-in for the engine's feature data.
package net.sf.saxon.lib;

public class FeatureData {
}
