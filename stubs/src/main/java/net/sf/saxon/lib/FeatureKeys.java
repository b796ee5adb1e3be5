// Stand-in for the engine's feature keys.
package net.sf.saxon.lib;

public class FeatureKeys {
}
