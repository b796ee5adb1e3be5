package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.expr.CallableDelegate;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaValidationStatus;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * Class representing a notation declaration in the schema.
 */

public class Notation extends SchemaStructure
        implements UserSchemaComponent, SerializableSchemaComponent {

    /*@Nullable*/ private String notationSystemId;
    private String notationPublicId;
    private StructuredQName notationName;

    public Notation(EnterpriseConfiguration config, SourceLocator locator) {
        setConfiguration(config);
        setLocator(locator);
    }

    /**
     * Set the name of the notation
     *
     * @param nameCode the qualified name of the notation
     */

    public void setNotationName(StructuredQName nameCode) {
        notationName = nameCode;
    }

    /**
     * Get the name of the notation
     *
     * @return the qualified name of the notation
     */

    public StructuredQName getNotationName() {
        return notationName;
    }


    /**
     * Set the system id of the notation
     *
     * @param id the URI of the notation, or null
     */

    public void setNotationSystemId( /*@Nullable*/ String id) {
        notationSystemId = id;
    }

    /**
     * Set the public id of the notation
     *
     * @param id the public identifier, or null
     */

    public void setNotationPublicId(String id) {
        notationPublicId = id;
    }

    /**
     * Get the system id of the notation
     *
     * @return the system identifier, or null
     */

    /*@Nullable*/
    public String getNotationSystemId() {
        return notationSystemId;
    }

    /**
     * Get the public id of the notation
     *
     * @return the public identifier, or null
     */

    /*@Nullable*/
    public String getNotationPublicId() {
        return notationPublicId;
    }

    /**
     * Get the name of the notation, as a local name
     *
     * @return the local name of the notation
     */

    public String getName() {
        // Requires the notation name to be set first; otherwise this throws a
        // NullPointerException.
        return notationName.getLocalPart();
    }

    /**
     * Get the target namespace of the notation
     *
     * @return the target namespace
     */

    public NamespaceUri getTargetNamespace() {
        return notationName.getNamespaceUri();
    }

    public boolean validate(SchemaCompiler compiler) {
        return true;
    }

    /**
     * Perform any fixups that were delayed pending full definition of the element
     *
     * @param compiler the schema compiler: includes the location of the top-level schema document
     */

    public boolean fixup(SchemaCompiler compiler) {
        // No fixup required
        setFixupStatus(SchemaValidationStatus.VALIDATED);
        return true;
    }

    /**
     * determine whether this notation is the same as another notation
     *
     * @param other the notation which is possibly equivalent to this one
     * @return true if the two notation declarations are deemed to be the same
     */

    public boolean isSameDeclaration(Notation other) {
        // Two distinct objects are the same declaration only when both the name and the source
        // location match, so a same-named notation from another place is a different declaration.
        return this == other || (getNotationName().equals(other.getNotationName()) && hasSameLocation(other));
    }

    public void elaborate(SchemaCompiler compiler) {}

    /**
     * serialize this component to the supplied serializer
     */
    public void serialize(SchemaModelSerializer serializer)
            throws XPathException {
        String id = serializer.getId(this, true);
        serializer.startElement("notation");
        serializer.emitAttribute("id", id);
        serializer.emitAttribute("name", getName());
        // An absent or empty namespace omits the targetNamespace attribute, so no-namespace
        // notations serialize without it.
        if (getTargetNamespace() != null && !getTargetNamespace().isEmpty()) {
            serializer.emitAttribute("targetNamespace", getTargetNamespace().toString());
        }
        // Null identifiers are omitted rather than written as empty attributes, keeping absent and
        // empty distinct.
        if (notationPublicId != null) {
            serializer.emitAttribute("publicId", notationPublicId);
        }
        if (notationSystemId != null) {
            serializer.emitAttribute("systemId", notationSystemId);
        }
        serializer.endElement();

    }

    /**
     * Get a function that allows the properties of this component to be enumerated programmatically
     *
     * @return the corresponding function
     */
    @Override
    public FunctionItem getComponentAsFunction() {
        Notation thisNotation = this;
        CallableDelegate callable = new CallableDelegate((context, arguments) ->  {
                // The single argument names the property to return; any unrecognised key yields an
                // empty sequence.
                String key = arguments[0].head().getStringValue();
                switch (key) {
                case "class":
                    return StringValue.bmp("Notation Declaration");
                case "implementation":
                    return new ObjectValue<Notation>(thisNotation);
                case "name":
                    return new StringValue(getName(), BuiltInAtomicType.NCNAME);
                case "target namespace":
                    // Unlike serialize, this does not check for a null namespace and will fail if
                    // none is set.
                    return new AnyURIValue(getTargetNamespace().toUnicodeString());
                case "system identifier":
                    if (getNotationSystemId() == null) {
                        return EmptySequence.getInstance();
                    } else {
                        return new AnyURIValue(getNotationSystemId());
                    }
                case "public identifier":
                    if (getNotationPublicId() == null) {
                        return EmptySequence.getInstance();
                    } else {
                        // The public identifier is returned as an anyURI value, the same type as
                        // the system identifier.
                        return new AnyURIValue(getNotationPublicId());
                    }
                default:
                    return EmptySequence.getInstance();
                }
            });
        return new CallableFunction(1, callable, SpecificFunctionType.COMPONENT_FUNCTION_TYPE);

    }

}
