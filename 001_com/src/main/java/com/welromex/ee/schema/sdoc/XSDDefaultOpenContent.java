package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.Wildcard;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.Whitespace;

/**
 * Handler for xs:defaultOpenContent elements in a schema document
 */

public class XSDDefaultOpenContent extends AnnotationParent {

    /**
     * Defaults apply when the attributes are absent: appliesToEmpty is false and mode is
     * interleave.
     */
    private boolean appliesToEmpty = false;
    private String mode = "interleave";

    public XSDDefaultOpenContent() {
    }

    /**
     * Process the attributes of this element
     *
     * @throws net.sf.saxon.type.SchemaException on detecting a schema error
     */

    @Override
    protected void prepareAttributes() throws SchemaException {
        if (getXSDSchema().getSchemaCompiler().getLanguageVersion() == 10) {
            error("The xs:defaultOpenContent element requires XSD 1.1 to be enabled");
        }
        AttributeMap atts = attributes();
        String[] allowed = {"appliesToEmpty", "id", "mode"};
        allowAttributes(atts, allowed);
        processId();

        String attValue = atts.getValue(NamespaceUri.NULL, "appliesToEmpty");
        if (attValue != null) {
            appliesToEmpty = parseBooleanAttribute("appliesToEmpty", attValue);
        }
        attValue = Whitespace.trim(atts.getValue(NamespaceUri.NULL, "mode"));
        if (attValue != null) {
            // Only "interleave" and "suffix" are accepted; any other value is reported and
            // interleave is kept.
            if (attValue.equals("interleave") || attValue.equals("suffix")) {
                mode = attValue;
            } else {
                invalidAttributeValue("mode", attValue, "Must be 'interleave' or 'suffix'");
            }
        }
    }

    /**
     * Validate this element
     *
     * @param compiler the schema compiler
     */

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        // After the content model check, the single xs:any child becomes the schema-wide default
        // open content.
        checkContentModel(stateTerms, stateTargets, false);
        for (NodeInfo child : children()) {
            int fp = child.getFingerprint();
            switch (fp) {
                case 579:
                    // This runs in validate, so the mode and appliesToEmpty values from
                    // prepareAttributes are already set.
                    Wildcard wildcard = ((XSDAny) child).getElementWildcard().getWildcard();
                    getXSDSchema().setDefaultOpenContent(wildcard, mode, appliesToEmpty);
                    break;
                default:
                    break;

            }
        }
    }

    /**
     * The states are: 0 at start, 2 after an annotation, 1 after xs:any. Only state 1 is
     * accepting, so exactly one xs:any is required.
     */
    private static final int[] state0terms = {579, 578};

    private static final int[] state0targets = {1, 2};
    private static final int[] state1terms = {};

    private static final int[] state1targets = {};
    private static final int[] state2terms = {579};

    private static final int[] state2targets = {1};
    private static final int[][] stateTerms = {
            state0terms, state1terms, state2terms,
    };
    private static final int[][] stateTargets = {
            state0targets, state1targets, state2targets,
    };


    /**
     * Determine whether a state is a final state (one that the content model allows
     * to be the last).
     *
     *
     * @param state the state number.
     * @return true if this state is an accepting state.
     */
    @Override
    protected boolean isFinalState(int state) {
        return state == 1;
    }


}
