/*
 * Handles an xs:union element. prepareAttributes finds the definition of the enclosing simple
 * type, marks it as a union, and adds one member reference for each name listed in memberTypes.
 * validate allows only an optional leading annotation followed by simpleType children, and it
 * needs at least one member from either source. postValidate then appends the inline member types
 * after the named ones. prepareAttributes must run first, because it sets the two fields the later
 * phases read.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.TypeReference;

import java.util.StringTokenizer;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;

/**
 * Handler for xs:union elements in schema documents
 */

public class XSDUnion extends SchemaElement {

    /**
     * Set in prepareAttributes and used again in postValidate, so the member list is built in two
     * phases on the same definition.
     */
    private SimpleTypeDefinition typeDefinition;

    /**
     * True if the memberTypes attribute names at least one type
     */
    private boolean foundMemberTypes = false;

    @Override
    protected void prepareAttributes() throws SchemaException {
        // xs:union marks the enclosing simple type as union-derived. The members named in
        // @memberTypes are added here, in order; inline member types follow them in postValidate.
        typeDefinition = getContainingSimpleType();
        typeDefinition.setDerivationMethodName("union");
        AttributeMap atts = attributes();
        final String[] allowed = {"id", "memberTypes"};
        allowAttributes(atts, allowed);
        processId();

        String memberTypes = atts.getValue(NamespaceUri.NULL, "memberTypes");
        if (memberTypes != null) {
            // The delimiters are the four XML whitespace characters and are not returned as
            // tokens, so runs of whitespace and leading or trailing whitespace produce no empty
            // names; " a:t1 \n b:t2 " gives exactly two tokens.
            StringTokenizer tokenizer = new StringTokenizer(memberTypes, " \t\n\r", false);
            while (tokenizer.hasMoreTokens()) {
                String memberTypeName = tokenizer.nextToken();
                // Set for each token rather than whenever the attribute is present, so
                // memberTypes="" or an all-whitespace value leaves it false and validate reports
                // the missing members.
                foundMemberTypes = true;
                int memberTypeFingerprint;
                try {
                    memberTypeFingerprint = getFingerprint(memberTypeName, USE_DEFAULT_NS);
                } catch (SchemaException err) {
                    // An unresolvable name is reported and skipped; the remaining names are
                    // still processed.
                    error(err.getMessage());
                    continue;
                }
                // Two fingerprints only raise a warning, and four others report an error. Either
                // way the reference below is still added, so later names keep their positions in
                // the member list.
                if (memberTypeFingerprint == 634 ||
                        memberTypeFingerprint == 633) {
                    warning("Type " + memberTypeName + " is recognized here but is not interoperable");
                } else if (memberTypeFingerprint == 573 ||
                        memberTypeFingerprint == 632 ||
                        memberTypeFingerprint == 631 ||
                        memberTypeFingerprint == 630) {
                    error("Type " + memberTypeName + " cannot be used as a member type");
                }
                TypeReference typeRef =
                        new TypeReference(memberTypeFingerprint, (EnterpriseConfiguration) getConfiguration(), this);
                typeDefinition.addMemberType(typeRef);
            }
        }
    }

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        boolean foundAnnotation = false;
        boolean foundSimpleType = false;

        for (NodeInfo child : children()) {
            int fp = child.getFingerprint();
            // Each child is checked on its own, so one annotation can trigger both reports. For
            // example, with simpleType, annotation, annotation, the last annotation is both out of
            // place and a duplicate.
            switch (fp) {
                case 578: // xs:annotation
                    if (foundSimpleType) {
                        mustBeFirstElement("annotation");
                    }
                    if (foundAnnotation) {
                        duplicateElement("annotation");
                    }
                    foundAnnotation = true;
                    break;

                case 621: // xs:simpleType
                    foundSimpleType = true;
                    break;

                default:
                    illegalElement(child);
            }
        }

        if (!foundMemberTypes && !foundSimpleType) {
            error("A <union> element must either have a non-empty @memberTypes attribute " +
                    "or at least one <simpleType> child");
        }
    }

    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        // The inline member types have been built by now, so each reference is bound to its
        // target directly.
        for (NodeInfo child : children()) {
            if (child.getFingerprint() == 621) {
                // getSimpleTypeDefinition throws SchemaException if the inline xs:simpleType
                // failed in its own prepareAttributes, which stops the rest of the member list.
                SimpleTypeDefinition memberType = ((XSDSimpleType) child).getSimpleTypeDefinition();
                TypeReference typeRef =
                        new TypeReference(memberType.getFingerprint(),
                                (EnterpriseConfiguration) getConfiguration(), child);
                // The fingerprint is the anonymous one given to the inline type when its
                // attributes were processed, so the target is set here from the definition object
                // itself.
                typeRef.setTarget(memberType);
                typeDefinition.addMemberType(typeRef);
            }
        }
    }

}
