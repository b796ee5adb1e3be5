// Stand-in for the engine's content type test.
package net.sf.saxon.pattern;

import net.sf.saxon.Configuration;
import net.sf.saxon.type.SchemaType;

public class ContentTypeTest extends NodeTest {
    private final int kind;
    private final SchemaType schemaType;
    private final Configuration config;
    private final boolean nillable;

    public ContentTypeTest(int nodeKind, SchemaType schemaType, Configuration config, boolean nillable) {
        this.kind = nodeKind;
        this.schemaType = schemaType;
        this.config = config;
        this.nillable = nillable;
    }

    public int getNodeKind() {
        return kind;
    }

    public SchemaType getSchemaType() {
        return schemaType;
    }

    @Override
    public SchemaType getContentType() {
        return schemaType;
    }

    @Override
    public boolean isNillable() {
        return nillable;
    }
}
