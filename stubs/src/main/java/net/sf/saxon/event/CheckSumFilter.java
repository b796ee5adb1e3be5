// Stand-in for the engine's check sum filter.
package net.sf.saxon.event;

public class CheckSumFilter {
}
