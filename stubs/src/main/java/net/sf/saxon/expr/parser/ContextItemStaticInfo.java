// Stand-in for the engine's static information about the context item.
package net.sf.saxon.expr.parser;

import net.sf.saxon.type.ItemType;

public class ContextItemStaticInfo {
    private final ItemType itemType;
    private final boolean maybeUndefined;

    public ContextItemStaticInfo(ItemType itemType, boolean maybeUndefined) {
        this.itemType = itemType;
        this.maybeUndefined = maybeUndefined;
    }

    private net.sf.saxon.expr.Expression contextSettingExpression;

    public ItemType getItemType() {
        return itemType;
    }

    public void setContextSettingExpression(net.sf.saxon.expr.Expression setter) {
        this.contextSettingExpression = setter;
    }

    public net.sf.saxon.expr.Expression getContextSettingExpression() {
        return contextSettingExpression;
    }

    /**
     * Both posture setters do nothing in this stub, whereas Saxon records the posture for
     * streamability analysis.
     */
    public void setContextPostureStriding() {
    }

    public void setContextPostureGrounded() {
    }

    public boolean isStrictStreamabilityRules() {
        return false;
    }
}
