/*
 * Evaluates, for the current context item, whether a stored pattern matches either its parent node
 * (parent mode) or the node itself or any of its ancestors (ancestor mode), giving an XPath
 * boolean. The equals and hashCode methods compare the pattern with isEqual and also compare the
 * mode, so instances can be used as map keys.
 */
package com.welromex.ee.trans;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

public class AncestorCharacteristic extends Characteristic {

    private final Pattern pattern;
    private final boolean isParent;

    public AncestorCharacteristic(Pattern pattern, boolean isParent) {
        this.pattern = pattern;
        this.isParent = isParent;
    }



    @Override
    public BooleanValue evaluate(XPathContext context) throws XPathException {
        Item item = context.getContextItem();
        // Context items that are not nodes, such as atomic values, yield false rather than an
        // error.
        if (!(item instanceof NodeInfo)) {
            return BooleanValue.FALSE;
        }
        if (isParent) {
            // Only the immediate parent is tested in this mode; the node itself and higher
            // ancestors are ignored.
            return BooleanValue.get(pattern.matchesItem(((NodeInfo)item).getParent(), context));
        } else {
            // The walk starts at the context node itself, so a section element tested against a
            // pattern matching section gives TRUE even when it has no section ancestor.
            NodeInfo ancestor = (NodeInfo) item;
            // The loop ends when getParent returns null at the top of the tree.
            while (ancestor != null) {
                if (pattern.matchesItem(ancestor, context)) {
                    return BooleanValue.TRUE;
                } else {
                    ancestor = ancestor.getParent();
                }
            }
            return BooleanValue.FALSE;
        }
    }

    @Override
    public int hashCode() {
        // The two mode constants differ, so the same pattern used with / and with // usually
        // hashes differently; hashing both fields keeps it consistent with equals.
        return pattern.hashCode() ^ (isParent ? 8484 : 7373);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof AncestorCharacteristic &&
                pattern.isEqual(((AncestorCharacteristic)obj).pattern) &&
                isParent == ((AncestorCharacteristic)obj).isParent;
    }

    @Override
    public String toString() {
        // For a pattern printed as chapter, this gives "chapter/" in parent mode and "chapter//"
        // in ancestor mode.
        return pattern + (isParent ? "/" : "//");
    }
}
