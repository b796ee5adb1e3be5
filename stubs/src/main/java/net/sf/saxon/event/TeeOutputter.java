// Stand-in for the engine's tee outputter.
package net.sf.saxon.event;

public class TeeOutputter {
}
