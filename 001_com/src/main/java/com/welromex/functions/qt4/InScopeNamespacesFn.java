/*
 * Builds a map from each in-scope namespace prefix of an element node to its namespace URI, and
 * returns the empty sequence when the node reports no namespace map.
 */
package com.welromex.functions.qt4;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.ma.map.HashTrieMap;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.StringValue;

public class InScopeNamespacesFn extends SystemFunction {

    /**
     * Evaluate the function.
     *
     * @param context   The dynamic evaluation context
     * @param arguments The values of the arguments
     * @return the result of the function.
     * @throws XPathException can be thrown by a called function.
     */
    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        NodeInfo element = (NodeInfo) arguments[0].head();
        NamespaceMap nsMap = element.getAllNamespaces();
        if (nsMap == null) {
            return EmptySequence.getInstance();
        } else {
            HashTrieMap dict = new HashTrieMap();
            // The xml prefix is inserted before the node's own bindings, so it is present in the
            // map whatever bindings the node carries.
            dict.initialPut(new StringValue("xml", BuiltInAtomicType.NCNAME),
                            new StringValue(NamespaceConstant.XML));
            for (NamespaceBinding binding : nsMap) {
                // The default namespace has an empty prefix, which is not a valid NCName, so that
                // key is typed xs:string while every other prefix is typed xs:NCName.
                StringValue prefix = new StringValue(binding.getPrefix(),
                                                     binding.getPrefix().isEmpty() ? BuiltInAtomicType.STRING : BuiltInAtomicType.NCNAME);
                dict.initialPut(prefix,
                                new StringValue(binding.getNamespaceUri().toUnicodeString()));
            }
            return dict;
        }
    }

}
