package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaValidationStatus;

/**
 * Schema component corresponding to a keyref declaration in the schema document: an identity constraint definition.
 * <p>This class implements fixup and validation.</p>
 */
public class KeyRef extends IdentityConstraint implements ComponentReference {

    /**
     * Name of the referenced key or unique constraint; resolution looks it up first in the schema
     * being compiled, then in the super-schema.
     */
    private StructuredQName targetQName;

    /**
     * Resolved target; null until tryToResolve or setTargetKey supplies it, and reset to null when
     * fixup finds the target is itself a keyref.
     */
    private IdentityConstraint target;

    // Flag set true if an attempt to resolve the reference has failed, so
    // no further attempt is made.
    private boolean dangling = false;

    public KeyRef() {
    }

    /**
     * Create a key reference
     * @param config the Saxon configuration
     * @param refer identifies the name of the referenced key
     */
    public KeyRef(EnterpriseConfiguration config, StructuredQName refer) {
        setConfiguration(config);
        setTargetComponentName(refer);
    }
    /**
     * Return the category of constraint: key, unique, or keyref.
     *
     * @return "keyref"
     */
    @Override
    public String getConstraintCategory() {
        return "keyref";
    }

    /**
     * Get the name of the keyref or key/unique to which this keyref applies
     */

    @Override
    public StructuredQName getTargetComponentName() {
        return targetQName;
    }

    /**
     * Set the name of the key or unique constraint to which this keyref applies
     *
     * @param target (Fully qualified) name of the referenced key
     */

    public void setTargetComponentName(StructuredQName target) {
        this.targetQName = target;
    }

    /**
     * Method to set the key to which this keyref applies
     * @param key the key to which this keyref applies
     */

    public void setTargetKey(IdentityConstraint key) {
        target = key;
    }

    @Override
    public void tryToResolve(SchemaCompiler compiler, boolean fatal) {
        if (!dangling) {
            // The prepared schema is searched before the super-schema, so a local constraint of
            // the same name takes precedence.
            target = compiler.getPreparedSchema().getIdentityConstraint(getTargetComponentName());
            if (target == null) {
                target = compiler.getConfiguration().getSuperSchema()
                        .getIdentityConstraint(getTargetComponentName());
            }
            if (target == null) {
                // Once set, dangling makes later calls return at once; only a fatal miss sets it,
                // so a reference that fails an earlier lookup is retried.
                dangling = fatal;
            }
        }
    }

    @Override
    public boolean isResolved() {
        return target != null;
    }


    @Override
    public boolean isDangling() {
        return dangling;
    }

    /**
     * Get the target component. Throws an exception if the component cannot be found or cannot be constructed
     */
    @Override
    public SchemaComponent getTarget() throws MissingComponentException {
        // Unresolved and dangling references both end up here, so callers see one exception type
        // whatever the cause.
        if (target == null) {
            throw new MissingComponentExceptionImpl(this);
        }
        return target;
    }

    /**
     * Return the symbol space appropriate to this type of component
     *
     * @return the code for the identity constraint symbol space
     */
    @Override
    public int getSymbolSpace() {
        // Symbol-space code shared by all identity constraints; MissingComponentExceptionImpl
        // turns it back into a name for its message.
        return 807;
    }

    /**
     * Perform fixup at the level of a single component. This step happens for all components
     * once all schema documents have been read.
     *
     * @param compiler the schema compiler, used for resolving the reference and reporting errors
     * @return true if fixup succeeded, false if the reference is invalid
     * @throws net.sf.saxon.type.SchemaException if an error is reported while resolving the reference
     */

    @Override
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // The status moves UNVALIDATED, VALIDATING, then VALIDATED or INVALID, so a repeat call
        // does no work; a call made while VALIDATING skips the body but still marks VALIDATED.
        if (getFixupStatus() == SchemaValidationStatus.UNVALIDATED) {
            setFixupStatus(SchemaValidationStatus.VALIDATING);
            IdentityConstraint key = (IdentityConstraint) PreparedSchema.validateReference(this, compiler, false);
            if (key == null) {
                setFixupStatus(SchemaValidationStatus.INVALID);
                return false;
            }
            // A keyref may only point at a key or unique constraint; target is cleared so
            // isResolved reports false afterwards.
            if (key instanceof KeyRef) {
                compiler.error(
                        "The key reference " + Err.wrap(getTargetComponentName().getDisplayName()) +
                                " refers to a key reference, not to a key or unique constraint", this);
                target = null;
                setFixupStatus(SchemaValidationStatus.INVALID);
                return false;
            } else {
                // The target key's fixup runs after this keyref is marked VALIDATING, and its
                // result is ignored here.
                key.fixup(compiler);
            }
        }
        setFixupStatus(SchemaValidationStatus.VALIDATED);
        return true;
    }

    /**
     * Check this schema component, but for an IdentityConstraint, we check only that the field count is the same as for
     * the target key or unique
     * @param compiler the schema compiler, used for reporting errors
     */
    @Override
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        boolean result = super.validate(compiler);
        // Resolution is attempted again because validate may run on a keyref whose fixup was never
        // called.
        tryToResolve(compiler, false);
        if (target == null) {
            compiler.error("Identity constraint " + Err.wrap(getTargetComponentName().getDisplayName()) +
                    " is referenced, but has not been declared", this);
            result = false;
        } else if (target instanceof KeyRef) {
            compiler.error(
                    "The key reference " + Err.wrap(getTargetComponentName().getDisplayName()) +
                            " refers to a key reference, not to a key or unique constraint", this);
            result = false;
        } else if (getFields().size() != target.getFields().size()) {
            compiler.error(
                    "The key reference " + Err.wrap(getTargetComponentName().getDisplayName()) +
                            " has a different number of fields from the identity constraint that it references", this);
            result = false;
        }
        return result;
    }
}
