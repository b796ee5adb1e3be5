package com.welromex.functions.extfn;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Comment;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.str.EmptyUnicodeString;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.type.Type;

/**
 * saxon:new-comment(string-value)
 * Create a new comment with the given string value
 */

public class NewComment extends SystemFunction {

    /**
     * Evaluate the expression
     *
     * @param context   the dynamic evaluation context
     * @param arguments the values of the arguments, supplied as Sequences
     * @return the result of the evaluation, in the form of a Sequence
     * @throws XPathException if a dynamic error occurs during the evaluation of the expression
     */

    @Override
    public NodeInfo call(XPathContext context, Sequence[] arguments) throws XPathException {
        Orphan orphan = new Orphan(context.getConfiguration());
        orphan.setNodeKind(Type.COMMENT);
        Item first = arguments[0].head();
        // An empty argument gives an empty comment.
        UnicodeString value = first == null ? EmptyUnicodeString.getInstance() : first.getUnicodeStringValue();
        // Content is checked and adjusted by the XSLT rules for comments before it is stored.
        value = Comment.checkContentXSLT(value);
        orphan.setStringValue(value);
        return orphan;
    }

}
