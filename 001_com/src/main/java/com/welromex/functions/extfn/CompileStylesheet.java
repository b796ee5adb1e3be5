/*
 * Compiles a stylesheet from a node and returns the PreparedStylesheet wrapped as an external
 * object. The node is passed directly as the JAXP Source and compiled as a single package. The
 * compiler settings are made fresh from the configuration rather than taken from the calling
 * transformation.
 */
package com.welromex.functions.extfn;

import javax.xml.transform.Source;

import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.trans.CompilerInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.ObjectValue;

/**
 * saxon:compile-stylesheet(): compiles the stylesheet held in a document node, for later use by
 * saxon:transform().
 */
public class CompileStylesheet extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        NodeInfo doc = (NodeInfo) arguments[0].head();
        CompilerInfo info = context.getConfiguration().makeCompilerInfo();
        PreparedStylesheet pss = Compilation.compileSingletonPackage(context.getConfiguration(), info, (Source) doc);
        return new ObjectValue<>(pss, PreparedStylesheet.class);
    }
}
