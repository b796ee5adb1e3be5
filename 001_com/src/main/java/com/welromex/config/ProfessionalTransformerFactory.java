package com.welromex.config;

import net.sf.saxon.TransformerFactoryImpl;

/**
 * The JAXP TransformerFactory of the Professional edition, working on a ProfessionalConfiguration
 */
public class ProfessionalTransformerFactory extends TransformerFactoryImpl {

    /**
     * Each factory made this way has a configuration of its own.
     */
    public ProfessionalTransformerFactory() {
        super(new ProfessionalConfiguration());
    }

    /**
     * Shares the given configuration, with its registries and license state.
     */
    public ProfessionalTransformerFactory(ProfessionalConfiguration config) {
        super(config);
    }
}
