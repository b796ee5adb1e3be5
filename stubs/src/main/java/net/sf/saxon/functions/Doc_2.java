// Stand-in for the engine's doc() with options: the option definitions and the parse options built from them.
package net.sf.saxon.functions;

import java.util.Map;

import net.sf.saxon.expr.RetainedStaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.value.SequenceType;

public class Doc_2 {
    public static OptionsParameter makeOptionsParameter() {
        OptionsParameter op = new OptionsParameter();
        op.addAllowedOption("base-uri", SequenceType.SINGLE_STRING);
        op.addAllowedOption("validation", SequenceType.SINGLE_STRING);
        op.addAllowedOption("strip-space", SequenceType.SINGLE_STRING);
        op.addAllowedOption("dtd-validation", SequenceType.SINGLE_BOOLEAN);
        op.addAllowedOption("stable", SequenceType.SINGLE_BOOLEAN);
        return op;
    }

    public static ParseOptions setParseOptions(RetainedStaticContext rsc, Map<String, GroundedValue> checkedOptions,
                                               XPathContext context) {
        throw new UnsupportedOperationException("Doc_2.setParseOptions");
    }
}
