/*
 * Parses one facet element of a simple type restriction into a Facet object that callers read
 * through getFacet. prepareAttributes checks the allowed attributes and builds the facet from the
 * element's local name and value. It then applies saxon:message, the pattern flags and the fixed
 * attribute. validate later rejects the explicit timezone facet when XSD 1.0 is in force.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.ExplicitTimezoneFacet;
import com.welromex.ee.schema.Facet;
import com.welromex.ee.schema.PatternFacet;
import com.welromex.ee.schema.SchemaCompiler;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.type.SchemaException;

/**
 * A facet such as xs:minLength. This code is common to all the facets: minInclusive,
 * maxInclusive, minExclusive, maxExclusive, totalDigits, fractionDigits, length, minLength,
 * maxLength, pattern, enumeration, and whiteSpace, it also handles the explicitTimezone
 * facet introduced in XSD 1.1.
 */

public class XSDFacet extends AnnotationParent {

    private Facet facet = null;

    public XSDFacet() {
    }

    @Override
    protected void prepareAttributes() throws SchemaException {
        AttributeMap atts = attributes();
        // The fixed attribute is not allowed on enumeration and pattern, but every other facet
        // accepts it.
        if (getLocalPart().equals("enumeration") || getLocalPart().equals("pattern")) {
            String[] allowed = {"id", "value"};
            allowAttributes(atts, allowed);
        } else {
            String[] allowed = {"fixed", "id", "value"};
            allowAttributes(atts, allowed);
        }
        String value = atts.getValue(NamespaceUri.NULL, "value");
        if (value == null) {
            // A distinct facet with no value is treated as value="true"; for any other facet the
            // missing attribute is reported and an empty value is used so that construction can go
            // on.
            if (getLocalPart().equals("distinct")) {
                value = "true";
            } else {
                missingAttribute("value");
                value = "";
            }
        }
        try {
            facet = Facet.makeFacet(
                    getLocalPart(), value, getSchema().getConfiguration(), makeNamespaceContext());
        } catch (SchemaException err) {
            error(err.getMessage());
            // On failure facet stays null and the remaining steps are skipped, so getFacet then
            // returns null.
            return;
        }

        String message = atts.getValue(NamespaceUri.SAXON, "message");
        if (message != null) {
            facet.setMessage(message);
        }

        if (facet instanceof PatternFacet) {
            String flags = atts.getValue(NamespaceUri.SAXON, "flags");
            // The flags are set before compile, so the compiled regular expression takes them into
            // account.
            if (flags != null) {
                ((PatternFacet)facet).setFlags(flags);
            }

            List<String> warnings = new ArrayList<>();
            // A compile error is reported, but the warnings list is still issued afterwards either
            // way.
            try {
                ((PatternFacet) facet).compile(warnings);
            } catch (SchemaException e) {
                error(e.getMessage());
            }

            for (String s : warnings) {
                warning(s);
            }
        }

        String fixedAtt = atts.getValue(NamespaceUri.NULL, "fixed");
        // When the fixed attribute is absent the facet is marked not fixed.
        boolean fixed = false;
        if (fixedAtt != null) {
            fixed = parseBooleanAttribute("fixed", fixedAtt);
        }
        facet.setFixed(fixed);
        processId();
    }

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        super.validate(compiler);
        // 10 denotes XSD 1.0
        if (compiler.getLanguageVersion() == 10) {
            if (facet instanceof ExplicitTimezoneFacet) {
                error("Timezone facet requires XSD 1.1 to be enabled");
            }
        }
    }

    public Facet getFacet() {
        return facet;
    }

}
