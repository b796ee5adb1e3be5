// Stand-in for the engine's sequence normalizer that separates atomic values by spaces.
package net.sf.saxon.event;

/**
 * Passes events on unchanged in this stub; Saxon puts a space between adjacent atomic values.
 */
public class SequenceNormalizerWithSpaceSeparator extends ProxyReceiver {

    public SequenceNormalizerWithSpaceSeparator(Receiver next) {
        super(next);
    }
}
