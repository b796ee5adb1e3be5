package com.welromex.ee.extfn.js;

import com.welromex.xsltextn.ExtensionElementCreator;

/**
 * The factory for the interactive XSLT (ixsl) instructions that a stylesheet can contain when it
 * is compiled outside a browser. The instructions are compiled into calls on the functions of
 * {@link IXSLFunctionSet}, most of which fail when evaluated, since they are available only in a
 * browser.
 */
public abstract class IXSLElementFactory {

    /**
     * This object may be used to provide a factory for creating instances of the ixsl instructions.
     * An unknown local name gives null.
     */

    public static final ExtensionElementCreator FACTORY = localname -> {
        // A switch on a String throws NullPointerException for a null local name. Each call
        // returns a new instruction object, so none is shared between uses.
        switch (localname) {
            case "promise":
                return new IXSLPromise();
            case "remove-attribute":
                return new IXSLRemoveAttribute();
            case "remove-property":
                return new IXSLRemoveProperty();
            case "schedule-action":
                return new IXSLScheduleAction();
            default:
                return null;
        }
    };
}
