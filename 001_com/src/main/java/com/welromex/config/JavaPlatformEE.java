package com.welromex.config;

import com.welromex.ee.config.DynamicLoaderEE;
import com.welromex.ee.domino.DominoTreeModel;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.IDynamicLoader;

/**
 * Implementation offering Java platform-specific services to a Saxon-EE configuration
 */

public class JavaPlatformEE extends JavaPlatformPE {

    /**
     * Perform platform-specific initialization of the configuration
     *
     * @param shared the configuration to initialize
     */

    @Override
    public void initialize(Configuration shared) {
        super.initialize(shared);
        // Adds the Domino tree model on top of everything registered by the PE initialization.
        shared.registerExternalObjectModel(DominoTreeModel.getInstance());
    }


    /**
     * Get the DynamicLoader to be used by default when creating a new Configuration
     *
     * @return a new DynamicLoader of the kind appropriate for this platform
     */
    @Override
    public IDynamicLoader getDefaultDynamicLoader() {
        // Each call returns a new loader, so configurations don't share one.
        return new DynamicLoaderEE();
    }
}
