// Stand-in for the engine's global variable declaration.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.value.SequenceType;

public class GlobalVariable implements net.sf.saxon.expr.Binding, net.sf.saxon.s9api.Location {
    private PackageData packageData;
    private StructuredQName variableQName;
    private SequenceType requiredType;
    private Expression body;
    private int lineNumber;
    private int columnNumber;
    private String systemId;
    private GlobalVariable originalVariable;

    public void setPackageData(PackageData packageData) {
        this.packageData = packageData;
    }

    public void setVariableQName(StructuredQName name) {
        this.variableQName = name;
    }

    public StructuredQName getVariableQName() {
        return variableQName;
    }

    public void setRequiredType(SequenceType type) {
        this.requiredType = type;
    }

    public SequenceType getRequiredType() {
        return requiredType;
    }

    public void setBody(Expression body) {
        this.body = body;
    }

    public Expression getBody() {
        return body;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setColumnNumber(int columnNumber) {
        this.columnNumber = columnNumber;
    }

    public int getColumnNumber() {
        return columnNumber;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setOriginalVariable(GlobalVariable original) {
        this.originalVariable = original;
    }

    private boolean indexed;

    public boolean isIndexedVariable() {
        return indexed;
    }

    public void setIndexedVariable() {
        this.indexed = true;
    }

    public PackageData getPackageData() {
        return packageData;
    }

    @Override
    public boolean isGlobal() {
        return true;
    }

    public boolean isUnused() {
        return false;
    }

    public StructuredQName getObjectName() {
        return variableQName;
    }

    public void init(Expression select, StructuredQName qName) {
        this.body = select;
        this.variableQName = qName;
    }

    public void registerReference(net.sf.saxon.expr.GlobalVariableReference ref) {
    }

    private SlotManager stackFrameMap;

    public void setContainsLocals(SlotManager map) {
        this.stackFrameMap = map;
    }

    public void typeCheck(net.sf.saxon.expr.parser.ExpressionVisitor visitor) throws net.sf.saxon.trans.XPathException {
        // Always throws in this stub, unlike Saxon, which type-checks the variable's body against
        // its required type.
        throw new UnsupportedOperationException("GlobalVariable.typeCheck");
    }
}
