// Stand-in for the engine's receiver option.
package net.sf.saxon.event;

public class ReceiverOption {
}
