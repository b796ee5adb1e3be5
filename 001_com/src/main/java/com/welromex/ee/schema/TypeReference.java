package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.sdoc.SimpleTypeDefinition;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.ErrorType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;

/**
 * A reference to a globally-declared type definition within a schema document
 */
public class TypeReference extends SchemaStructure implements ComponentReference {

    private final StructuredQName qName;
    /**
     * The fingerprint is kept alongside the name. Values below 1024 are treated as built-in types
     * throughout this class.
     */
    private final int fingerprint;
    /**
     * Once set, further resolution attempts are skipped, so an unknown type is reported only once.
     */
    private boolean dangling;

    private SchemaType target;

    /**
     * Reference to a named type
     * @param fingerprint the fingerprint of the name of the referenced type
     * @param config the configuration
     * @param locator the location of the reference, or null
     */
    public TypeReference(int fingerprint, EnterpriseConfiguration config, SourceLocator locator) {
        this.fingerprint = fingerprint;
        this.qName = config.getNamePool().getStructuredQName(fingerprint);
        if (locator != null) {
            this.setLocator(locator);
        }
        // References to built-in fingerprints are bound at construction. Higher fingerprints stay
        // unresolved until tryToResolve.
        if (fingerprint < 1024) {
            setTarget(BuiltInType.getSchemaType(fingerprint));
        }
        setConfiguration(config);
    }

    @Override
    public boolean isResolved() {
        return target != null;
    }

    public void setTarget(SchemaType target) {
        this.target = target;
    }

    public int getTargetFingerprint() {
        return fingerprint;
    }

    @Override
    public StructuredQName getTargetComponentName() {
        return qName;
    }

    @Override
    public boolean isDangling() {
        return dangling;
    }

    @Override
    public int getSymbolSpace() {
        // symbol space for types
        return 803;
    }

    /**
     * Determine whether this is a reference to an anonymous type
     *
     * @return true if this is a reference to an anonymous type
     */
    public boolean isAnonymousType() {
        // A type is anonymous only if it is not built-in (fingerprint above 1023) and its name is
        // in the ANONYMOUS namespace.
        return getTargetFingerprint() > 1023 &&
                getTargetComponentName().hasURI(NamespaceUri.ANONYMOUS);
    }

    /**
     * Get the SchemaComponent object corresponding to the target of this reference.
     * It is assumed that the caller has verified that there is no error and the target
     * is of the correct form.
     *
     * @return the target of the reference.
     */
    @Override
    public SchemaComponent getTarget() {
        // A SimpleTypeDefinition target is replaced by its working type once one exists, so later
        // calls return the working type directly. While the working type is null, the definition
        // itself is returned.
        SchemaType result = target;
        if (result instanceof SimpleTypeDefinition) {
            UserSimpleType ust = ((SimpleTypeDefinition) result).getWorkingType();
            if (ust != null) {
                target = ust;
            }
        }
        return target;
    }

    @Override
    public void tryToResolve(SchemaCompiler compiler, boolean fatal) throws SchemaException {
        if (dangling) {
            return;
        }

        // The schema being compiled is searched first, then the configuration's super schema,
        // which holds the built-in types.
        if (target == null) {
            target = compiler.getPreparedSchema().getType(qName);
        }
        if (target == null) {
            // might have a reference to a built-in type
            target = getConfiguration().getSuperSchema().getType(qName);
        }
        if (target == null) {
            // When dangling references are allowed and the call is not fatal, a warning is issued
            // and xs:error stands in for the target. Otherwise an error is reported and the target
            // stays null.
            if (compiler.isAllowDanglingReferences() && !fatal) {
                dangling = true;
                compiler.warning("Unknown type " + qName.getEQName() + " (substituting xs:error)",
                                 "SXSD1008",
                                 this);
                target = ErrorType.getInstance();
            } else {
                dangling = true;
                compiler.error("Unknown type " + qName.getEQName(), this);
            }
        }
    }
}
