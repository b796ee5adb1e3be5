// Stand-in for the engine's package loader HE.
package net.sf.saxon.trans;

public class PackageLoaderHE {
}
