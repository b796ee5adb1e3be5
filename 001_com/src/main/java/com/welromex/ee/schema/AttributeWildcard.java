/*
 * Wraps a Wildcard so that it can act as an attribute wildcard. Validation and the function view
 * delegate to the wrapped wildcard, and serialization writes only a reference to it.
 */
package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaValidationStatus;

public class AttributeWildcard extends SchemaStructure implements UserSchemaComponent {
    private Wildcard wildcard;

    public AttributeWildcard(EnterpriseConfiguration config) {
        wildcard = new Wildcard();
        wildcard.setConfiguration(config);
        setConfiguration(config);
    }

    /**
     * Takes the configuration from the supplied wildcard rather than from a separate argument.
     */
    public AttributeWildcard(Wildcard wc) {
        this.wildcard = wc;
        setConfiguration(wc.getConfiguration());
    }

    public void setWildcard(Wildcard wildcard) {
        this.wildcard = wildcard;
    }

    public Wildcard getWildcard() {
        return wildcard;
    }

    @Override
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        if (!wildcard.validate(compiler)) {
            return false;
        }
        // A wildcard that is valid on its own is still rejected when its union or intersection
        // with other wildcards cannot be expressed.
        if (wildcard.isInexpressible()) {
            compiler.error("The intersection or union of this wildcard with other wildcards is inexpressible", this);
            return false;
        }
        return true;
    }

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        // Only the wildcard's serializer id is written, as the ref attribute.
        String id = serializer.getId(wildcard, false);
        serializer.startElement("attributeWildcard");
        serializer.emitAttribute("ref", id);
        serializer.endElement();
    }

    @Override
    public FunctionItem getComponentAsFunction() {
        return wildcard.getComponentAsFunction();
    }

    @Override
    public SchemaValidationStatus getValidationStatus() {
        return SchemaValidationStatus.UNVALIDATED;
    }
}
