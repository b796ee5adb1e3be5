// Stand-in for the engine's filter applying character maps.
package net.sf.saxon.serialize;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;

/**
 * Passes events on unchanged; the engine applies the character maps.
 */
public class CharacterMapExpander extends ProxyReceiver {

    public CharacterMapExpander(Receiver next) {
        super(next);
    }
}
