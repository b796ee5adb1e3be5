/*
 * Checks the attributes of an xs:documentation element and otherwise leaves it unchecked.
 * prepareAttributes names source as the only allowed attribute. It rejects a source value that is
 * not a valid URI when the language version is 10, and an xml:lang value that fails language-code
 * validation. processAllAttributes runs those checks first and then, for one fixed fingerprint,
 * processes any SaxonParam children.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.SchemaCompiler;

import net.sf.saxon.lib.StandardURIChecker;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.str.StringView;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.StringConverter;
import net.sf.saxon.type.ValidationFailure;

/**
     * xs:documentation element in the schema
     */

    public class XSDDocumentation extends SchemaElement {


        @Override
        public void processAllAttributes() throws SchemaException {
            prepareAttributes();
            // Children are visited only when the fingerprint equals this fixed value, and even
            // then only SaxonParam children are processed.
            if (getFingerprint() == 581) {
                for (NodeInfo child : children()) {
                    if (child instanceof SaxonParam) {
                        ((SchemaElement)child).processAllAttributes();
                    }
                }
            }
        }

        @Override
        protected void prepareAttributes() throws SchemaException {
            AttributeMap atts = attributes();
            String[] allowed = {"source"};
            allowAttributes(atts, allowed);
            String source = atts.getValue(NamespaceUri.NULL, "source");
            // Under any other language version the source value is accepted without a URI check.
            if (getXSDSchema().getSchemaCompiler().getLanguageVersion() == 10 &&
                    source != null && !StandardURIChecker.getInstance().isValidURI(source)) {
                error("Value of source attribute must be a valid anyURI value");
            }
            String lang = atts.getValue(NamespaceUri.XML, "lang");
            if (lang != null) {
                ValidationFailure vf = StringConverter.StringToLanguage.INSTANCE.validate(StringView.tidy(lang));
                if (vf != null) {
                    error("Value of xml:lang attribute is not a valid language code");
                }
            }
        }

        /**
         * Both validation hooks are empty, so documentation content is never checked.
         */
        @Override
        public void validateSubtree(SchemaCompiler compiler) {
            // no-action
        }

        @Override
        public void validate(SchemaCompiler compiler) {
            // no-action
        }
    }
