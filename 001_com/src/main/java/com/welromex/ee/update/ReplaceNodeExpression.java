/*
 * Implements the XQuery Update "replace node" expression. It holds a target operand and a
 * replacement operand, and the type check requires the target to be exactly one node. At run time
 * nothing in the tree changes at once: the result is a pending action added to the pending update
 * list. An attribute target gets a ReplaceAttributeAction built from a map of the replacement
 * attributes. Any other target gets a ReplaceNodeAction holding nodes built into a temporary
 * document by the parent's builder. The target is checked for being empty, a namespace or document
 * node, parentless or non-mutable before the replacement is evaluated.
 */
package com.welromex.ee.update;

import com.welromex.ee.validate.SkipValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.sf.saxon.Controller;
import net.sf.saxon.event.Builder;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.TreeReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.elab.Elaborator;
import net.sf.saxon.expr.elab.ItemEvaluator;
import net.sf.saxon.expr.elab.PullEvaluator;
import net.sf.saxon.expr.elab.UpdateElaborator;
import net.sf.saxon.expr.elab.UpdateEvaluator;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.expr.parser.TypeChecker;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.EmptyAttributeMap;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.linked.NodeImpl;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.value.SequenceType;

public class ReplaceNodeExpression extends BasicUpdatingExpression {

    private final Operand targetOp;
    private final Operand replacementOp;
    /**
     * Validation mode, compared only with Validation.STRIP at run time; STRIP makes replacement
     * attributes untyped-atomic and routes built content through a SkipValidator.
     */
    private final int constructionMode;

    /**
     * Passed unchanged to every action this expression creates, and exported as flag "i" when
     * true.
     */
    private final boolean inheritNamespaces;

    /**
     * Create a replace node expression (XQuery Update)
     *
     * @param target          the node that is to be replaced
     * @param replacement     the replacement value
     * @param constructionMode validation mode for any temporary document constructed
     * @param inheritNamespaces true if the new child inherits the namespaces of its new
     *                          parent
     */

    public ReplaceNodeExpression(Expression target, Expression replacement, int constructionMode,
                                 boolean inheritNamespaces) {
        // Both operands take this expression as parent, so rewrites done through
        // setTargetExp/setReplacementExp stay attached to it.
        targetOp = new Operand(this, target, OperandRole.INSPECT);
        replacementOp = new Operand(this, replacement, OperandRole.SINGLE_ATOMIC);
        this.constructionMode = constructionMode;
        this.inheritNamespaces = inheritNamespaces;
    }

    /**
     * Get the target expression (the node that is to be replaced)
     * @return the target expression
     */

    public Expression getTargetExp() {
        return targetOp.getChildExpression();
    }

    /**
     * Set the target expression (the node that is to be replaced)
     * @param targetExpression the target expression
     */

    public void setTargetExp(Expression targetExpression) {
        targetOp.setChildExpression(targetExpression);
    }

    /**
     * Get the replacement expression (the node that is to be inserted)
     * @return the replacement expression
     */

    public Expression getReplacementExp() {
        return replacementOp.getChildExpression();
    }

    /**
     * Set the replacement expression (the node that is to be inserted)
     * @param replacement the replacement expression
     */

    public void setReplacementExp(Expression replacement) {
        replacementOp.setChildExpression(replacement);
    }

    /**
     * Iterate over the operands
     */
    @Override
    public Iterable<Operand> operands() {
        // Operands are reported target first, then replacement, the same order used by copy and
        // export.
        return operandList(targetOp, replacementOp);
    }

    /**
     * Type-check the expression
     */

    @Override
    public Expression typeCheck(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo)
            throws XPathException {
        // Children are checked first, so the static target type seen by the checks below is
        // already refined.
        typeCheckChildren(visitor, contextInfo);

        TypeChecker tc = visitor.getConfiguration().getTypeChecker(false);

        // The diagnostic is built through a Supplier, so it is created only when a check actually
        // fails.
        final Supplier<RoleDiagnostic> targetNonEmptyRole = () -> {
            RoleDiagnostic role = new RoleDiagnostic(10, "replace", 0);
            role.setErrorCode("XUDY0027");
            return role;
        };
        // Non-emptiness is checked before the single-node check because OPTIONAL_NODE accepts an
        // empty sequence. An empty target therefore reports XUDY0027, and a sequence of several
        // nodes or a non-node reports XUTY0008; together the two checks demand exactly one node.
        setTargetExp(tc.staticTypeCheck(getTargetExp(),
                SequenceType.NON_EMPTY_SEQUENCE, targetNonEmptyRole, visitor));

        final Supplier<RoleDiagnostic> targetNodeRole = () -> {
            RoleDiagnostic role = new RoleDiagnostic(10, "replace", 0);
            role.setErrorCode("XUTY0008");
            return role;
        };
        setTargetExp(tc.staticTypeCheck(getTargetExp(),
                SequenceType.OPTIONAL_NODE,
                targetNodeRole, visitor));
        // Content expression can have any type, no constraints needed
        return this;
    }

    /**
     * Copy an expression. This makes a deep copy.
     *
     * @param rebindings variables that need to be re-bound in the copy
     */

    @Override
    public Expression copy(RebindingMap rebindings) {
        // Child expressions are deep-copied through the rebinding map; construction mode and
        // namespace inheritance are carried over as they are.
        ReplaceNodeExpression exp = new ReplaceNodeExpression(
                getTargetExp().copy(rebindings),
                getReplacementExp().copy(rebindings),
                constructionMode,
                inheritNamespaces);
        // Without this the copy would report errors with no source location.
        ExpressionTool.copyLocationInfo(this, exp);
        return exp;
    }

    /**
     * Export this expression to an expression presenter
     *
     * @param out the destination of the export
     */

    @Override
    public void export(ExpressionPresenter out) throws XPathException {
        out.startElement("replaceNodes", this);
        // The mode is written as its integer value.
        out.emitAttribute("constructionMode", constructionMode + "");
        if (inheritNamespaces) {
            out.emitAttribute("flags", "i");
        }
        getTargetExp().export(out);
        getReplacementExp().export(out);
        out.endElement();
    }

    @Override
    public String getExpressionName() {
        return "replaceNode";
    }

    @Override
    public Elaborator getElaborator() {
        return new ReplaceNodeExpressionElaborator();
    }

    private static class ReplaceNodeExpressionElaborator extends UpdateElaborator {

        @Override
        public UpdateEvaluator elaborateForUpdate() {
            final ReplaceNodeExpression expr = (ReplaceNodeExpression) getExpression();
            // The target is evaluated as a single item, while the replacement is pulled as a
            // sequence, because several nodes may replace one.
            final ItemEvaluator targetEval = expr.getTargetExp().makeElaborator().elaborateForItem();
            final PullEvaluator replacementEval = expr.getReplacementExp().makeElaborator().elaborateForPull();

            // Each call starts a fresh content list, so nothing leaks between evaluations.
            return (XPathContext context, PendingUpdateList pul) -> {
                List<Item> content = new ArrayList<>();
                // The cast relies on the type check having limited the target to a node or empty.
                NodeInfo target = (NodeInfo) targetEval.eval(context);
                if (target == null) {
                    throw new XPathException("Target of replace expression must not be empty", "XUDY0027")
                            .withLocation(expr.getLocation());
                }
                if (!target.getTreeInfo().isMutable()) {
                    throw new XPathException("Attempting to update a non-updatable tree", "SXUP0081");
                }
                int kind = target.getNodeKind();
                if (kind == Type.NAMESPACE) {
                    throw new XPathException("Target of replace expression must not be a namespace node", "XUTY0008")
                            .withLocation(expr.getLocation());
                }
                if (kind == Type.DOCUMENT) {
                    throw new XPathException("Target of replace expression must not be a document node", "XUTY0008")
                            .withLocation(expr.getLocation());
                }
                // Replacement needs a parent to hold the new nodes, so a parentless target such as
                // a standalone element fails with XUDY0009.
                NodeInfo parent = target.getParent();
                if (parent == null) {
                    throw new XPathException("Target node of replace expression has no parent", "XUDY0009")
                            .withLocation(expr.getLocation());
                }
                // Both action kinds and the builder below need the parent as a MutableNodeInfo.
                if (!(parent instanceof MutableNodeInfo)) {
                    throw new XPathException("Target node of replace expression is not updatable", "SXUP0081")
                            .withLocation(expr.getLocation());
                }

                if (kind == Type.ATTRIBUTE) {
                    // If we get here, we're replacing an attribute node with one or more new attribute nodes
                    SequenceIterator iter = replacementEval.iterate(context);
                    // put returns a new map rather than changing this one, so atts is reassigned
                    // on every iteration.
                    AttributeMap atts = EmptyAttributeMap.getInstance();
                    Item item;
                    while ((item = iter.next()) != null) {
                        // Any non-node item, such as a string, fails here with XUTY0011, just as a
                        // non-attribute node does.
                        boolean isAttribute = item instanceof NodeInfo && ((NodeInfo) item).getNodeKind() == Type.ATTRIBUTE;
                        if (!isAttribute) {
                            throw new XPathException("The replacement nodes for an attribute must all be attributes", "XUTY0011")
                                    .withLocation(expr.getLocation());
                        }
                        NodeInfo att = (NodeInfo) item;
                        int properties = 0;
                        SimpleType attributeType;
                        // For example, a parent annotated xs:untyped gives every new attribute
                        // type xs:untypedAtomic and no ID/IDREF flags, whatever the source
                        // attribute carried.
                        if (expr.constructionMode == Validation.STRIP 
                                || Untyped.getInstance().equals(parent.getSchemaType())) {
                            attributeType = BuiltInAtomicType.UNTYPED_ATOMIC;
                        } else {
                            // The cast assumes an attribute's schema type is simple.
                            attributeType = (SimpleType)att.getSchemaType();
                            // Because && binds tighter than ||, this flags either a
                            // schema-declared ID or any attribute named xml:id.
                            if (att.isId() || att.getLocalPart().equals("id") && att.getNamespaceUri().equals(NamespaceUri.XML)) {
                                properties |= 0x800; // is-ID
                            }
                            if (att.isIdref()) {
                                properties |= 0x1000; // is-IDREF
                            }
                        }
                        // Only name, type annotation, string value and flags are kept; the source
                        // attribute node itself is not referenced afterwards.
                        atts = atts.put(new AttributeInfo(NameOfNode.makeName(att), attributeType, att.getStringValue(), Loc.NONE, properties));
                    }
                    // The action gets the parent, the old attribute and the full map of
                    // replacements, which may be empty.
                    ReplaceAttributeAction action =
                            new ReplaceAttributeAction(parent, target, atts, expr.inheritNamespaces);
                    action.setOriginator(expr);
                    ((PendingUpdateListImpl) pul).add(action);
                } else {
                    // Otherwise, we're replacing one non-attribute node with a list of non-attribute nodes
                    SequenceIterator iter = replacementEval.iterate(context);
                    Item item;
                    while ((item = iter.next()) != null) {
                        if (item instanceof NodeInfo && ((NodeInfo) item).getNodeKind() == Type.ATTRIBUTE) {
                            throw new XPathException("An attribute node cannot replace a node that is not itself an attribute", "XUTY0010")
                                    .withLocation(expr.getLocation());
                        }
                        content.add(item);
                    }
                    // With no replacement items the target is replaced by nothing, so the action
                    // receives an empty array.
                    if (content.isEmpty()) {
                        try {
                            ReplaceNodeAction action =
                                new ReplaceNodeAction(new NodeImpl[0], (MutableNodeInfo) target, expr.inheritNamespaces);
                            action.setOriginator(expr);
                            ((PendingUpdateListImpl) pul).add(action);
                        } catch (XPathException e) {
                            // The exception is rethrown with the expression's location and the
                            // dynamic context offered to it.
                            throw e.maybeWithLocation(expr.getLocation()).maybeWithContext(context);
                        }
                    } else {
                        // The temporary tree is built with the parent's own builder, not a
                        // general-purpose one.
                        Builder builder = ((MutableNodeInfo) parent).newBuilder();
                        Controller controller = context.getController();
                        builder.setLineNumbering(controller.getConfiguration().isLineNumbering());
                        // The pipeline carries the dynamic context and the host language of the
                        // package, so that building happens under this expression's settings.
                        PipelineConfiguration pipe = controller.makePipelineConfiguration();
                        pipe.setXPathContext(context);
                        pipe.setHostLanguage(expr.getPackageData().getHostLanguage());
                        builder.setPipelineConfiguration(pipe);
                        Receiver r = builder;
                        // The same rule as for attributes decides whether built content skips
                        // validation.
                        if (expr.constructionMode == Validation.STRIP
                                || Untyped.getInstance().equals(parent.getSchemaType())) {
                            r = new SkipValidator(r);
                        }
                        // TreeReceiver allows whole items to be appended; open and startDocument
                        // must come before the appends, and endDocument and close after them.
                        TreeReceiver out = new TreeReceiver(r);
                        out.setPipelineConfiguration(pipe);
                        out.open();
                        out.startDocument(0);
                        for (Object aContent : content) {
                            Item n = (Item) aContent;
                            out.append(n, Loc.NONE, 524288);
                        }
                        out.endDocument();
                        out.close();
                        // The replacement nodes are the children of the temporary document root,
                        // not the root itself.
                        NodeInfo root = builder.getCurrentRoot();
                        AxisIterator top = root.iterateAxis(AxisInfo.CHILD);
                        GroundedValue extent;
                        try {
                            // Materialising the child axis can raise an unchecked wrapper, which
                            // is unwrapped here into the checked XPathException the evaluator
                            // declares.
                            extent = SequenceTool.toGroundedValue(top);
                        } catch (UncheckedXPathException e) {
                            throw e.getXPathException();
                        }
                        int len = extent.getLength();
                        // For example, two top-level children give len 2 and an array of those two
                        // nodes, in document order, for the action.
                        NodeInfo[] array = new NodeInfo[len];
                        for (int i = 0; i < len; i++) {
                            array[i] = (NodeInfo) extent.itemAt(i);
                        }
                        try {
                            ReplaceNodeAction action =
                                    new ReplaceNodeAction(array, (MutableNodeInfo) target, expr.inheritNamespaces);
                            action.setOriginator(expr);
                            ((PendingUpdateListImpl) pul).add(action);
                        } catch (XPathException e) {
                            throw e.maybeWithLocation(expr.getLocation()).maybeWithContext(context);
                        }
                    }
                }
            };
        }

    }
}
