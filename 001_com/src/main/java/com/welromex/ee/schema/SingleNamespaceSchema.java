package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.om.NamespaceUri;

/**
 *  The SingleNamespaceSchema in Saxon represents a schema that applies
 *  to a specific namespace - it can be used to process instances of that
 *  namespace
 */

public class SingleNamespaceSchema extends PreparedSchema {

    /**
     * The target namespace can be changed after construction through setTargetNamespace.
     */
    private NamespaceUri targetNamespace;

    /**
     * Create the SingleNamespaceSchema
     *
     * @param config the configuration
     * @param targetNamespace the target namespace to which this schema applies
     */

    public SingleNamespaceSchema(EnterpriseConfiguration config, NamespaceUri targetNamespace) {
        super(config);
        this.targetNamespace = targetNamespace;
    }

    /**
     * Set the target namespace of this SingleNamespaceSchema
     * @param targetNamespace the target namespace of the schema
     */

    public void setTargetNamespace(NamespaceUri targetNamespace) {
        this.targetNamespace = targetNamespace;
    }

    /**
     * Get the target namespace of this SingleNamespaceSchema
     * @return the target namespace of the schema
     */

    public NamespaceUri getTargetNamespace() {
        return targetNamespace;
    }
}
