// Stand-in for the engine's copy informee.
package net.sf.saxon.event;

public interface CopyInformee {
}
