// Stand-in for the engine's doc() with options: the option definitions and the parse options built from them.
package net.sf.saxon.functions;

import java.util.Map;

import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.GroundedValue;

public class Doc_2 {
    /**
     * No options are declared here, so processSuppliedOptions drops every supplied key; Saxon
     * declares the options of doc().
     */
    public static OptionsParameter makeOptionsParameter() {
        return new OptionsParameter();
    }

    public static ParseOptions setParseOptions(RetainedStaticContext rsc, Map<String, GroundedValue> checkedOptions,
                                               XPathContext context) {
        throw new UnsupportedOperationException("Doc_2.setParseOptions");
    }
}
