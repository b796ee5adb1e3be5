// Stand-in for the engine's standard names.
package net.sf.saxon.om;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class StandardNames {

    public static final int XS_STRING = 513;
    public static final int XS_DECIMAL = 515;
    public static final int XS_INTEGER = 533;
    public static final int XS_ID = 560;
    public static final int XS_ANY_TYPE = 572;
    public static final int XS_ANY_SIMPLE_TYPE = 573;
    public static final int XS_ALL = 576;
    public static final int XS_ALTERNATIVE = 577;
    public static final int XS_ANNOTATION = 578;
    public static final int XS_ANY_ATTRIBUTE = 580;
    public static final int XS_ASSERT = 582;
    public static final int XS_ATTRIBUTE = 584;
    public static final int XS_ATTRIBUTE_GROUP = 585;
    public static final int XS_CHOICE = 586;
    public static final int XS_COMPLEX_TYPE = 588;
    public static final int XS_GROUP = 596;
    public static final int XS_OPEN_CONTENT = 612;
    public static final int XS_SEQUENCE = 619;
    public static final int XS_SIMPLE_TYPE = 621;

    public static final StructuredQName SQ_XS_INVALID_NAME =
            new StructuredQName("xs", NamespaceUri.SCHEMA, "invalid-name");

    public static final List<StructuredQName> errorVariables = Collections.unmodifiableList(Arrays.asList(
            NamespaceUri.ERR.qName("code"), NamespaceUri.ERR.qName("description"),
            NamespaceUri.ERR.qName("value"), NamespaceUri.ERR.qName("module"),
            NamespaceUri.ERR.qName("line-number"), NamespaceUri.ERR.qName("column-number"),
            NamespaceUri.ERR.qName("additional")));

    public static StructuredQName getStructuredQName(int fingerprint) {
        // Throws UnsupportedOperationException in this stub, unlike Saxon, which returns the name
        // registered for a standard fingerprint.
        throw new UnsupportedOperationException("StandardNames.getStructuredQName");
    }

    public static int getFingerprint(NamespaceUri uri, String localName) {
        // Throws UnsupportedOperationException in this stub, unlike Saxon, which looks the name up
        // among the standard names.
        throw new UnsupportedOperationException("StandardNames.getFingerprint");
    }
}
