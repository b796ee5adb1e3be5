/*
 * Implements the XQuery Update rename expression: it type-checks a target operand and a new-name
 * operand at compile time, and at run time it records a rename in the pending update list without
 * changing the tree itself. The namespace resolver, the default element namespace and the inherit
 * flag are fixed at construction and carried unchanged into copies. When the expression is
 * evaluated, the elaborator gets the target node and the atomic name, turns the name into a
 * prefix, URI and local name, and checks it against the node kind and the namespaces in scope. If
 * every check passes, it adds a RenameAction.
 */
package com.welromex.ee.update;

import java.util.function.Supplier;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.elab.Elaborator;
import net.sf.saxon.expr.elab.ItemEvaluator;
import net.sf.saxon.expr.elab.UpdateElaborator;
import net.sf.saxon.expr.elab.UpdateEvaluator;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.expr.parser.TypeChecker;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.QNameException;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Affinity;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

/**
 * Class RenameExpression implements the XQuery update "rename" expression.<br>
 * <code>RenameExpression ::= "rename" "node" TargetExpr "as" NewNameExpr</code>
 */
public class RenameExpression extends BasicUpdatingExpression {

    /**
     * Resolves the prefix of a new name that is supplied as a string; it is not used when the name
     * is supplied as a QName value.
     */
    private final NamespaceResolver nsContext;
    /**
     * Applies only when an element is renamed using an unprefixed string name; attributes and
     * processing instructions get no namespace in that case.
     */
    private final NamespaceUri defaultNamespace;
    private final Operand nameOp;
    private final Operand targetOp;
    private final boolean inheritNamespaces;

    /**
     * Create a rename expression
     * @param target the target node of the rename operation
     * @param name the new name of the node
     * @param nsContext The namespace context of the expression
     * @param defaultNamespace the default namespace for unprefixed element names (null is treated as no namespace)
     * @param inherit true if the namespaces option "inherit" is in effect
     */

    public RenameExpression(Expression target, Expression name, NamespaceResolver nsContext,
                            NamespaceUri defaultNamespace, boolean inherit) {
        // The SINGLE_ATOMIC role marks the new name as one atomized value, while the target is
        // only inspected, under the INSPECT role.
        nameOp = new Operand(this, name, OperandRole.SINGLE_ATOMIC);
        targetOp = new Operand(this, target, OperandRole.INSPECT);
        this.nsContext = nsContext;
        // A null default namespace is replaced here, so the namespaceURI.isEmpty() call during
        // evaluation never receives a null from this field.
        this.defaultNamespace = (defaultNamespace == null ? NamespaceUri.NULL : defaultNamespace);
        inheritNamespaces = inherit;
    }

    /**
     * Get the target expression: the node to be renamed
     * @return the operand representing the target node or nodes
     */

    public Expression getTargetExp() {
        return targetOp.getChildExpression();
    }

    public void setTargetExp(Expression targetExpression) {
        this.targetOp.setChildExpression(targetExpression);
    }

    /**
     * Get the name expression: the new name of the node
     * @return the operand representing the name of the new node
     */

    public Expression getNameExp() {
        return nameOp.getChildExpression();
    }

    public void setNameExp(Expression nameExpression) {
        this.nameOp.setChildExpression(nameExpression);
    }

    @Override

    public Iterable<Operand> operands() {
        // The target operand comes before the name operand, which is also the order in which
        // export writes them.
        return operandList(targetOp, nameOp);
    }

    /**
     * Type-check the expression
     */

    @Override
    public Expression typeCheck(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo)
            throws XPathException {
        // The children are checked first so that the static types used by the checks below come
        // from already type-checked subexpressions.
        typeCheckChildren(visitor, contextInfo);
        TypeChecker tc = visitor.getConfiguration().getTypeChecker(false);

        Supplier<RoleDiagnostic> insertTargetRole = () -> {
            RoleDiagnostic role = new RoleDiagnostic(
                    10, "insert", 1);
            role.setErrorCode("XUDY0027");
            return role;
        };
        // The first check requires a non-empty target and reports a failure as XUDY0027.
        setTargetExp(tc.staticTypeCheck(getTargetExp(),
                SequenceType.NON_EMPTY_SEQUENCE, insertTargetRole, visitor));
        Supplier<RoleDiagnostic> renameTargetRole = () -> {
            RoleDiagnostic role = new RoleDiagnostic(
                    10, "rename", 0);
            role.setErrorCode("XUTY0012");
            return role;
        };
        // The second check narrows the target to at most one node and reports XUTY0012. Combined
        // with the first check, this requires exactly one node.
        setTargetExp(tc.staticTypeCheck(getTargetExp(),
                SequenceType.OPTIONAL_NODE, renameTargetRole, visitor));

        Supplier<RoleDiagnostic> renameNameRole = () -> {
            RoleDiagnostic role = new RoleDiagnostic(
                    10, "rename", 1);
            role.setErrorCode("XPTY0004");
            return role;
        };
        // The name must be a single atomic value; if it is not, the error is XPTY0004.
        setNameExp(tc.staticTypeCheck(getNameExp(),
                SequenceType.SINGLE_ATOMIC, renameNameRole, visitor));
        TypeHierarchy th = visitor.getConfiguration().getTypeHierarchy();
        ItemType supplied = getNameExp().getItemType();
        // The name is rejected statically only when its type cannot overlap string, untypedAtomic
        // or QName. For example, xs:integer fails here at compile time, but xs:anyAtomicType
        // overlaps all three, so it is left to the run-time type test.
        if (th.relationship(supplied, BuiltInAtomicType.STRING) == Affinity.DISJOINT &&
                th.relationship(supplied, BuiltInAtomicType.UNTYPED_ATOMIC) == Affinity.DISJOINT &&
                th.relationship(supplied, BuiltInAtomicType.QNAME) == Affinity.DISJOINT) {
            throw new XPathException(
                    "The new name must be a string, QName, or untypedAtomic")
                    .withErrorCode("XPTY0004")
                    .asTypeError()
                    .withLocation(getLocation());
        }
        // No rewrite is done; the same expression is returned with its checked children.
        return this;
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        // The children are copied through the rebinding map, while the namespace context, default
        // namespace and inherit flag are shared with the copy.
        RenameExpression exp = new RenameExpression(
                getTargetExp().copy(rebindings),
                getNameExp().copy(rebindings), nsContext,
                defaultNamespace, inheritNamespaces);
        ExpressionTool.copyLocationInfo(this, exp);
        return exp;
    }

    /**
     * Export the expression structure to the supplied presenter
     *
     * @param out the destination of the exported expression
     */
    @Override
    public void export(ExpressionPresenter out) throws XPathException {
        out.startElement("rename", this);
        // The "i" flag is written only when inherit is on; if it is absent, the namespaces are not
        // inherited.
        if (inheritNamespaces) {
            out.emitAttribute("flags", "i");
        }
        getTargetExp().export(out);
        getNameExp().export(out);
        out.endElement();
    }

    @Override
    public String getExpressionName() {
        return "rename";
    }

    @Override
    public Elaborator getElaborator() {
        return new RenameExpressionElaborator();
    }

    private static class RenameExpressionElaborator extends UpdateElaborator {
        @Override
        public UpdateEvaluator elaborateForUpdate() {

            RenameExpression expr = (RenameExpression) getExpression();
            // Both child evaluators are built once here and then reused on every call of the
            // returned lambda.
            ItemEvaluator targetEval = expr.getTargetExp().makeElaborator().elaborateForItem();
            ItemEvaluator nameEval = expr.getNameExp().makeElaborator().elaborateForItem();

            // Each call only adds an action to the pending update list; the tree is changed later,
            // when that list is applied.
            return (context, pul) -> {
                Item target = targetEval.eval(context);
                NodeInfo targetNode = (NodeInfo) target;
                int kind = targetNode.getNodeKind();
                // Only elements, attributes and processing instructions can be renamed; text,
                // comment and document nodes fail with XUTY0012.
                if (kind != Type.ELEMENT && kind != Type.ATTRIBUTE && kind != Type.PROCESSING_INSTRUCTION) {
                    throw new XPathException("Node to be renamed is not an element, attribute, or processing-instruction", "XUTY0012")
                            .withLocation(expr.getLocation());
                }
                // The tree is checked here so that a read-only tree fails at evaluation time,
                // before any action is queued.
                if (!targetNode.getTreeInfo().isMutable()) {
                    throw new XPathException("Node to be renamed is not updatable", "SXUP0081")
                            .withLocation(expr.getLocation());
                }
                AtomicValue newName = (AtomicValue) nameEval.eval(context);
                String prefix;
                String localName;
                NamespaceUri namespaceURI;
                if (newName instanceof StringValue) {
                    String str = newName.getStringValue();
                    try {
                        // The lexical name is split into its prefix and local part. For example,
                        // "p:item" gives "p" and "item", while an unprefixed name gives an empty
                        // prefix.
                        String[] parts = NameChecker.getQNameParts(str);
                        prefix = parts[0];
                        localName = parts[1];
                    } catch (QNameException err) {
                        throw new XPathException("Invalid node name. " + err.getMessage(), "XQDY0074", expr.getLocation())
                                .withXPathContext(context);
                    }
                    if (prefix.isEmpty()) {
                        // An unprefixed string name gives an element the default namespace, but
                        // gives an attribute or processing instruction no namespace.
                        namespaceURI = (kind == Type.ELEMENT ? expr.defaultNamespace : NamespaceUri.NULL);
                    } else {
                        // A prefixed string name is resolved against the static namespace context;
                        // a prefix with no binding fails with XQDY0074.
                        namespaceURI = expr.nsContext.getURIForPrefix(prefix, true);
                        if (namespaceURI == null) {
                            throw new XPathException("Undeclared prefix in new node name: " + prefix, "XQDY0074", expr.getLocation())
                                    .withXPathContext(context);
                        }
                    }
                } else if (newName instanceof QNameValue) {
                    // A QName value already carries its URI and prefix, so no prefix resolution is
                    // needed.
                    localName = ((QNameValue) newName).getLocalName();
                    namespaceURI = ((QNameValue) newName).getNamespaceURI();
                    prefix = ((QNameValue) newName).getPrefix();
                } else {
                    // This is reached only when the value is neither a string nor a QName, which
                    // the static check could not exclude for a broad type such as
                    // xs:anyAtomicType.
                    throw new XPathException("Computed element name has incorrect type")
                            .withErrorCode("XPTY0004")
                            .asTypeError()
                            .withXPathContext(context)
                            .withLocation(expr.getLocation());
                }
                if (namespaceURI.isEmpty()) {
                    //never use a null prefix, even an empty prefix, if the name is in no namespace
                    prefix = "";
                }

                if (prefix.equals("xmlns")) {
                    // the prefix "xmlns" cannot be bound, so it is translated to "x-xmlns"
                    prefix = "x-xmlns";
                }

                if (kind == Type.PROCESSING_INSTRUCTION) {
                    // A processing instruction name must have no prefix and no URI. For example,
                    // the string "a:pi" fails here, after the prefix has been resolved.
                    if (prefix.length() > 0 || !namespaceURI.isEmpty()) {
                        throw new XPathException("Processing instruction cannot be in a namespace")
                                .withErrorCode("XUDY0025")
                                .asTypeError()
                                .withXPathContext(context)
                                .withLocation(expr.getLocation());
                    }
                    // Because the comparison ignores case, "XML" and "Xml" are rejected as well as
                    // "xml".
                    if (localName.equalsIgnoreCase("xml")) {
                        throw new XPathException("Processing instruction cannot be named 'xml'")
                                .withErrorCode("XQDY0064")
                                .withXPathContext(context)
                                .withLocation(expr.getLocation());
                    }
                }

                // The checked prefix, URI and local name are combined into the node name that is
                // handed to the rename action.
                NodeName childNameCode = new FingerprintedQName(prefix, namespaceURI, localName);

                // The binding conflict is checked against the element itself or, for an attribute,
                // against its parent element; processing instructions have no namespace bindings
                // and are skipped.
                NodeInfo target2 = targetNode;
                if (kind == Type.ATTRIBUTE) {
                    target2 = targetNode.getParent();
                } else if (kind == Type.PROCESSING_INSTRUCTION) {
                    target2 = null;
                }
                // An element is always checked, even with an empty prefix, because its empty
                // prefix refers to the default namespace. An unprefixed attribute is skipped
                // because it is in no namespace.
                if (target2 != null && (kind == Type.ELEMENT || prefix.length() != 0)) {
                    NamespaceResolver nr = target2.getAllNamespaces();
                    NamespaceUri existingURI = nr.getURIForPrefix(prefix, true);
                    // A conflict exists only when the prefix is already bound to a different,
                    // non-empty URI. For example, if xmlns:p="u1" is in scope, renaming to p:x in
                    // "u2" fails with XUDY0023, while "u1" or an unbound p passes.
                    if (existingURI != null && !existingURI.isEmpty() && !existingURI.equals(namespaceURI)) {
                        throw new XPathException("New name conflicts with existing namespace binding")
                                .withErrorCode("XUDY0023")
                                .asTypeError()
                                .withXPathContext(context)
                                .withLocation(expr.getLocation());
                    }
                }

                try {
                    RenameAction action = new RenameAction(targetNode, childNameCode, expr.inheritNamespaces);
                    action.setOriginator(expr);
                    ((PendingUpdateListImpl) pul).add(action);
                } catch (XPathException e) {
                    // Errors raised while the action is built or queued get this expression's
                    // location and context added, but only where they do not already carry one.
                    throw e.maybeWithLocation(expr.getLocation())
                            .maybeWithContext(context);
                }
            };
        }
    }


}
