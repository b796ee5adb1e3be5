/*
 * Drives schema validation by pushing element, attribute and text events into a validation stack
 * or a content validator, and collects each reported invalidity instead of stopping. Most tests
 * validate a root element against a compiled element-only type whose content is one a followed by
 * one or two b, then compare the constraint references and messages with the expected text. Other
 * tests build a type around an all group holding a required wildcard, or a nillable declaration
 * with a default, and check what endElement reports.
 */
package com.welromex.ee.validate;

import static org.junit.jupiter.api.Assertions.*;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.AllModelGroup;
import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.ElementParticle;
import com.welromex.ee.schema.ElementWildcard;
import com.welromex.ee.schema.ModelGroup;
import com.welromex.ee.schema.ModelGroupParticle;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SequenceModelGroup;
import com.welromex.ee.schema.TypeReference;
import com.welromex.ee.schema.UserComplexType;
import com.welromex.ee.schema.ValueConstraint;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sink;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.lib.Invalidity;
import net.sf.saxon.lib.InvalidityHandler;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.EmptyAttributeMap;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.str.StringView;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexVariety;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.Untyped;

import org.junit.jupiter.api.Test;

class ValidationStackTest {

    private final EnterpriseConfiguration config = new EnterpriseConfiguration();
    /**
     * Filled by the handler and cleared by validate(). Tests that skip validate() still start
     * empty, because JUnit 5 makes a new instance for each test method.
     */
    private final List<Invalidity> errors = new ArrayList<>();
    /**
     * Required name of the document element, passed to the stack by validate(); it stays null
     * unless a test sets it.
     */
    private NodeName topLevel;
    /**
     * Attributes put on the root element by validate(); empty unless a test replaces them.
     */
    private AttributeMap rootAttributes = EmptyAttributeMap.getInstance();

    /**
     * Records every invalidity rather than failing, so one run can show several problems;
     * endReporting returns no summary.
     */
    private final InvalidityHandler handler = new InvalidityHandler() {
        public void startReporting(String systemId) {
        }

        public void reportInvalidity(Invalidity failure) {
            errors.add(failure);
        }

        public Sequence endReporting() {
            return null;
        }
    };

    ValidationStackTest() {
        config.setErrorReporterFactory(c -> e -> { });
    }

    /**
     * Makes a particle for a new local element declaration in no namespace, with the given
     * minOccurs and maxOccurs.
     */
    private ElementParticle element(String name, int min, int max) {
        ElementDecl d = new ElementDecl(config, false, null);
        d.setElementName(new StructuredQName("", NamespaceUri.NULL, name));
        ElementParticle p = new ElementParticle(config, null);
        p.setReference(d);
        p.setMinOccurs(min);
        p.setMaxOccurs(max);
        return p;
    }

    /**
     * Builds an element-only type derived from xs:anyType whose content is the sequence a{1,1}
     * then b{1,2}. makeAllAutomata runs after compile, so the content-model automata exist before
     * any validation.
     */
    private UserComplexType sequenceType() throws SchemaException {
        SequenceModelGroup seq = new SequenceModelGroup();
        seq.addParticle(element("a", 1, 1));
        seq.addParticle(element("b", 1, 2));
        ModelGroupParticle content = new ModelGroupParticle(config, null);
        content.setTarget(seq);
        SchemaCompiler compiler = new SchemaCompiler(config);
        UserComplexType type = new UserComplexType(config, null);
        type.setVariety(ComplexVariety.ELEMENT_ONLY);
        type.setBaseTypeReference(new TypeReference(AnyType.getInstance().getFingerprint(), config, null));
        type.setParticle(content);
        type.compile(compiler);
        compiler.makeAllAutomata();
        return type;
    }

    /**
     * Like sequenceType but with a chosen variety and model group, and named T, so messages can
     * refer to the type as Q{}T.
     */
    private UserComplexType compiledType(ComplexVariety variety, ModelGroup group) throws SchemaException {
        ModelGroupParticle content = new ModelGroupParticle(config, null);
        content.setTarget(group);
        SchemaCompiler compiler = new SchemaCompiler(config);
        UserComplexType type = new UserComplexType(config, null);
        type.setTypeName(new StructuredQName("", NamespaceUri.NULL, "T"), 2000);
        type.setVariety(variety);
        type.setBaseTypeReference(new TypeReference(AnyType.getInstance().getFingerprint(), config, null));
        type.setParticle(content);
        type.compile(compiler);
        compiler.makeAllAutomata();
        return type;
    }

    /**
     * Makes a content validator for the type on its own, without a validation stack: output goes
     * to a sink and invalidities to the shared handler.
     */
    private ContentValidator validatorFor(ElementDecl decl, UserComplexType type) {
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        ContentValidator v = ContentValidator.makeValidatorForType(decl, type, pipe, new Sink(pipe), new ArrayList<>());
        ValidationContext vc = new ValidationContext(config.getConversionRules());
        vc.setInvalidityHandler(handler);
        v.setValidationContext(vc);
        return v;
    }

    /**
     * Validates a document whose root element holds the given children. A one-character string
     * becomes an empty child element of that name and a longer string becomes text, so
     * validate("a", " \n", "b") sends element a, a whitespace text node, then element b. Returns
     * each invalidity as its constraint reference and message, in the order reported.
     */
    private List<String> validate(String... children) throws SchemaException, XPathException {
        errors.clear();
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        ValidationContext vc = new ValidationContext(config.getConversionRules());
        vc.setInvalidityHandler(handler);
        // The stack validates strictly against sequenceType(), and that type is what the root
        // element's content is checked against.
        ValidationStack in = new ValidationStack(new Sink(pipe), Validation.STRICT, sequenceType());
        in.setValidationContext(vc);
        in.setTopLevelElement(topLevel);
        in.open();
        in.startDocument(0);
        start(in, "root", rootAttributes);
        for (String child : children) {
            if (child.length() == 1) {
                start(in, child, EmptyAttributeMap.getInstance());
                in.endElement();
            } else {
                in.characters(StringView.of(child), Loc.NONE, 0);
            }
        }
        in.endElement();
        in.endDocument();
        in.close();
        List<String> messages = new ArrayList<>();
        for (Invalidity e : errors) {
            messages.add(e.getConstraintReference() + " " + e.getMessage());
        }
        return messages;
    }

    private static void start(Receiver in, String name, AttributeMap attributes) throws XPathException {
        in.startElement(new FingerprintedQName("", NamespaceUri.NULL, name), Untyped.getInstance(),
                attributes, NamespaceMap.emptyMap(), Loc.NONE, 0);
    }

    @Test
    void childElementsAreWalkedThroughTheContentModelOfTheRequiredType() throws Exception {
        // a, b, b fits the model. b alone lacks its leading a, a twice exceeds a's maxOccurs of 1,
        // a alone ends before the required b, and no children at all ends before a.
        assertEquals(List.of(), validate("a", "b", "b"));
        assertEquals(List.of("cvc-complex-type.2.4 In content of element \"root\": The content model does not allow"
                + " element \"b\" to appear as the first child. It must be preceded by \"Q{}a\". "), validate("b"));
        assertEquals(List.of("cvc-complex-type.2.4 In content of element \"root\": The content model does not allow"
                + " element \"a\" to appear more than once. "), validate("a", "a", "b"));
        assertEquals(List.of("cvc-complex-type.2.4 In content of element \"root\": The content is incomplete."
                + " Expected \"Q{}b\". "), validate("a"));
        assertEquals(List.of("cvc-complex-type.2.4 In content of element \"root\": Empty content is not allowed."
                + " Expected \"Q{}a\". "), validate());
        // A third b is reported as exceeding maxOccurs 2, and the first invalidity of that run
        // carries error code FORG0001.
        assertEquals(List.of("cvc-particle.2.2 In content of element \"root\": Too many occurrences of repeating element:"
                + " found 3 occurrences but maxOccurs is 2"),
                validate("a", "b", "b", "b"));
        assertEquals("FORG0001", errors.get(0).getErrorCode());
    }

    @Test
    void elementOnlyContentRefusesTextButNotWhitespace() throws Exception {
        // Whitespace-only text between children is accepted in element-only content; other text is
        // reported once, under cvc-complex-type.2.3.
        assertEquals(List.of(), validate("a", " \n", "b"));
        assertEquals(List.of("cvc-complex-type.2.3 The content model for element \"root\" does not allow character content"),
                validate("a", "no text", "b"));
    }

    @Test
    void documentElementMustHaveTheRequiredName() throws Exception {
        // With topLevel set to root the document passes; with doc, the same document is reported
        // under cvc-assess-elt.1.
        topLevel = new FingerprintedQName("", NamespaceUri.NULL, "root");
        assertEquals(List.of(), validate("a", "b"));
        topLevel = new FingerprintedQName("", NamespaceUri.NULL, "doc");
        assertEquals(List.of("cvc-assess-elt.1 The top-level element must be \"doc\", but the document element is \"root\""),
                validate("a", "b"));
    }

    @Test
    void attributesNotDeclaredByTheTypeAreRefused() throws Exception {
        // Attribute x on root is reported because the type is built with no attribute declarations
        // and no attribute wildcard.
        rootAttributes = AttributeMap.fromList(List.of(new AttributeInfo(
                new FingerprintedQName("", NamespaceUri.NULL, "x"), BuiltInAtomicType.UNTYPED_ATOMIC, "1", Loc.NONE, 0)));
        assertEquals(List.of("cvc-complex-type.3 Attribute \"x\" is not allowed on element \"root\""), validate("a", "b"));
    }

    @Test
    void missingWildcardChildOfAnOutermostElementIsReported() throws Exception {
        // The wildcard must match exactly once inside an all group. Ending the element straight
        // after making the validator means no child arrived, so the wildcard's minOccurs of 1 is
        // unmet.
        ElementWildcard any = new ElementWildcard(config);
        any.setMinOccurs(1);
        any.setMaxOccurs(1);
        AllModelGroup all = new AllModelGroup();
        all.addParticle(any);
        // With a null declaration, the message names the element by its type, Q{}T.
        validatorFor(null, compiledType(ComplexVariety.ELEMENT_ONLY, all)).endElement();
        assertEquals("cvc-model-group.3 In content of element of type Q{}T: No child elements found to match"
                + " element wildcard with minOccurs=1",
                errors.get(0).getConstraintReference() + " " + errors.get(0).getMessage());
    }

    @Test
    void schemaLocationThatIsNotAUriLoadsNoSchema() throws Exception {
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        ValidationContext vc = new ValidationContext(config.getConversionRules());
        vc.setInvalidityHandler(handler);
        // A lax stack with no type sits behind the xsi attribute handler. The location a%zz.xsd
        // holds a percent sign not followed by two hex digits, so it is not a valid URI, and the
        // test expects no invalidity to be reported.
        XSIAttributeHandler in = new XSIAttributeHandler(new ValidationStack(new Sink(pipe), Validation.LAX, null));
        in.setValidationContext(vc);
        start(in, "root", AttributeMap.fromList(List.of(new AttributeInfo(
                new FingerprintedQName("xsi", NamespaceUri.SCHEMA_INSTANCE, "noNamespaceSchemaLocation", 644),
                BuiltInAtomicType.UNTYPED_ATOMIC, "a%zz.xsd", Loc.NONE, 0))));
        assertEquals(List.of(), errors);
    }

    @Test
    void nilledElementGetsNoDefaultContent() throws Exception {
        // A nillable declaration with default abc over a mixed type with an empty sequence. The
        // validator is marked nilled before endElement, and the test expects no invalidity when
        // the nilled element ends with no content.
        ElementDecl decl = new ElementDecl(config, false, null);
        decl.setElementName(new StructuredQName("", NamespaceUri.NULL, "e"));
        decl.setNillable(true);
        decl.setValueConstraint(new ValueConstraint(ValueConstraint.Variety.DEFAULT, StringView.of("abc")));
        ContentValidator v = validatorFor(decl, compiledType(ComplexVariety.MIXED, new SequenceModelGroup()));
        v.setNilled(true);
        v.endElement();
        assertEquals(List.of(), errors);
    }
}
