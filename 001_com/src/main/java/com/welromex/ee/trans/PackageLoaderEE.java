package com.welromex.ee.trans;

import net.sf.saxon.Configuration;
import net.sf.saxon.trans.PackageLoaderHE;

/**
 * The package loader of the enterprise configuration: it loads stylesheet packages from saved SEF
 * files, including packages whose export contains constructs that only the enterprise edition
 * compiles (streaming, schema-aware and multithreaded instructions).
 */

public class PackageLoaderEE extends PackageLoaderHE {

    /**
     * Create a package loader
     * @param config the enterprise configuration that owns the loader
     */

    public PackageLoaderEE(Configuration config) {
        // All loading behaviour is inherited; this constructor only binds the loader to its
        // configuration.
        super(config);
    }
}
