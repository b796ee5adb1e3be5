// Stand-in for the engine's absolute path.
package net.sf.saxon.om;

public class AbsolutePath {
}
