// Stand-in for the engine's push to receiver.
package net.sf.saxon.event;

public class PushToReceiver {
}
