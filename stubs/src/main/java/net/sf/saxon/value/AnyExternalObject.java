// Stand-in for the engine's item wrapping an external (Java) object.
package net.sf.saxon.value;

import net.sf.saxon.om.Item;

public interface AnyExternalObject extends Item {
    Object getWrappedObject();
}
