/*
 * Compiles saxon:insert into an InsertExpression that places the result of the instruction's body
 * relative to the nodes chosen by select. prepareAttributes fixes select and the position keyword,
 * validate type-checks select and requires an enclosing saxon:update, and compile turns the
 * keyword into a numeric position code. interpretPosition and encodePosition convert between the
 * four keywords and those codes.
 */
package com.welromex.ee.xtupdate;

import com.welromex.ee.update.InsertExpression;

import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.ExtensionInstruction;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Whitespace;

/**
 * Compiled form of a saxon:insert element in the stylesheet. <br>
 * The <code>select</code> attribute defaults to the context item, and <code>position</code> defaults to "last".
 */

public class SaxonInsert extends ExtensionInstruction {

    private Expression select;
    /**
     * Trimmed keyword from the position attribute, or "last" when the attribute is absent.
     */
    private String positionAtt;

    @Override
    protected boolean mayContainSequenceConstructor() {
        return true;
    }

    @Override
    protected void prepareAttributes() {
        String selectAtt = null;

        for (AttributeInfo att : attributes()) {
            NodeName attName = att.getNodeName();
            String value = att.getValue();
            String name = attName.getDisplayName();
            switch (name) {
                case "select":
                    selectAtt = value;
                    select = makeExpression(selectAtt, att);
                    break;
                case "position": {
                    // Surrounding whitespace is ignored, so " before " is accepted as "before".
                    String val = Whitespace.trim(value);
                    if (!(val.equals("after") || val.equals("before") || val.equals("first") || val.equals("last"))) {
                        invalidAttribute("position", "after|before|first|last");
                    }
                    // Stored even when invalidAttribute has just reported the value.
                    positionAtt = val;
                    break;
                }
                default:
                    checkUnknownAttribute(attName);
                    break;
            }
        }

        if (selectAtt == null) {
            select = new ContextItemExpression();
            select.setLocation(allocateLocation());
        }
        // Without a position attribute the content is inserted as last.
        if (positionAtt == null) {
            positionAtt = "last";
        }
    }

    @Override
    public void validate(ComponentDeclaration decl) throws XPathException {
        getConfiguration().checkLicensedFeature(2, "saxon:insert", getPackageData().getLocalLicenseId());
        select = typeCheck("select", select);
        SaxonUpdate.checkContainment(this);
    }


    @Override
    public Expression compile(Compilation exec, ComponentDeclaration decl)
            throws XPathException {
        // The compiled body supplies the nodes to insert.
        Expression content = compileSequenceConstructor(exec, decl, false);
        // The keyword becomes a code, e.g. "first" gives 131, which is passed to InsertExpression
        // with the compiled body and select.
        int pos = interpretPosition(positionAtt);

        return new InsertExpression(content, select, pos, 3, true, true);
    }

    // Position codes: first = 131, last = 132, after = 133, before = 134
    public static int interpretPosition(String p) {
        // Maps a keyword to its code, e.g. "after" gives 133; any other string, including a
        // different case such as "Last", gives -1.
        switch (p) {
            case "first":
                return 131;
            case "last":
                return 132;
            case "before":
                return 134;
            case "after":
                return 133;
            default:
                return -1;
        }
    }

    /**
     * Inverse of interpretPosition: codes 131 to 134 map back to their keywords, so
     * encodePosition(interpretPosition("before")) is "before", while any other code, including -1,
     * gives "??".
     */
    public static String encodePosition(int p) {
        switch (p) {
            case 131:
                return "first";
            case 132:
                return "last";
            case 133:
                return "after";
            case 134:
                return "before";
            default:
                return "??";
        }
    }
}
