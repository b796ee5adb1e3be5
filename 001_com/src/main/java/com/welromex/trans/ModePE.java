package com.welromex.trans;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.SimpleMode;

/**
 * The mode made by the configuration when the licence gives no enterprise modes.
 */
public class ModePE extends SimpleMode {

    /**
     * This adds nothing to SimpleMode; it only gives the mode its own class.
     */
    public ModePE(StructuredQName modeName) {
        super(modeName);
    }
}
