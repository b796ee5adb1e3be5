// Stand-in for the engine's mode holding its own template rules.
package net.sf.saxon.trans;

import net.sf.saxon.om.StructuredQName;

public class SimpleMode extends Mode {
    public SimpleMode(StructuredQName modeName) {
        super(modeName);
    }
}
