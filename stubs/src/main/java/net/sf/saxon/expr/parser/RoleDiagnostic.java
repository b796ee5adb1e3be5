// Stand-in for the engine's description of the role of a value being type-checked.
package net.sf.saxon.expr.parser;

public class RoleDiagnostic {
    private final int kind;
    private final String operation;
    private final int operand;

    private String errorCode = "XPTY0004";

    public RoleDiagnostic(int kind, String operation, int operand) {
        this.kind = kind;
        this.operation = operation;
        this.operand = operand;
    }

    public RoleDiagnostic(int kind, String operation, int operand, String errorCode) {
        this(kind, operation, operand);
        this.errorCode = errorCode;
    }

    public void setErrorCode(String code) {
        this.errorCode = code;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * The text is only the operation with its kind and operand numbers, unlike Saxon, which words
     * the role, for example naming which argument of which function.
     */
    public String getMessage() {
        return operation + " (" + kind + "/" + operand + ")";
    }

    public String composeErrorMessage(net.sf.saxon.type.ItemType requiredItemType, net.sf.saxon.om.Item item,
                                      net.sf.saxon.type.TypeHierarchy th) {
        return "Required item type of " + getMessage() + " is " + requiredItemType;
    }
}
