// Stand-in for the engine's failed conversion or validation.
package net.sf.saxon.type;

import java.util.ArrayList;
import java.util.List;
import net.sf.saxon.lib.Invalidity;
import net.sf.saxon.om.AbsolutePath;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Location;

public class ValidationFailure implements ConversionResult, Invalidity {

    private String message;
    private String errorCode;
    private int schemaPart = -1;
    private String constraintName;
    private String clause;
    private SchemaType schemaType;
    private Location locator;
    private NodeInfo invalidNode;
    private AbsolutePath path;
    private AbsolutePath contextPath;
    private boolean hasBeenReported;
    private final List<NodeInfo> offendingNodes = new ArrayList<>();

    public ValidationFailure(String message) {
        this.message = message;
    }

    public ValidationFailure(String message, String errorCode) {
        this.message = message;
        this.errorCode = errorCode;
    }

    public void setConstraintReference(int schemaPart, String constraintName, String clause) {
        this.schemaPart = schemaPart;
        this.constraintName = constraintName;
        this.clause = clause;
    }

    @Override
    public int getSchemaPart() {
        return schemaPart;
    }

    @Override
    public String getConstraintName() {
        return constraintName;
    }

    @Override
    public String getConstraintClauseNumber() {
        return clause;
    }

    @Override
    public String getConstraintReference() {
        return constraintName == null ? null : constraintName + "." + clause;
    }

    public void setSchemaType(SchemaType schemaType) {
        this.schemaType = schemaType;
    }

    public SchemaType getSchemaType() {
        return schemaType;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String getErrorCode() {
        return errorCode;
    }

    public StructuredQName getErrorCodeQName() {
        return errorCode == null ? null : NamespaceUri.ERR.qName(errorCode);
    }

    public void setSourceLocator(Location locator) {
        this.locator = locator;
    }

    public void setLocator(Location locator) {
        this.locator = locator;
    }

    public Location getLocator() {
        return locator;
    }

    @Override
    public String getSystemId() {
        return locator == null ? null : locator.getSystemId();
    }

    public String getPublicId() {
        return locator == null ? null : locator.getPublicId();
    }

    @Override
    public int getLineNumber() {
        return locator == null ? -1 : locator.getLineNumber();
    }

    @Override
    public int getColumnNumber() {
        return locator == null ? -1 : locator.getColumnNumber();
    }

    public void setInvalidNode(NodeInfo node) {
        this.invalidNode = node;
    }

    @Override
    public NodeInfo getInvalidNode() {
        return invalidNode;
    }

    public void setPath(AbsolutePath path) {
        this.path = path;
    }

    @Override
    public AbsolutePath getPath() {
        return path;
    }

    public void setContextPath(AbsolutePath contextPath) {
        this.contextPath = contextPath;
    }

    @Override
    public AbsolutePath getContextPath() {
        return contextPath;
    }

    public void setHasBeenReported(boolean reported) {
        this.hasBeenReported = reported;
    }

    public boolean hasBeenReported() {
        return hasBeenReported;
    }

    public List<NodeInfo> getOffendingNodes() {
        return offendingNodes;
    }

    public void addOffendingNode(NodeInfo node) {
        offendingNodes.add(node);
    }

    public ValidationException makeException() {
        return new ValidationException(this);
    }

    @Override
    public String toString() {
        return "ValidationFailure(" + message + ")";
    }
}
