/*
 * Specializes the PE style node factory for EE by changing just two products, the accumulator
 * registry and the principal stylesheet module, while element creation is inherited unchanged.
 */
package com.welromex.ee.config;

import com.welromex.config.pe.StyleNodeFactoryPE;
import com.welromex.ee.stream.AccumulatorRegistryEE;
import com.welromex.ee.trans.PrincipalStylesheetModuleEE;

import net.sf.saxon.Configuration;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.PrincipalStylesheetModule;
import net.sf.saxon.style.XSLPackage;
import net.sf.saxon.trans.XPathException;

/**
 * A StyleNodeFactory for Saxon-EE.
 */
public class StyleNodeFactoryEE extends StyleNodeFactoryPE {

    public StyleNodeFactoryEE(Configuration config, Compilation compilation) {
        super(config, compilation);
    }

    /**
     * The covariant return type lets EE callers use the EE registry without a cast.
     */
    @Override
    public AccumulatorRegistryEE makeAccumulatorManager() {
        return new AccumulatorRegistryEE();
    }

    @Override
    public PrincipalStylesheetModule newPrincipalModule(XSLPackage node) throws XPathException {
        return new PrincipalStylesheetModuleEE(node);
    }
}
