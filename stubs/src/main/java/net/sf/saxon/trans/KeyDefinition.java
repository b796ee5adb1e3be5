// Stand-in for the engine's single xsl:key definition.
package net.sf.saxon.trans;

import net.sf.saxon.expr.Expression;

public class KeyDefinition {
    private final Expression use;

    public KeyDefinition(Expression use) {
        this.use = use;
    }

    public Expression getUse() {
        return use;
    }

    private SymbolicName symbolicName;
    private net.sf.saxon.pattern.Pattern match;
    private String collationName;
    private net.sf.saxon.lib.StringCollator collation;
    private net.sf.saxon.expr.PackageData packageData;
    private net.sf.saxon.type.BuiltInAtomicType indexedItemType;
    private boolean convertUntypedToOther;
    private net.sf.saxon.expr.instruct.SlotManager stackFrameMap;
    private boolean strictComparison;

    public KeyDefinition(SymbolicName symbolicName, net.sf.saxon.pattern.Pattern match, Expression use,
                         String collationName, net.sf.saxon.lib.StringCollator collation) {
        this(use);
        this.symbolicName = symbolicName;
        this.match = match;
        this.collationName = collationName;
        this.collation = collation;
    }

    public net.sf.saxon.pattern.Pattern getMatch() {
        return match;
    }

    public void setPackageData(net.sf.saxon.expr.PackageData packageData) {
        this.packageData = packageData;
    }

    public void setIndexedItemType(net.sf.saxon.type.BuiltInAtomicType itemType) {
        this.indexedItemType = itemType;
    }

    public void setConvertUntypedToOther(boolean convertUntypedToOther) {
        this.convertUntypedToOther = convertUntypedToOther;
    }

    public void setStackFrameMap(net.sf.saxon.expr.instruct.SlotManager map) {
        this.stackFrameMap = map;
    }

    public void setStrictComparison(boolean strictComparison) {
        this.strictComparison = strictComparison;
    }
}
