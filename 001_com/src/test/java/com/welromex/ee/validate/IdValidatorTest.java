/*
 * Tests IdValidator, which watches ID and IDREF values in attributes and element content as events
 * pass through it to a Sink. A duplicate ID is reported as soon as it is seen. IDREFs with no
 * matching ID are reported together at endDocument, so references may point forward. Reports go to
 * an InvalidityHandler collecting Invalidity objects, and their error codes follow the host
 * language set on the pipeline.
 */
package com.welromex.ee.validate;

import static org.junit.jupiter.api.Assertions.*;

import com.welromex.config.EnterpriseConfiguration;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Sink;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.lib.Invalidity;
import net.sf.saxon.lib.InvalidityHandler;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.s9api.HostLanguage;
import net.sf.saxon.str.StringView;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;

import org.junit.jupiter.api.Test;

class IdValidatorTest {

    private final EnterpriseConfiguration config = new EnterpriseConfiguration();
    /**
     * Filled by the handler in open, in the order the reports are made.
     */
    private final List<Invalidity> errors = new ArrayList<>();
    private IdValidator validator;

    /**
     * Sets the host language, attaches a ValidationContext whose handler collects reports, and
     * starts the document; it must run before any element call.
     */
    private void open(HostLanguage language) throws XPathException {
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        pipe.setHostLanguage(language);
        ValidationContext vc = new ValidationContext(config.getConversionRules());
        vc.setInvalidityHandler(new InvalidityHandler() {
            public void startReporting(String systemId) {
            }

            public void reportInvalidity(Invalidity failure) {
                errors.add(failure);
            }

            public Sequence endReporting() {
                return null;
            }
        });
        validator = new IdValidator(new Sink(pipe));
        validator.setValidationContext(vc);
        validator.startDocument(0);
    }

    /**
     * Each argument has the form "id=value" or "ref=value". A name of "id" gives an attribute of
     * type xs:ID and any other name gives xs:IDREF. When content is non-null it is sent as the
     * element's text.
     */
    private void element(SchemaType type, String content, String... idAndRefAttributes) throws XPathException {
        List<AttributeInfo> atts = new ArrayList<>();
        for (String a : idAndRefAttributes) {
            String[] nv = a.split("=");
            // The attribute's index is added to its local name, for example ref0, ref1, id2, so
            // names stay distinct on one element. A value containing '=' would be cut at the
            // second '='.
            atts.add(new AttributeInfo(new FingerprintedQName("", NamespaceUri.NULL, nv[0] + atts.size()),
                    nv[0].equals("id") ? BuiltInAtomicType.ID : BuiltInAtomicType.IDREF, nv[1], Loc.NONE, 0));
        }
        validator.startElement(new FingerprintedQName("", NamespaceUri.NULL, "e"), type, AttributeMap.fromList(atts),
                NamespaceMap.emptyMap(), Loc.NONE, 0);
        if (content != null) {
            validator.characters(StringView.of(content), Loc.NONE, 0);
        }
        validator.endElement();
    }

    private List<String> messages() {
        List<String> list = new ArrayList<>();
        for (Invalidity e : errors) {
            list.add(e.getErrorCode() + " " + e.getConstraintReference() + " " + e.getMessage());
        }
        return list;
    }

    @Test
    void duplicateIdsAndDanglingIdrefsAreReported() throws XPathException {
        open(HostLanguage.XQUERY);
        validator.startElement(new FingerprintedQName("", NamespaceUri.NULL, "root"), AnyType.getInstance(),
                AttributeMap.fromList(List.of()), NamespaceMap.emptyMap(), Loc.NONE, 0);
        // "later" is a forward reference declared two elements below, while "gone" is never
        // declared.
        element(AnyType.getInstance(), null, "ref=later", "ref=gone", "id=k1");
        // Repeats k1, which is reported at once.
        element(AnyType.getInstance(), null, "id=k1");
        element(AnyType.getInstance(), null, "id=later", "ref=k1");
        // An IDREF-typed element whose content is a single space adds no report.
        element(BuiltInAtomicType.IDREF, " ");
        // Only the duplicate has been reported; unresolved references wait for the end of the
        // document.
        assertEquals(List.of("XQDY0027 cvc-id.2 ID value 'k1' is not unique"), messages());
        validator.endElement();
        validator.endDocument();
        // At endDocument only "gone" is still unresolved. The message counts the values and lists
        // each one on an indented line.
        assertEquals("XQDY0027 cvc-id.1 There is one IDREF value with no corresponding ID:\n    gone", messages().get(1));
        assertEquals(2, errors.size());
    }

    @Test
    void idInElementContentIsTrimmedAndNeedsAParent() throws XPathException {
        // Under XSLT the same constraints are reported with code XTTE1555 instead of XQDY0027.
        open(HostLanguage.XSLT);
        validator.startElement(new FingerprintedQName("", NamespaceUri.NULL, "root"), AnyType.getInstance(),
                AttributeMap.fromList(List.of()), NamespaceMap.emptyMap(), Loc.NONE, 0);
        // ID content "  c1 " is trimmed to c1, so the id attribute on the next element clashes
        // with it.
        element(BuiltInAtomicType.ID, "  c1 ");
        element(AnyType.getInstance(), null, "id=c1");
        validator.endElement();
        assertEquals(List.of("XTTE1555 cvc-id.2 ID value 'c1' is not unique"), messages());
        errors.clear();
        // Once root is closed, an xs:ID element has no parent element: the validator both reports
        // this and throws.
        assertThrows(XPathException.class, () -> element(BuiltInAtomicType.ID, "top"));
        assertEquals(List.of("XTTE1555 cvc-id.2 An element of type xs:ID must have a parent element within the tree being validated"),
                messages());
    }
}
