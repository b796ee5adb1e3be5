package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.ArrayList;
import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.expr.CallableDelegate;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexVariety;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaValidationStatus;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * Class representing a model group definition. This is the value of the global xs:group element.
 */

public class ModelGroupDefinition extends ModelGroup implements SerializableSchemaComponent  {

    private StructuredQName modelGroupName;
    private ModelGroupDefinition redefinedModelGroupDefinition;

    /**
	 * Constructor
     *
     * @param config  the Configuration
     * @param locator holds the location of the definition in a schema document, for diagnostics
     */

    public ModelGroupDefinition(EnterpriseConfiguration config, SourceLocator locator){
        // The locator is kept so that diagnostics can point at the definition's location in the
        // schema document.
        this.setLocator(locator);
        this.setConfiguration(config);
    }

    /**
     * Record the group definition being redefined.
     *
     * @param other The redefined group definition.
     */

    public void setRedefinedModelGroupDefinition(ModelGroupDefinition other) {
        this.redefinedModelGroupDefinition = other;
    }

    /**
     * Set the name of this model group as a structured QName
     *
     * @param nameCode the name of the model group
     */

    public void setModelGroupName(StructuredQName nameCode) {
        this.modelGroupName = nameCode;
    }

    /**
     * Get the name of this model group as a structured QName
     * @return the name of this Model Group as a StructuredQName
     */

    public StructuredQName getModelGroupName() {
        return modelGroupName;
    }

    /**
     * Get the local part of the name of the model group
     *
     * @return the local name of the model group
     */

    public String getName() {
        // This requires that the name has been set, otherwise it fails with a null dereference.
        return modelGroupName.getLocalPart();
    }

    /**
     * Get the target namespace of the schema
     *
     * @return the name of the targetNamespace
     */

    public NamespaceUri getTargetNamespace() {
        return modelGroupName.getNamespaceUri();
    }

    /**
     * Determine whether this model group is emptiable (that is, if it matches empty content)
     *
     * @return true if the namedModelGroup is emptiable
     * @exception MissingComponentException if any component referenced from this component is missing and
     * is therefore needed to perform the computation
     */

    public boolean isEmptiable() throws MissingComponentException {
        // All particles must be emptiable, as in a sequence, whatever compositor the children use.
        // An empty definition counts as emptiable.
        for (Particle p : getParticles()){
            boolean b = p.isEmptiable();
            if (!b) return false;
        }
        return true;
    }

    /**
     * Determine whether this Particle is pointless (a pointless particle is one which makes no
     * semantic difference to the content model: they arise especially as result of a restriction
     * operation)
     *
     *
     * @return true if the particle is pointless in the context of its parent particle.
     * @param container the parent of this particle
     */


    public boolean isPointless(ModelGroup container) {
        // A definition with one particle adds nothing around that particle, so it can be flattened
        // into its container.
        return (contentModel.isEmpty() || contentModel.size() == 1);
    }


    public void lookForCycles(Stack<SchemaComponent> references, SchemaCompiler compiler) throws SchemaException {
        // Finding this definition already on the stack means the group refers to itself, directly
        // or indirectly.
        if (references.contains(this)) {
            String err = "The definition of group " + Err.wrap(getModelGroupName().getDisplayName()) + " is circular";
            // The content is cleared before throwing, so any later traversal of this group ends
            // immediately instead of cycling.
            contentModel = new ArrayList<Particle>(20);     // ensure we don't recurse indefinitely
            throw new SchemaException(err, this);
        }
        super.lookForCycles(references, compiler);
    }

    /**
     * Validate the schema component
     *
     * @param compiler the schema compiler
     * @return true if the component is valid
     * @throws SchemaException if the component is invalid
     */
    public boolean validate(SchemaCompiler compiler) throws SchemaException {

        boolean result = true;
        // The check on validation status prevents a group reached by several references from being
        // validated twice.
        if( !isValidationNeeded() ){
            return true;
        }

        // The status is set to VALIDATING before any recursion, so that a cycle back into this
        // group returns early.
        setValidationStatus(SchemaValidationStatus.VALIDATING);

        if( contentModel!=null && !contentModel.isEmpty() ){
            if( redefinedModelGroupDefinition!=null ){
                // Check that the redefining group is a valid restriction of the redefined group,
                // by wrapping each of them in a complex type and testing subsumption
                TypeReference ref = new TypeReference(572, getConfiguration(), this);
                ref.setTarget(AnyType.getInstance());
                UserComplexType r = new UserComplexType(compiler.getConfiguration(), this);
                ModelGroupParticle rp = new ModelGroupParticle(compiler.getConfiguration(), null);
                rp.setTarget(this);
                r.setParticle(rp);
                r.setVariety(ComplexVariety.ELEMENT_ONLY);
                r.setBaseTypeReference(ref);
                r.validate(compiler);

                UserComplexType b = new UserComplexType(compiler.getConfiguration(), redefinedModelGroupDefinition);
                ModelGroupParticle bp = new ModelGroupParticle(compiler.getConfiguration(), null);
                bp.setTarget(redefinedModelGroupDefinition);
                b.setParticle(bp);
                b.setVariety(ComplexVariety.ELEMENT_ONLY);
                b.setBaseTypeReference(ref);
                b.validate(compiler);

                // A non-null result is a description of why subsumption failed, and it is appended
                // to the error message.
                String problem = r.isSubsumedBy(b, compiler);
                if (problem!=null) {
                    compiler.error("Group " + getName() + " is not a valid restriction of the group that it redefines. " + problem, this);
                    result = false;
                }
            }

            // The ordinary group checks still run after a failed redefinition check, so that all
            // errors are reported.
            result &= super.validate(compiler);
            setValidationStatus(
                result ? SchemaValidationStatus.VALIDATED : SchemaValidationStatus.INVALID);
            return result;
        } else {
            // An empty definition is reported as an error, even though it would otherwise count as
            // emptiable.
            String err = "The group should contain 'all' or 'sequence' or 'choice'";
            compiler.error(err, this);
            setValidationStatus(SchemaValidationStatus.INVALID);
            return false;
        }

    }

    /**
     * Defining model group definition as the same for a Particle or other usage
     *
     * @param other The other model group definition that we are checking for sameness
     * @return true if the basic components are true
     */

    public boolean isSameGroup(ModelGroupDefinition other) {
        // A name match alone is not enough, because the location must match as well.
        return this==other || getModelGroupName().equals(other.getModelGroupName()) && hasSameLocation(other);
    }

    /**
     * Serialize this model group definition (and its children)
     * @param serializer used to emit the serialized fragment
     * @throws XPathException for example in the event of input/output errors
     */

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        // The id lets serialized references to this definition be matched up with the definition
        // itself.
        String id = serializer.getId(this, true);
        serializer.startElement("modelGroupDefinition");
        serializer.emitAttribute("id", id);
        serializer.emitAttribute("name", getName());
        // The targetNamespace attribute is omitted for a group in no namespace.
        if (getTargetNamespace()!=null && !getTargetNamespace().isEmpty()) {
            serializer.emitAttribute("targetNamespace", getTargetNamespace().toString());
        }
        for (Particle p : getParticles()){
            p.serializeParticle(serializer);
        }
        serializer.endElement();
    }

    @Override
    public String getCompositorName() {
        return "modelGroupDefinition";
    }

    /**
     * Return a function item representing the underlying schema component
     *
     * @return a function item that can be queried to obtain the properties of the underlying schema component
     */

    public FunctionItem getComponentAsFunction() {
        final ModelGroupDefinition thisDefinition = this;
        // The parent function is captured here so that the "model group" property can expose the
        // compositor view of the same object.
        final FunctionItem modelGroupFunction = super.getComponentAsFunction();
        CallableDelegate callable = new CallableDelegate((context, arguments) -> {
            String key = arguments[0].head().getStringValue();
            switch (key) {
                case "class":
                    return StringValue.bmp("Model Group Definition");
                case "implementation":
                    return new ObjectValue<>(thisDefinition);
                case "name":
                    return new StringValue(getName(), BuiltInAtomicType.NCNAME);
                case "target namespace":
                    // This reads getTargetNamespace() without a null check, whereas serialize()
                    // checks for null before using it.
                    return new AnyURIValue(getTargetNamespace().toUnicodeString());
                case "model group":
                    return modelGroupFunction;
                default:
                    return EmptySequence.getInstance();
            }
        });
        return new CallableFunction(1, callable, SpecificFunctionType.COMPONENT_FUNCTION_TYPE);
    }
}
