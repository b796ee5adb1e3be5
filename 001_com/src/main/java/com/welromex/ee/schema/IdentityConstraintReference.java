package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.MissingComponentException;

/**
 * An IdentityConstraintReference is used to hold an identityconstraint placeholder reference during schema construction.
 */

public class IdentityConstraintReference extends SchemaStructure implements ComponentReference {

    private StructuredQName targetQName;
    private boolean dangling;
    private IdentityConstraint target;
    /**
     * The three kind codes match those set by setTarget, so a resolved reference always agrees
     * with its target's kind.
     */
    private int expectedKind; // 599 for key, 600 for keyref, 625 for unique

    /**
     * Create a ConstraintReference
     */
    public IdentityConstraintReference() {
    }

    /**
     * Create an identityconstraint reference
     * @param targetQName    the target identityconstraint name
     * @param kind constraint kind: 599 (key), 600 (keyref) or 625 (unique)
     * @param config       the configuration
     * @param locator      the location of the reference in the schema document
     */
    public IdentityConstraintReference(StructuredQName targetQName, int kind, EnterpriseConfiguration config, SourceLocator locator) {
        setConfiguration(config);
        this.targetQName = targetQName;
        this.expectedKind = kind;
        // A null locator leaves any previously inherited location unchanged.
        if (locator != null) {
            setLocator(locator);
        }
    }

    public int getExpectedKindOfConstraint() {
        return expectedKind;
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
     * Set the target identityconstraint definition
     *
     * @param target the identityconstraint definition named in the constraintRef
     */

    public void setTarget(IdentityConstraint target) {
        this.target = target;
        // Setting the target replaces both the name and the expected kind with the target's,
        // overriding the values given at construction.
        targetQName = target.getConstraintName();
        if (target instanceof Key) {
            expectedKind = 599;
        } else if (target instanceof Unique) {
            expectedKind = 625;
        } else if (target instanceof KeyRef) {
            expectedKind = 600;
        }
    }


    @Override
    public StructuredQName getTargetComponentName() {
        return targetQName;
    }

    @Override
    public int getSymbolSpace() {
        // symbol space of identity constraints
        return 807;
    }

    @Override
    public IdentityConstraint getTarget() throws MissingComponentException {
        if (target == null) {
            // Asking for an unresolved target is an error, so callers should check isResolved
            // first.
            throw new MissingComponentExceptionImpl(this);
        }
        return target;
    }

    /**
     * Try to resolve the reference
     * @param compiler the compiler
     * @param fatal set to true in the final phase
     */

    @Override
    public void tryToResolve(SchemaCompiler compiler, boolean fatal) {
        // Once marked dangling, the reference is never looked up again, even in the fatal phase.
        if (!dangling) {
            if (target == null) {
                // The schema being prepared is searched before the configuration's super-schema,
                // so local definitions win over existing ones with the same name.
                target = compiler.getPreparedSchema().getIdentityConstraint(getTargetComponentName());
            }
            if (target == null) {
                target = getConfiguration().getSuperSchema().getIdentityConstraint(getTargetComponentName());
            }
            if (target == null) {
                // The fatal flag does not change the lookup; a reference that fails either lookup
                // is marked dangling only in the fatal phase.
                dangling = fatal;
            }
        }
    }

}
