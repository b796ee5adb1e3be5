/*
 * Extends a user function so that, when its declared streamability is streaming, its body's
 * posture and sweep are computed with an absent context item and an inversion of the body is then
 * built and kept; getInversion returns null until makeInversion has run.
 */
package com.welromex.ee.stream;

import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;

import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.trans.XPathException;

/**
 * Extends a regular UserFunction with streamability information
 */

public class StreamableUserFunction extends UserFunction {

    // The inversion of the function body; created on demand
    private ComponentInversion inversion;

    public void makeInversion() throws XPathException {
        // Built at most once; the field is set only after invert returns, so if invert throws, the
        // field stays null and a later call tries again.
        if (inversion == null) {
            ComponentInversion inv = new ComponentInversion(getBody());
            inv.setStackFrame(getStackFrameMap());
            inv.invert(true);
            inversion = inv;
        }
    }

    public ComponentInversion getInversion() {
        return inversion;
    }

    @Override
    public void prepareForStreaming() throws XPathException {
        if (this.getDeclaredStreamability().isStreaming()) {
            // The reasons list is thrown away; what this call leaves behind is the posture and
            // sweep cached on the body.
            Streamability.getStreamability(getBody(), ContextItemStaticInfoEE.ABSENT, new ArrayList<>());
            makeInversion();
        }
    }
}
