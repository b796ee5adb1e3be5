// Stand-in for the engine's validation params.
package net.sf.saxon.type;

import java.util.HashMap;
import java.util.Map;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.sxpath.XPathDynamicContext;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trans.XPathException;

public class ValidationParams extends HashMap<StructuredQName, Sequence> {

    public ValidationParams() {
    }

    /**
     * Throws in this stub; Saxon binds the declared parameters.
     */
    public static void setValidationParams(Map<StructuredQName, XPathVariable> declaredParams, ValidationParams actualParams,
                                           XPathDynamicContext context) throws XPathException {
        throw new UnsupportedOperationException("ValidationParams.setValidationParams");
    }
}
