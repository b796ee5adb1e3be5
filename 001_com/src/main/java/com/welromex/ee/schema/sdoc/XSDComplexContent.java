/*
 * Reads the optional mixed attribute of an xs:complexContent element and checks its children. The
 * tables accept an optional leading 578, then exactly one 616 or 593, and nothing after that.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.SchemaCompiler;

import java.util.Optional;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.type.SchemaException;

/**
 * Handler for xs:complexContent elements in schema documents
 *
 */
public class XSDComplexContent extends SchemaElement {

    /**
     * Empty means the mixed attribute was absent, so callers can tell absence apart from an
     * explicit false.
     */
    private Optional<Boolean> mixed = Optional.empty();

    @Override
    protected void prepareAttributes() throws SchemaException {
        AttributeMap atts = attributes();
        String[] allowed = {"id", "mixed"};
        allowAttributes(atts, allowed);
        processId();
        String mixedAtt = atts.getValue(NamespaceUri.NULL, "mixed");
        if (mixedAtt != null) {
            // The parsed boolean is wrapped only when the attribute is present.
            mixed = Optional.of(parseBooleanAttribute("mixed", mixedAtt));
        }
    }

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        checkContentModel(stateTerms, stateTargets, false);
    }

    // Content model transition tables, keyed by the fingerprints of permitted child elements
    private static final int[] state0terms = {616, 593, 578};
    /**
     * From state 0, 578 leads to state 2, which offers only 616 and 593. Either of those leads to
     * state 1, which has no transitions, so no further child is allowed.
     */
    private static final int[] state0targets = {1, 1, 2};
    private static final int[] state1terms = {
    };
    private static final int[] state1targets = {
    };
    private static final int[] state2terms = {616, 593};
    private static final int[] state2targets = {1, 1};

    private static final int[][] stateTerms = {
            state0terms,
            state1terms,
            state2terms
    };

    private static final int[][] stateTargets = {
            state0targets,
            state1targets,
            state2targets
    };

    @Override
    protected boolean isFinalState(int state) {
        // Only state 1 is final. An element with no children, or with only 578, fails the content
        // check.
        return state == 1;
    }

    public Optional<Boolean> getMixedAttribute() {
        return mixed;
    }

}
