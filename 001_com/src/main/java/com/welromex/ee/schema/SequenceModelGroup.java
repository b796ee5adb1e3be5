/*
 * Models the xs:sequence compositor. It is emptiable only when every particle is emptiable, it
 * counts as pointless when it has at most one particle or sits directly in another sequence, and
 * validation rejects any xs:all inside it.
 */
package com.welromex.ee.schema;

import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;

/**
 *  The SequenceModelGroup class represents an xs:sequence model group.
 */

public class SequenceModelGroup extends ModelGroup {

    public SequenceModelGroup() {
    }

    @Override
    public boolean isEmptiable() throws MissingComponentException {
        // With no particles the loop never runs and the result is true.
        for (Particle particle : contentModel) {
            if (!particle.isEmptiable()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isPointless(ModelGroup container) {
        // For example, a sequence of one particle, or any sequence nested directly in another
        // sequence, counts as pointless.
        return contentModel.size() == 0 || contentModel.size() == 1 || container instanceof SequenceModelGroup;
    }

    @Override
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // The error is reported and false is returned before the superclass checks run.
        if (containsAll(false)) {
            compiler.error("An <xs:sequence> model group must not contain an <xs:all> model group", this);
            return false;
        }
        return super.validate(compiler);
    }

    @Override
    public String getCompositorName() {
        return "sequence";
    }



}
