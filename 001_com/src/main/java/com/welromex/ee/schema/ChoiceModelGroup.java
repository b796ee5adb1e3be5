package com.welromex.ee.schema;

import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;

/**
 * A ChoiceModelGroup represents the contents of an xs:choice element in the schema. The
 * ChoiceModelGroup contains a list of zero or more Particles, each of which contains a
 * Term. The individual terms are stored in the inherited field {@link ModelGroup#contentModel}.
 */
public class ChoiceModelGroup extends ModelGroup {

    @Override
    public boolean isEmptiable() throws MissingComponentException {
        for (Particle aContentModel : contentModel) {
            if (aContentModel.isEmptiable()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isPointless(ModelGroup container) {
        // The group can be flattened when it has no particles, has one particle, or sits directly
        // inside another choice.
        return contentModel.isEmpty() || contentModel.size() == 1 || (container instanceof ChoiceModelGroup);
    }

    @Override
    public void markVulnerableSubParticles(boolean isRepeatable) throws MissingComponentException {
        // Within a repeatable choice, every branch is vulnerable. Nested model groups are then
        // processed whatever the repeatability.
        if (isRepeatable) {
            for (Particle p : contentModel) {
                p.setVulnerable(true);
            }
        }
        for (Particle p : contentModel) {
            if (p instanceof ModelGroupParticle) {
                p.markVulnerableSubParticles();
            }
        }
    }

    @Override
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // An xs:all anywhere inside the choice is rejected before the generic model-group checks
        // run.
        if (containsAll(false)) {
            compiler.error("An <xs:choice> model group must not contain an <xs:all> model group", this);
            return false;
        }

        return super.validate(compiler);
    }

    @Override
    public String getCompositorName() {
        return "choice";
    }

}
