package com.welromex.ee.config;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.config.pe.DynamicLoaderPE;
import com.welromex.ee.domino.DominoNode;

/**
 * This DynamicLoader provides access to the run-time classes of Saxon-EE, which are present
 * only when running with Saxon-EE binaries.
 */
public class DynamicLoaderEE extends DynamicLoaderPE {

    /**
     * The superclass entries are registered first, and the EE classes are added to the same map on
     * top of them.
     */
    @Override
    protected void registerKnownClasses() {
        super.registerKnownClasses();
        knownClasses.put("com.welromex.config.EnterpriseConfiguration", EnterpriseConfiguration.class);
        knownClasses.put("com.welromex.ee.domino.DominoNode", DominoNode.class);
    }
}
