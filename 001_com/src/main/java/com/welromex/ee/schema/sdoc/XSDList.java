/*
 * Handles xs:list inside a simple type definition. It marks the containing SimpleTypeDefinition as
 * derived by list and attaches the item type, either from @itemType in prepareAttributes or from
 * an inline xs:simpleType child in postValidate. An optional saxon:separator regular expression is
 * compiled and set as the token separator. validate requires exactly one of the two item-type
 * sources, with at most one leading annotation.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.TypeReference;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.regex.RegularExpression;
import net.sf.saxon.str.EmptyUnicodeString;
import net.sf.saxon.str.StringView;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

public class XSDList extends SchemaElement {

    /**
     * The containing simple type; this element updates that definition rather than owning its own.
     */
    private SimpleTypeDefinition typeDefinition;

    /**
     * Set in prepareAttributes and read by validate, so prepareAttributes must run first.
     */
    private boolean foundItemType = false;

    @Override
    protected void prepareAttributes() throws SchemaException {
        typeDefinition = getContainingSimpleType();
        final SimpleTypeDefinition baseType = typeDefinition;
        baseType.setDerivationMethodName("list");
        AttributeMap atts = attributes();
        final String[] allowed = {"id", "itemType"};
        allowAttributes(atts, allowed);
        processId();
        
        String itemTypeName = atts.getValue(NamespaceUri.NULL, "itemType");
        if (itemTypeName != null) {
            // Set before the name is parsed, so a bad @itemType still counts as present and
            // validate does not also report a missing item type.
            foundItemType = true;
            int itemTypeFingerprint;
            try {
                itemTypeFingerprint = getFingerprint(itemTypeName, 0);
            } catch (SchemaException err) {
                error(err.getMessage());
                // Returning here also skips the saxon:separator handling below.
                return;
            }
            // some built-in types are accepted with a warning, others are rejected
            if (itemTypeFingerprint == 634 ||
                    itemTypeFingerprint == 633) {
                warning("Type " + itemTypeName + " is recognized by Saxon but is not interoperable");
            } else if (itemTypeFingerprint == 573 ||
                    itemTypeFingerprint == 631 ||
                    itemTypeFingerprint == 630) {
                error("Type " + itemTypeName + " cannot be used as an item type");
            }
            // This reference carries only the fingerprint and no target, unlike the inline case in
            // postValidate, which sets the target directly.
            TypeReference typeRef =
                    new TypeReference(itemTypeFingerprint, (EnterpriseConfiguration) getConfiguration(), this);
            typeDefinition.setItemTypeReference(typeRef);
        }

        String separator = atts.getValue(NamespaceUri.SAXON, "separator");
        if (separator != null) {
            List<String> warnings = new ArrayList<>();
            try {
                // Compiled with XSD11 regex syntax and no flags. Warnings collected in the list
                // are reissued one by one as schema warnings.
                RegularExpression regex = getConfiguration().compileRegularExpression(StringView.tidy(separator), "", "XSD11", warnings);
                // Tested against the empty string, so a separator that can match zero characters
                // is reported.
                if (regex.matches(EmptyUnicodeString.getInstance())) {
                    error("The regular expression in saxon:separator must not be one that matches a zero-length string");
                }
                for (String message : warnings) {
                    warning(message);
                }
                typeDefinition.setTokenSeparator(regex);
            } catch (XPathException e) {
                error("Error in saxon:separator regular expression: " + e.getMessage());
            }
        }
    }

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        boolean foundAnnotation = false;
        boolean foundSimpleType = false;

        for (NodeInfo child : children()) {
            int fp = child.getFingerprint();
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
                    if (foundItemType) {
                        mutuallyExclusiveElementAndAttribute("simpleType", "itemType");
                    }
                    if (foundSimpleType) {
                        duplicateElement("simpleType");
                    }
                    foundSimpleType = true;
                    break;

                default:
                    illegalElement(child);


            }
        }

        // Covers an element with neither @itemType nor a simpleType child; having both is reported
        // inside the loop.
        if (!foundItemType && !foundSimpleType) {
            String err = "A <list> element must either have an @itemType attribute " +
                    "or a <simpleType> child";
            error(err);
        }
    }

    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        for (NodeInfo child : children()) {
            // The inline type's own definition becomes the target at once. It replaces any
            // reference set from @itemType, a case validate reports as an error.
            if (child.getFingerprint() == 621) {
                SimpleTypeDefinition itemType = ((XSDSimpleType) child).getSimpleTypeDefinition();
                TypeReference typeRef =
                        new TypeReference(itemType.getFingerprint(),
                                (EnterpriseConfiguration) getConfiguration(), child);
                typeRef.setTarget(itemType);
                typeDefinition.setItemTypeReference(typeRef);
            }
        }
    }

}
