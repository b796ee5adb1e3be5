package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;

/**
 * Representation of a reference to a schema component
 * Either a named reference (a SimpleComponentReference) or an anonymous
 * reference (as a component nested within its parent).
 */

public interface ComponentReference extends Location {

    /**
     * This is the configuration of the referencing component, which is used when building any
     * substitute target.
     */
    EnterpriseConfiguration getConfiguration();

    /**
     * Try to locate the referenced component
     *
     * @param compiler The schema Compiler
     * @param fatal    if true, then an exception is thrown when the target is not found (normally either a SchemaException or a MissingComponentException)
     * @throws SchemaException if the target is not found, or is found and is invalid
     */
    void tryToResolve(SchemaCompiler compiler, boolean fatal) throws SchemaException;

    /**
     * Ask whether the reference has been successfully resolved
     *
     * @return true if the reference has been resolved
     */
    boolean isResolved();

    /**
     * Ask whether the reference is dangling (i.e. if known to point to a non-existent component).
     *
     * @return (for a SimpleComponentReference) true if attempts to resolve the reference have failed
     */
    boolean isDangling();

    /**
     * Get the referenced and resolved named component, if known
     *
     * @return the component if known, null otherwise
     */
    SchemaComponent getTarget() throws MissingComponentException;

    /**
     * Get the name of the referenced component
     *
     * @return if known, the name of the referenced component. May be null if this is an anonymous
     * reference. Otherwise (the usual case) a fully-qualified name.
     */
    StructuredQName getTargetComponentName();

    /**
     * Get the symbol space associated with this component reference, that is, the kind of component being
     * referenced (simple type, model group, etc).
     *
     * @return the symbol space of the referenced component
     */
    int getSymbolSpace();
}
