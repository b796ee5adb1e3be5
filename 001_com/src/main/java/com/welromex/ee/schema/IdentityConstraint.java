/*
 * Defines a key, keyref or unique constraint: a qualified name, one selector, an ordered list of
 * fields and an ordered flag. Compilation calls validate to check the name, the selector and the
 * field count. It then calls typeCheck, which checks the selector against the containing element
 * type and each field against the selector's result type, and records each field's atomic base
 * type when it can be inferred. serialize writes the same structure to the schema model
 * serializer, and getComponentAsFunction exposes its properties through a one-argument function
 * keyed by property name.
 */
package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.CallableDelegate;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.ContentTypeTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.str.StringTool;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SchemaValidationStatus;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

/**
 * Base class for the various types of identity constraint (key/keyref/unique)
 */

public abstract class IdentityConstraint extends SchemaStructure
        implements UserSchemaComponent, SerializableSchemaComponent {

    /**
     * Null until setSelector is called. validate reports an error while it is still null, and
     * typeCheck and serialize dereference it.
     */
    private IdentitySelector selector = null;
    /**
     * Created empty in the constructor and never reassigned, so getFields returns the live list in
     * declaration order. addField skips null entries.
     */
    private List<IdentityField> fields = null;
    /**
     * Supplies both the local name and the target namespace. getName and getTargetNamespace
     * dereference it, so it must be set before validate or serialize runs.
     */
    private StructuredQName constraintName;
    private boolean ordered;

    public abstract String getConstraintCategory();

    protected IdentityConstraint() {
        fields = new ArrayList<IdentityField>(3);
    }

    public void addField(IdentityField field) {
        if (field != null) {
            fields.add(field);
        }
    }

    public List<IdentityField> getFields() {
        return fields;
    }

    public String getName() {
        return constraintName.getLocalPart();
    }

    public NamespaceUri getTargetNamespace() {
        return constraintName.getNamespaceUri();
    }

    public IdentitySelector getSelector() {
        return selector;
    }

    public void setSelector(IdentitySelector selector) {
        this.selector = selector;
    }

    public void setConstraintName(StructuredQName nc) {
        constraintName = nc;
    }

    public StructuredQName getConstraintName() {
        return constraintName;
    }

    public void setOrdered(boolean ordered) {
        this.ordered = ordered;
    }

    public boolean isOrdered() {
        return ordered;
    }

    @Override
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        setFixupStatus(SchemaValidationStatus.VALIDATED);
        return true;
    }

    @Override
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        String err = null;
        // The checks run in order, and only the first failure is reported. A name such as "1abc"
        // fails the NCName test even when the selector is also missing.
        if (!NameChecker.isValidNCName(StringTool.codePoints(getName()))) {
            err = "The name of an IdentityConstraint must be an NCName.";
        } else if (selector == null) {
            err = "Selector for IdentityConstraint cannot be null.";
        } else if (fields.size() < 1) {
            err = "There must be at least one field in an identity constraint.";
        }
        if (err != null) {
            // The error is reported through the compiler instead of being thrown, and false tells
            // the caller that this constraint failed.
            compiler.error(err, this);
            return false;
        }
        return true;
    }

    /**
     * Type-check the identity constraint
     * @param compiler the compiler
     * @param contextType the containing type
     * @throws XPathException if a static type error is found
     */

    public void typeCheck(SchemaCompiler compiler, SchemaType contextType) throws XPathException {
        EnterpriseConfiguration config = compiler.getConfiguration();
        IndependentContext env = new IndependentContext(config);
        // Warnings raised while type-checking are reported against this constraint, not against an
        // expression location.
        env.setWarningHandler((message, code, loc) -> compiler.warning(message, code, this));
        env.setSchemaAware(true);
        ExpressionVisitor visitor = ExpressionVisitor.make(env);
        // the context item is an element whose content type is the containing type
        ItemType contextItemType = new ContentTypeTest(Type.ELEMENT, contextType, config, false);
        ContextItemStaticInfo cit = config.makeContextItemStaticInfo(contextItemType, true);
        // The selector is replaced by its type-checked form before its item type is read on the
        // next line.
        selector.setSelectExpression(
                selector.getSelectExpression().typeCheck(visitor, cit));
        ItemType selectorType = selector.getSelectExpression().getItemType();
        // Fields are processed only when the selector's static type is a node test with a content
        // type other than xs:anyType. Otherwise no field is type-checked or given a base type.
        if (selectorType instanceof NodeTest && ((NodeTest) selectorType).getContentType() != AnyType.getInstance()) {
            // Each field's context item type is the selector's item type, because fields are
            // evaluated relative to each selected node.
            ContextItemStaticInfo sit = config.makeContextItemStaticInfo(selectorType, false);
            for (IdentityField field : fields) {
                field.setSelectExpression(
                        field.getSelectExpression().typeCheck(visitor, sit));
                // getCardinality simplifies, type-checks again and optimizes the field expression,
                // and stores the result in the field. Cardinality that allows many gets the first
                // warning. Otherwise, only a Key whose field may select nothing gets the second
                // warning, because Key is tested with instanceof.
                int card = field.getCardinality(visitor, sit);
                if (Cardinality.allowsMany(card)) {
                    compiler.warning("The field expression (" + field.getXPath() +
                            ") may select multiple nodes, which would make the instance document invalid", "SXSD1004", field);
                } else if (this instanceof Key && Cardinality.allowsZero(card)) {
                    compiler.warning("The field expression (" + field.getXPath() +
                            ") may select no nodes, which would make the instance document invalid", "SXSD1004", field);
                }

                // The cast assumes that a field expression's static item type is a node test.
                NodeTest fieldType = (NodeTest) field.getSelectExpression().getItemType();
                AtomicType atomizedType = fieldType.getAtomizedItemType();
                if (atomizedType == null) {
                    // This is only a warning, and processing continues. A null atomized type later
                    // causes the base type to go unrecorded.
                    compiler.warning("The node selected by the field expression cannot be atomized", "SXSD1005", field);
                }
                SchemaType contentType = fieldType.getContentType();
                // A content type of xs:anyType counts as unknown and is not reported. A known type
                // with complex, non-simple content triggers the warning.
                if (contentType != AnyType.getInstance()) {
                    if (!(contentType.isSimpleType() ||
                            (contentType.isComplexType() && ((ComplexType) contentType).isSimpleContent()))) {
                        compiler.warning("The node selected by the field expression must have a simple type, or a complex type with simple content", "SXSD1005", field);
                    }
                }
                // A list-valued simple type is flagged so that serialize can append '*' to the
                // field's type attribute.
                boolean listValued = contentType.isSimpleType() && ((SimpleType) contentType).isListType();
                // The base type is recorded only when the atomized type is non-null and atomic and
                // the content type is not xs:anyAtomicType. Otherwise the field keeps whatever
                // base type it already had, which is null unless set earlier.
                if (atomizedType != null && atomizedType.isAtomicType() && contentType != BuiltInAtomicType.ANY_ATOMIC) {
                    field.setBuiltInBaseType((BuiltInAtomicType) atomizedType.getBuiltInBaseType(), listValued);
                }
            }
        }
    }

    /**
     * Determine whether the identity constraint is the same as another one
     * @param other the other identity constraint
     * @return true if they are equivalent
     */

    public boolean isSameDeclaration(IdentityConstraint other) {
        // && binds tighter than ||. The constraints match when they are the same object, or when
        // they share a qualified name and hasSameLocation holds.
        return this == other ||
                getConstraintName().equals(other.getConstraintName()) && hasSameLocation(other);
    }

    @Override
    public void elaborate(SchemaCompiler compiler) {
    }

    @Override
    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        // Marks this component as serialized, then uses the category as the element name. A key is
        // therefore written as an element named key with id and name attributes.
        serializer.setIsSerialized(this);
        String kind = getConstraintCategory();
        serializer.startElement(kind);
        serializer.emitAttribute("id", serializer.getId(this, false));
        serializer.emitAttribute("name", this.getName());
        if (this.getTargetNamespace() != null) {
            serializer.emitAttribute("targetNamespace", this.getTargetNamespace().toString());
        }
        // A keyref also records the id of its target constraint, using the same id lookup as its
        // own id attribute.
        if (this instanceof KeyRef) {
            IdentityConstraint target = (IdentityConstraint)((KeyRef) this).getTarget();
            serializer.emitAttribute("key", serializer.getId(target, false));
        }

        serializer.startElement("selector");
        serializer.emitNamespaceContext(selector.getNamespaceContext());
        serializer.emitAttribute("xpath", selector.getXPath());
        serializer.emitAttribute("defaultNamespace", selector.getXPathDefaultNamespace().toString());
        serializer.endElement();

        for (IdentityField f : fields) {
            serializer.startElement("field");
            serializer.emitNamespaceContext(f.getNamespaceContext());
            serializer.emitAttribute("xpath", f.getXPath());
            serializer.emitAttribute("defaultNamespace", f.getXPathDefaultNamespace().toString());
            BuiltInAtomicType baseType = f.getBuiltInBaseType();
            if (baseType != null) {
                // The type attribute is '#' followed by the type's name, with '*' appended for a
                // list-valued field. It is omitted when typeCheck recorded no base type.
                serializer.emitAttribute("type", "#" + baseType.getName() + (f.isListValued() ? "*" : ""));
            }
            serializer.endElement();
        }

        serializer.endElement();
    }

    @Override
    public FunctionItem getComponentAsFunction() {
        // Captured so the lambda can return this object wrapped in an ObjectValue for the
        // "implementation" property.
        final IdentityConstraint thisConstraint = this;
        final CallableDelegate callable = new CallableDelegate((context, arguments) -> {
            // Only the first item of the single argument is read, as a property name. Names not
            // listed below fall through to the empty sequence.
            String key = arguments[0].head().getStringValue();
            switch (key) {
                case "class":
                    return StringValue.bmp("Identity-Constraint Definition");
                case "implementation":
                    return new ObjectValue<IdentityConstraint>(thisConstraint);
                case "name":
                    return new StringValue(IdentityConstraint.this.getName(), BuiltInAtomicType.NCNAME);
                case "target namespace":
                    return new AnyURIValue(IdentityConstraint.this.getTargetNamespace().toUnicodeString());
                case "identity-constraint category": {
                    String kind = IdentityConstraint.this.getConstraintCategory();
                    return new StringValue(kind);
                }
                case "selector": {
                    IdentitySelector selector = IdentityConstraint.this.getSelector();
                    // The selector and the fields are exposed as XPath property records built from
                    // the source text, the namespace context and the schema document URI, not from
                    // the compiled expressions.
                    return SchemaStructure.makeXPathExpressionPropertyRecord(
                            selector.getXPath(), selector.getNamespaceContext(), selector.getSchemaDocumentURI());
                }
                case "fields": {
                    List<Item> list = new ArrayList<Item>();
                    for (IdentityField field : IdentityConstraint.this.getFields()) {
                        list.add(SchemaStructure.makeXPathExpressionPropertyRecord(
                                field.getXPath(), field.getNamespaceContext(), field.getSchemaDocumentURI()));
                    }
                    // The records follow field declaration order, one per field.
                    return SequenceExtent.makeSequenceExtent(list);
                }
                case "referenced key":
                    // A keyref returns its target's own component function. Any other constraint
                    // has no referenced key and yields the empty sequence.
                    if (IdentityConstraint.this instanceof KeyRef) {
                        return ((KeyRef) IdentityConstraint.this).getTarget().getComponentAsFunction();
                    } else {
                        return EmptySequence.getInstance();
                    }
                default:
                    return EmptySequence.getInstance();
            }
        });
        // Arity 1 matches the single property-name argument that the delegate reads.
        return new CallableFunction(1, callable, SpecificFunctionType.COMPONENT_FUNCTION_TYPE);
    }
}
