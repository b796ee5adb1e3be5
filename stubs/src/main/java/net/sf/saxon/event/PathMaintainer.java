// Stand-in for the engine's path maintainer.
package net.sf.saxon.event;

public class PathMaintainer {
}
