/*
 * Reads and checks an xs:openContent element. The mode attribute is parsed into one of three
 * strings. Validation then walks the children through a small state table and takes the wildcard
 * from an xs:any child. prepareAttributes must run before validate, because validate's checks
 * depend on the mode it sets; getMode and getElementWildcard give the results afterwards.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.ElementWildcard;
import com.welromex.ee.schema.SchemaCompiler;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.Whitespace;

/**
 * Represents the xs:openContent element in the schema
 */
public class XSDOpenContent extends AnnotationParent {

    /**
     * Stays "interleave" when the mode attribute is absent; validate may force it to "none" after
     * an error.
     */
    private String mode = "interleave";

    /**
     * Set only by validate from the xs:any child; remains null when mode is "none" or no xs:any
     * child is present.
     */
    private ElementWildcard wildcard;


    protected void prepareAttributes() throws SchemaException {
        AttributeMap atts = attributes();
        String[] allowed = {"id", "mode"};
        allowAttributes(atts, allowed);
        processId();
        String attValue = atts.getValue(NamespaceUri.NULL, "mode");
        attValue = Whitespace.trim(attValue);
        if (attValue != null) {
            if (attValue.equals("interleave")) {
                mode = "interleave";
            } else if (attValue.equals("suffix")) {
                mode = "suffix";
            } else if (attValue.equals("none")) {
                mode = "none";
            } else {
                invalidAttributeValue("mode", attValue, "Must be 'interleave' or 'suffix' or 'none");
            }
        }
    }

    public void validate(SchemaCompiler compiler) throws SchemaException {
        // The tables below give the transitions: from state 0 an annotation leads to 1 and xs:any
        // to 2, and from 1 only xs:any leads on. State 2 has none, so a second xs:any, or an
        // annotation after it, has no transition.
        checkContentModel(stateTerms, stateTargets, false);
        for (NodeInfo node : children()) {
            int fp = node.getFingerprint();
            switch (fp) {
                case 579: // xs:any
                    if ("none".equals(mode)) {
                        error("When mode='none', the <xs:openContent> element must not have an <xs:any> child element");
                    } else {
                        wildcard = ((XSDAny) node).getElementWildcard();
                    }
                    break;
                default:
                    break;
            }
        }
        if (wildcard == null && !"none".equals(mode)) {
            error("Except when mode='none', the <xs:openContent> element must have an <xs:any> child element");
            // Forcing mode to "none" after the reported error keeps the mode consistent with the
            // null wildcard seen by callers.
            mode = "none"; //RecoverFromError
        }
    }

    // content model: optional xs:annotation (578) followed by optional xs:any (579)
    private static final int[] state0terms = {
            578, 579
    };
    private static final int[] state0targets = {1, 2};
    private static final int[] state1terms = {
            579
    };
    private static final int[] state1targets = {2};
    private static final int[] state2terms = {
    };
    private static final int[] state2targets = {
    };

    private static final int[][] stateTerms = {state0terms, state1terms, state2terms};

    private static final int[][] stateTargets = {state0targets, state1targets, state2targets};

    protected boolean isFinalState(int state) {
        // Every state accepts, so an element with no children, with only an annotation, or with an
        // annotation and xs:any all pass.
        return state == 0 || state == 1 || state == 2;
    }

    /**
     * Get the mode of the openContent declaration: one of "interleave", "suffix", "none"
     * @return the mode, as a string
     */

    public String getMode() {
        return mode;
    }

    /**
     * Get the element wildcard associated with the open content
     * @return the element wildcard (null if mode="none")
     */

    public ElementWildcard getElementWildcard() {
        return wildcard;
    }

}
