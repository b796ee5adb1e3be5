/*
 * Sits in a Saxon receiver pipeline in front of the schema-document builder and drops element
 * subtrees whose schema-versioning attributes rule them out for the compiler's XSD language
 * version. startElement makes the decision at each element outside a skipped region, looking only
 * at attributes in the versioning namespace. depthOfHole then counts nesting inside the skipped
 * subtree, so that endElement and characters can suppress the matching events. A skipped xs:schema
 * root is still passed on, but all of its content is dropped. Bad attribute values are reported as
 * they occur and remembered in foundErrors, so endDocument fails only after the whole document has
 * gone through.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.Facet;
import com.welromex.ee.schema.SchemaCompiler;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.BigDecimalValue;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

/**
 * This class is a filter for subtrees in the schema that have their root elements carrying
 * versioning attributes. If such an attribute is present and denotes that the schema is not
 * intended for the current XSD version, then the whole subtree is bypassed. Otherwise the
 * events within the element are passed to the next receiver.
 */

public class VersionControlFilter extends ProxyReceiver {

    private final SchemaCompiler compiler;
    /**
     * Zero means events are forwarded. A positive value is the nesting depth inside a skipped
     * subtree: it starts at 1 for the skipped element itself and is raised by startElement and
     * lowered by endElement.
     */
    private int depthOfHole = 0;
    /**
     * Set once the schema root itself is to be skipped. From then on each nested start tag only
     * raises depthOfHole, so the root's start and end tags reach the next receiver with nothing
     * between them.
     */
    private boolean emptySchemaElement = false;
    /**
     * Either 1.0 or 1.1, chosen from the compiler's language version. Any value other than 10
     * gives 1.1 here, while isXSD11 requires exactly 11.
     */
    private final DecimalValue thisVersion;
    private final boolean isXSD11;
    /**
     * Set when any versioning attribute value fails to parse; checked once, in endDocument.
     */
    private boolean foundErrors;

    public VersionControlFilter(SchemaCompiler compiler, Receiver next) {
        super(next);
        this.compiler = compiler;
        int xsdVersion = compiler.getLanguageVersion();
        this.thisVersion = new BigDecimalValue(new BigDecimal(xsdVersion == 10 ? "1.0" : "1.1"));
        this.isXSD11 = xsdVersion == 11;
    }

    @Override
    public void open() throws XPathException {
        nextReceiver.open();
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces, Location location, int properties) throws XPathException {
        // Once the root has been emptied, nested elements are only counted and never examined, so
        // their end tags are swallowed as well.
        if (emptySchemaElement) {
            depthOfHole++;
            return;
        }
        if (depthOfHole == 0) {
            boolean ignore = false;
            boolean doneAttributes = false;
            for (AttributeInfo att : attributes) {
                NodeName attName = att.getNodeName();
                if (!attName.hasURI(NamespaceUri.SCHEMA_VERSIONING)) {
                    continue;
                }
                String localName = attName.getLocalPart();
                try {
                    switch (localName) {
                        case "minVersion": {
                            DecimalValue dv = parseDecimalValue(att.getValue());
                            // minVersion is inclusive: with thisVersion 1.1, minVersion="1.1"
                            // keeps the element and minVersion="1.2" skips it.
                            if (thisVersion.compareTo(dv) < 0) {
                                ignore = true;
                                doneAttributes = true;
                            }
                            break;
                        }
                        case "maxVersion": {
                            DecimalValue dv = parseDecimalValue(att.getValue());
                            // maxVersion is exclusive: with thisVersion 1.0, maxVersion="1.0"
                            // skips the element and maxVersion="1.1" keeps it.
                            if (thisVersion.compareTo(dv) >= 0) {
                                ignore = true;
                                doneAttributes = true;
                            }
                            break;
                        }
                        case "typeAvailable": {
                            Set<StructuredQName> typesAvailable = parseListOfQNames(att.getValue(), namespaces);
                            // The element is skipped if any listed type is not a built-in type
                            // known here; an empty list keeps it.
                            for (StructuredQName name : typesAvailable) {
                                if (!isAutomaticallyKnownTypeName(name)) {
                                    ignore = true;
                                    doneAttributes = true;
                                    break;
                                }
                            }
                            break;
                        }
                        case "typeUnavailable": {
                            Set<StructuredQName> typesUnavailable = parseListOfQNames(att.getValue(), namespaces);
                            // Starts from skip and switches to keep as soon as one listed type is
                            // unknown, so the element is skipped only when every listed type is
                            // known; an empty list skips it.
                            ignore = true;
                            for (StructuredQName name : typesUnavailable) {
                                if (!isAutomaticallyKnownTypeName(name)) {
                                    ignore = false;
                                    break;
                                }
                            }
                            doneAttributes = ignore;
                            break;
                        }
                        case "facetAvailable": {
                            Set<StructuredQName> facetsAvailable = parseListOfQNames(att.getValue(), namespaces);
                            // Same rule as typeAvailable, applied to facet names: one unknown
                            // facet is enough to skip the element.
                            for (StructuredQName name : facetsAvailable) {
                                if (!isKnownFacetName(name)) {
                                    ignore = true;
                                    doneAttributes = true;
                                    break;
                                }
                            }
                            break;
                        }
                        case "facetUnavailable": {
                            Set<StructuredQName> facetsUnavailable = parseListOfQNames(att.getValue(), namespaces);
                            // Same rule as typeUnavailable, applied to facet names: the element is
                            // skipped only if every listed facet is known.
                            ignore = true;
                            for (StructuredQName name : facetsUnavailable) {
                                if (!isKnownFacetName(name)) {
                                    ignore = false;
                                    break;
                                }
                            }
                            doneAttributes = ignore;
                            break;
                        }
                        default: {
                            // Unknown local names in the versioning namespace only give a warning
                            // and do not change the decision.
                            compiler.warning("Unrecognized attribute name " + attName, "SXSD1014", location);
                            break;
                        }
                    }
                    // A decision to skip is final, so the remaining attributes are not examined. A
                    // keep decision leaves the later attributes to be checked.
                    if (doneAttributes) {
                        break;
                    }
                } catch (XPathException e) {
                    compiler.error("Invalid value for attribute " + attName + ": " + e.getMessage(), location);
                    foundErrors = true;
                }
            }
            if (ignore) {
                // Only the schema root escapes the hole: its start tag is still forwarded so the
                // output keeps a root element, and emptySchemaElement drops its content instead.
                if (!elemName.equals(XS_SCHEMA)) {
                    depthOfHole = 1;
                    return;
                } else {
                    emptySchemaElement = true;
                }
            }
            nextReceiver.startElement(elemName, type, attributes, namespaces, location, properties);
        } else {
            // Inside a skipped subtree, each start tag deepens the hole so that the matching end
            // tag can be recognised.
            depthOfHole++;
        }
    }

    /**
     * Name used in startElement to tell the schema root apart from other elements that are to be
     * skipped.
     */
    private final static FingerprintedQName XS_SCHEMA = new FingerprintedQName("xs", NamespaceUri.SCHEMA, "schema", 617);

    @Override
    public void endElement() throws XPathException {
        // For a skipped element, depthOfHole is 1 when its own end tag arrives; that tag brings it
        // back to 0, so the following siblings are processed again.
        if (depthOfHole > 0) {
            depthOfHole--;
        } else {
            nextReceiver.endElement();
        }
    }

    @Override
    public void characters(UnicodeString chars, Location locationId, int properties) throws XPathException {
        if (depthOfHole == 0) {
            nextReceiver.characters(chars, locationId, properties);
        }
    }

    /**
     * Processing instructions and comments are dropped everywhere, not only inside skipped
     * subtrees.
     */
    @Override
    public void processingInstruction(String target, UnicodeString data, Location locationId, int properties) {

    }

    @Override
    public void comment(UnicodeString chars, Location locationId, int properties) throws XPathException {

    }

    @Override
    public void endDocument() throws XPathException {
        // The document is closed downstream before the collected errors are thrown.
        super.endDocument();
        if (foundErrors) {
            throw new XPathException("One or more errors were found in the content of schema versioning attributes");
        }
    }

    private DecimalValue parseDecimalValue(String value) throws ValidationException {
        // The value is parsed as an xs:decimal. A lexically invalid value raises
        // ValidationException, which startElement catches as an XPathException.
        return (DecimalValue)BigDecimalValue.makeDecimalValue(value, true).asAtomic();
    }

    private Set<StructuredQName> parseListOfQNames(String value, NamespaceResolver resolver) throws XPathException {
        Set<StructuredQName> result = new HashSet<>(4);
        // Each whitespace-separated token is resolved as a lexical QName against the element's
        // in-scope namespaces. Duplicates collapse in the set, and the first bad token ends
        // parsing with an XPathException.
        Whitespace.Tokenizer tokenizer = new Whitespace.Tokenizer(StringView.tidy(value));
        StringValue tok;
        while ((tok = tokenizer.next()) != null) {
            StructuredQName val = StructuredQName.fromLexicalQName(tok.getStringValue(), true, false, resolver);
            result.add(val);
        }
        return result;
    }

    private boolean isKnownFacetName(StructuredQName name) {
        String localName = name.getLocalPart();
        // A name counts as a facet if it is in the XSD namespace and names a facet for the active
        // version, or if it is the single Saxon-namespace name preprocess.
        return (name.hasURI(NamespaceUri.SCHEMA) && Facet.isFacetName(localName, isXSD11 ? 11 : 10)) ||
                (name.hasURI(NamespaceUri.SAXON) && localName.equals("preprocess"));
    }

    private boolean isAutomaticallyKnownTypeName(StructuredQName name) {
        int fp = StandardNames.getFingerprint(name.getNamespaceUri(), name.getLocalPart());
        // A type name is known if it has a standard fingerprint that maps to a built-in schema
        // type; one particular fingerprint is accepted only under XSD 1.1.
        return fp != -1 && BuiltInType.getSchemaType(fp) != null && (isXSD11 || fp != 575);
    }

}
