package com.welromex.ee.schema;

import net.sf.saxon.type.SimpleType;

/**
 * Representation of the Content Type property of a Complex Type.
 */

public class ContentType {
    /**
     * This is a plain holder with public fields and no checks. Callers are responsible for keeping
     * the fields consistent with the variety.
     */
    public int variety;
    public Particle particle;
    public Wildcard openContentWildcard;
    public String openContentMode;
    public SimpleType simpleTypeDefinition;


}
