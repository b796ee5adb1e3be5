// Stand-in for the engine's location copier.
package net.sf.saxon.event;

public class LocationCopier {
}
