package com.welromex.ee.schema;

import net.sf.saxon.type.MissingComponentException;

/**
 * Exception class used when the main engine fails to resolve a component reference
 */

public class MissingComponentExceptionImpl extends MissingComponentException {

        /**
         * The failed reference, kept so getMessage can build a detailed message later.
         */
        private final ComponentReference reference;

        public MissingComponentExceptionImpl(ComponentReference ref) {
            // A null target name produces an empty name in the fallback message.
            super("Unresolved reference to schema component " +
                          (ref.getTargetComponentName() == null ?
                                  "" : ref.getTargetComponentName().getDisplayName()));
            this.reference = ref;
        }

        /**
         * Get the component reference that originated this exception
         * @return the component reference
         */

        public ComponentReference getComponentReference() {
            return reference;
        }
        /**
         * Get a message giving information about the exception
         */
        @Override
        public String getMessage() {
            try {
                String space = SymbolSpace.getSymbolSpaceName(reference.getSymbolSpace());
                String component = reference.getTargetComponentName().getEQName();
                String module = reference.getSystemId();
                // Documents produced by override processing get a descriptive name instead of
                // their file name.
                if (module.endsWith("override.xsl")) {
                    module = "schema_document_resulting_from_override_processing";
                }
                return "The schema contains an unresolved reference to " + space + " " + component +
                        " at line " + reference.getLineNumber() + " in " + module;
            } catch (Exception e) {
                return super.getMessage();
            }
        }


    }
