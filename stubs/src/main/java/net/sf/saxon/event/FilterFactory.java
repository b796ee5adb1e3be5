// Stand-in for the engine's filter factory.
package net.sf.saxon.event;

public interface FilterFactory {
    Receiver makeFilter(Receiver next);
}
