// Stand-in for the engine's actor.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.parser.RetainedStaticContext;

public class Actor implements net.sf.saxon.s9api.Location {
    private Expression body;
    private SlotManager stackFrameMap;
    private RetainedStaticContext retainedStaticContext;
    private PackageData packageData;
    private Component<?> declaringComponent;

    /**
     * Returns null here; in Saxon each kind of actor supplies its own symbolic name.
     */
    public net.sf.saxon.trans.SymbolicName getSymbolicName() {
        return null;
    }

    public boolean isExportable() {
        return true;
    }

    /**
     * Location is fixed in this stub: no system id, and line and column -1, whereas Saxon's actor
     * reports where it was declared.
     */
    @Override
    public String getSystemId() {
        return null;
    }

    @Override
    public int getLineNumber() {
        return -1;
    }

    @Override
    public int getColumnNumber() {
        return -1;
    }

    public Expression getBody() {
        return body;
    }

    public void setBody(Expression body) {
        this.body = body;
    }

    public SlotManager getStackFrameMap() {
        return stackFrameMap;
    }

    public void setStackFrameMap(SlotManager map) {
        this.stackFrameMap = map;
    }

    public RetainedStaticContext getRetainedStaticContext() {
        return retainedStaticContext;
    }

    public void setRetainedStaticContext(RetainedStaticContext rsc) {
        this.retainedStaticContext = rsc;
    }

    public PackageData getPackageData() {
        return packageData;
    }

    public void setPackageData(PackageData packageData) {
        this.packageData = packageData;
    }

    public Component<?> getDeclaringComponent() {
        return declaringComponent;
    }

    public void setDeclaringComponent(Component<?> component) {
        this.declaringComponent = component;
    }
}
