package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;

/**
 * This class implements a simple component reference, that is, a reference to a schema component
 * in the same or another namespace, given the name of the component and the symbol space that it belongs to.
 * SimpleComponentReference holds references to global element declarations and global
 * attribute declarations.
 */

public class SimpleComponentReference extends SchemaStructure implements ComponentReference {

    /**
     * A value of -1 means the fingerprint has not been allocated yet. It is allocated from the
     * name pool the first time it is asked for.
     */
    private StructuredQName targetComponentName = null;
    private int targetFingerprint = -1;
    private boolean dangling = false;
    protected SchemaComponent target;
    protected int symbolSpace;

    protected SimpleComponentReference() { }

    /**
     * A reference to a component, by symbol space and name.
     * @param symbolSpace the symbol space to which the component belongs
     * @param name the name of the target component
     * @param config the Configuration
     */

    public SimpleComponentReference(int symbolSpace, StructuredQName name, EnterpriseConfiguration config) {
        setConfiguration(config);
        this.symbolSpace = symbolSpace;
        setTargetComponentName(name);
    }

    /**
     * Ask whether the reference is yet resolved
     * @return true if the component referenced has been found
     */

    @Override
    public boolean isResolved() {
        return target != null;
    }

    /**
     * Set the name of the component being looked for
     * @param name the name of the target component
     */

    public void setTargetComponentName(StructuredQName name) {
        targetComponentName = name;
    }

    /**
     * Get the name of the component being looked for
     * @return the name of the target component
     */

    @Override
    public StructuredQName getTargetComponentName() {
        return targetComponentName;
    }

    public int getTargetFingerprint() {
        if (targetFingerprint == -1) {
            targetFingerprint = getConfiguration().getNamePool().allocateFingerprint(
                    targetComponentName.getNamespaceUri(), targetComponentName.getLocalPart());
        }
        return targetFingerprint;
    }


    /**
     *  Get the symbol space of the component (global element declaration etc) to which this
     *  component reference refers.
     * @return the id of the symbol space to which this target component belongs, e.g. SymbolSpace.ATTRIBUTE
     */

    @Override
    public int getSymbolSpace() {
        return symbolSpace;
    }

    /**
     * Get the referenced component. This will throw an exception if the component is missing.
     * @return the target component
     * @throws MissingComponentException if the component is missing.
     */

    @Override
    public SchemaComponent getTarget() throws MissingComponentException {
        if (target == null) {
            throw new MissingComponentExceptionImpl(this);
        }
        return target;
    }

    /**
     * Set the target component. This can be used as part of the fixup phase to do the resolution.
     * @param target the target component
     */

    public void setTarget(SchemaComponent target) {
        this.target = target;
    }

    /**
     * Resolve the reference to the component. If it can't be resolved, mark it dangling.
     * Resolution is attempted first against the schema being compiled, and then against
     * the super-schema of the configuration.
     * @param compiler the schema compiler
     * @param fatal not used
     * @throws SchemaException not used
     */
    @Override
    public void tryToResolve(SchemaCompiler compiler, boolean fatal) throws SchemaException {
        // Once a reference is marked dangling it is never tried again, even if a later schema
        // would contain the target. The compiled schema is searched before the super-schema.
        if (!dangling) {
            if (target == null) {
                tryToResolve(compiler.getPreparedSchema());
            }
            if (target == null) {
                tryToResolve(compiler.getConfiguration().getSuperSchema());
            }
            if (target == null) {
                dangling = true;
            }
        }
    }

    /**
     * Only element and attribute references are supported here. Any other symbol space throws an
     * exception.
     */
    private void tryToResolve(PreparedSchema schema) {
        switch (symbolSpace) {
            case SymbolSpace.ELEMENT:
                target = schema.getElementDecl(getTargetComponentName());
                break;
            case SymbolSpace.ATTRIBUTE:
                target = schema.getAttributeDecl(getTargetComponentName());
                break;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Ask if the target component can't be resolved
     * @return true if the target component can't be found
     */

    @Override
    public boolean isDangling() {
        return dangling;
    }

}
