package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.Stack;

import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaValidationStatus;

/**
 * Represents a reference in the schema document to a named attribute group.
 */
public final class AttributeGroupReference extends SchemaStructure
        implements ComponentReference, SchemaComponent {

    private StructuredQName qName;
    private AttributeGroupDecl target;
    private boolean dangling = false;


    /**
     * Creates a new AttributeGroupReference.
     *
     * @param config Saxon Configuration
     * @param target The target of the reference
     */

    public AttributeGroupReference(EnterpriseConfiguration config, StructuredQName target) {
        setConfiguration(config);
        setTargetComponentName(target);
    }


    /**
     * Indicates whether this reference is pointing to a valid component.
     *
     * @return true if resolved to a non-dangling reference
     */

    @Override
    public boolean isResolved() {
        return target != null;
    }

    /**
     * Indicates whether this reference is dangling, that is, it points to
     * a non-existent component
     *
     * @return true if this is a dangling reference
     */
    @Override
    public boolean isDangling() {
        return dangling;
    }


    /**
     * Get the symbol space for this object reference.
     * @return the symbol space for attribute groups
     */


    @Override
    public int getSymbolSpace() {
        // The fixed symbol space code used for attribute group references.
        return 805;
    }


    /**
     * Sets the qualified name of the referenced attribute group.
     *
     * @param target - The new qualified name for the Target component.
     */

    public void setTargetComponentName(StructuredQName target) {
        this.qName = target;
    }

    /**
     * Returns the name being referenced.
     *
     * @return reference name
     */

    @Override
    public StructuredQName getTargetComponentName() {
        return qName;
    }


    /**
     * Retrieves an attribute wildcard which allows for all attributes in
     * the target group.
     *
     * @param compiler Schema compiler
     * @param stack Stack used to prevent looping
     * @return AttributeWildcard the intersection of all wildcards, recursively applied.
     */

    AttributeWildcard getAttributeWildcard(SchemaCompiler compiler, Stack<AttributeGroupDecl> stack) {
        // Calling this on a reference that is not yet resolved throws instead of returning null.
        if (target == null) {
            throw new MissingComponentExceptionImpl(this);
        }
        // Checking the target here as well means a target already on the path is never entered,
        // which ends a circular descent one step early.
        if (stack.contains(target)) {
            return null;  // avoid looping
        }
        return target.getAttributeWildcard(compiler, stack);
    }


    /**
     * Performs fixup for this attributeGroupRef and recursively all referenced components
     */

    @Override
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        AttributeGroupDecl decl = (AttributeGroupDecl)PreparedSchema.validateReference(this, compiler, false);
        if (decl == null) {
            setFixupStatus(SchemaValidationStatus.INVALID);
            return false;
        }
        // A cycle found here propagates as a SchemaException, and the status stays unchanged.
        lookForCycles(new Stack<SchemaComponent>(), compiler);
        setFixupStatus(SchemaValidationStatus.VALIDATED);
        setValidationStatus(SchemaValidationStatus.VALIDATED);
        return true;
    }


    /**
     * Performs validation of this attributeGroupRef.
     *
     * @param compiler  The SchemaCompiler holding the episode state
     * @return true if validation succeeded
     * @throws SchemaException if validation failure
     */

    @Override
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // When fixup has not been done yet, its result decides both statuses at once.
        if (getFixupStatus() == SchemaValidationStatus.UNVALIDATED) {
            boolean b = fixup(compiler);
            if (b) {
                setFixupStatus(SchemaValidationStatus.VALIDATED);
                setValidationStatus(SchemaValidationStatus.VALIDATED);
                return true;
            } else {
                setFixupStatus(SchemaValidationStatus.INVALID);
                setValidationStatus(SchemaValidationStatus.INVALID);
                return false;
            }
        }
        if (getFixupStatus() == SchemaValidationStatus.INVALID) {
            setValidationStatus(SchemaValidationStatus.INVALID);
            return false;
        }
        setValidationStatus(SchemaValidationStatus.VALIDATED);
        return true;
    }


    /**
     * Look for cycles of definitions by recursive descent to child components.
     *
     * @throws SchemaException if a cycle is detected.
     * @param references The attributeGroup references used for identifying cycles.
     * @param compiler Schema compiler.
     */

    @Override
    public void lookForCycles(Stack<SchemaComponent> references, SchemaCompiler compiler) throws SchemaException {
        // Matches the group-level check: cycles are not looked for when the language version is
        // 11.
        if (compiler.getLanguageVersion() == 11) {
            return;
        }

        // Any cycle error, whether found here or deeper down, renames this reference to the
        // invalid-name placeholder before rethrowing, so later lookups by name do not re-enter the
        // cycle.
        try {
            if (references.contains(this)) {
                throw new SchemaException("The definition of attribute group " +
                        Err.wrap(getTargetComponentName().getDisplayName()) +
                        " is circular");
            }
            StructuredQName fp = getTargetComponentName();
            if (fp == null) {
                return;
            }
            // The target is looked up by name in the prepared schema, not from the resolved target
            // field, so this works before resolution. Names that are not found end the descent
            // quietly.
            AttributeGroupDecl group = compiler.getPreparedSchema().getAttributeGroup(fp);
            if (group != null) {
                references.push(this);
                group.lookForCycles(references, compiler);
                references.pop();
            }
        } catch (SchemaException err) {
            // pathological recovery
            setTargetComponentName(StandardNames.SQ_XS_INVALID_NAME);
            throw err;
        }
    }

    /**
     * Try to resolve this reference and check the construct adheres to schema rules
     *
     * @param compiler Schema compiler
     * @param fatal true to exit on error
     * @throws SchemaException if validation failure
     */

    @Override
    public void tryToResolve(SchemaCompiler compiler, boolean fatal) throws SchemaException {
        if (!dangling) {
            PreparedSchema schema = compiler.getPreparedSchema();
            // Resolution tries the prepared schema first and then the super-schema.
            if (target == null) {
                target = schema.getAttributeGroup(getTargetComponentName());
            }
            if (target == null) {
                target = getConfiguration().getSuperSchema().getAttributeGroup(getTargetComponentName());
            }
            if (target == null) {
                if (!compiler.isAllowDanglingReferences()) {
                    throw new SchemaException("Unknown attribute group " + qName.getEQName(), this);
                } else {
                    compiler.warning("Unknown attribute group " + qName.getEQName() + " (substituting an empty attribute group)", "SXSD1000", this);
                    dangling = true;
                    target = new AttributeGroupDecl(compiler.getConfiguration());
                    target.setAttributeGroupName(qName);
                }
            }
        }
    }

    /**
     * Get the component corresponding to this reference. The method can be called only after
     * the fix-up phase has registered a schema component to this reference.
     * @return the schema component
     * @throws MissingComponentException if the schema component has not yet
     *     been created
     */

    @Override
    public SchemaComponent getTarget() throws MissingComponentException {
        if (target == null) {
            throw new MissingComponentExceptionImpl(this);
        }
        return target;
    }

    @Override
    public void elaborate(SchemaCompiler compiler) {
    }

    @Override
    public FunctionItem getComponentAsFunction() {
        throw new UnsupportedOperationException();
    }
}
