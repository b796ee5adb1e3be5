package com.welromex.ee.update;

import com.welromex.ee.validate.SkipValidator;
import com.welromex.ee.xtupdate.SaxonInsert;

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
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;

/**
 * An {@code InsertExpression} is an expression that inserts new nodes
 * into a target node, or before or after a target node
 */

public class InsertExpression extends BasicUpdatingExpression {

    /**
     * This is the position code. It is exported through SaxonInsert.encodePosition and handed
     * unchanged to InsertAction. It is compared against 133 and 134 throughout to choose between
     * inserting beside the target and inserting into it.
     */
    private final int position;
    private final int constructionMode;
    private final boolean inheritNamespaces;
    private final boolean preserveNamespaces;

    private final Operand sourceOp;
    private final Operand targetOp;

    /**
     * Construct an {@code InsertExpression}
     *
     * @param source                the expression that selects the nodes to be inserted
     * @param target                the expression that selects the target of the insertion
     * @param position              indicates the position relative to the target at which the new nodes will be inserted
     * @param constructionMode      indicates whether validation ("preserve" or "strip") of inserted elements is required
     * @param inherit               indicates whether inserted elements inherit the in-scope namespaces of their new parent
     * @param preserve              indicates whether inserted elements retain any namespace bindings previously in scope
     */
    public InsertExpression(Expression source, Expression target, int position, int constructionMode,
                            boolean inherit, boolean preserve) {
        this.sourceOp = new Operand(this, source, OperandRole.SINGLE_ATOMIC);
        this.targetOp = new Operand(this, target, OperandRole.INSPECT);
        this.position = position;
        this.constructionMode = constructionMode;
        this.inheritNamespaces = inherit;
        this.preserveNamespaces = preserve;
    }

    /**
     * Get the expression that selects the source nodes, that is, the nodes to be added
     *
     * @return the expression that selects the nodes to be added
     */

    public Expression getSourceExpression() {
        return sourceOp.getChildExpression();
    }

    /**
     * Set the expression that selects the source nodes, that is, the nodes to be added
     *
     * @param sourceExpression the expression that selects the nodes to be added
     */

    public void setSourceExpression(Expression sourceExpression) {
        sourceOp.setChildExpression(sourceExpression);
    }

    /**
     * Get the expression that selects the target node, into or adjacent to which the new nodes are inserted
     *
     * @return the expression that selects the insertion location
     */

    public Expression getTargetExpression() {
        return targetOp.getChildExpression();
    }

    /**
     * Set the expression that selects the target node, into or adjacent to which the new nodes are inserted
     *
     * @param targetExpression the expression that identifies the insertion location
     */

    public void setTargetExpression(Expression targetExpression) {
        targetOp.setChildExpression(targetExpression);
    }

    @Override
    public Iterable<Operand> operands() {
        return operandList(sourceOp, targetOp);
    }

    /**
     * Perform type checking of an expression and its subexpressions.
     *
     * <p>This checks that the target expression returns a single node.</p>
     *
     * @param visitor     an expression visitor
     * @param contextInfo the static type of "." at the point where this expression is invoked.
     * @throws net.sf.saxon.trans.XPathException
     *          if a type error is detected
     */
    @Override
    public Expression typeCheck(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        // The children are checked first so that the target's static type is known before the two
        // checks below. Together the checks require exactly one node. The first rejects only an
        // empty target, with XUDY0027. The second rejects more than one item or a non-node, with
        // XUTY0006 for before/after and XUTY0005 otherwise. The empty check must come first
        // because the second check alone accepts an empty sequence.
        typeCheckChildren(visitor, contextInfo);

        TypeChecker tc = visitor.getConfiguration().getTypeChecker(false);
        // The diagnostic is built only if the supplier is called.
        Supplier<RoleDiagnostic> roleSupplier0 = () -> {
            RoleDiagnostic role0 =
                    new RoleDiagnostic(10, "insert", 1);
            role0.setErrorCode("XUDY0027");
            return role0;
        };
        setTargetExpression(
                tc.staticTypeCheck(getTargetExpression(), SequenceType.NON_EMPTY_SEQUENCE,
                                   roleSupplier0, visitor));

        Supplier<RoleDiagnostic> roleSupplier1 = () -> {
            RoleDiagnostic role0 =
                    new RoleDiagnostic(10, "insert", 1);
            // positions 133 and 134 insert before or after the target rather than into it
            role0.setErrorCode(position == 133 || position == 134 ? "XUTY0006" : "XUTY0005");
            return role0;
        };
        setTargetExpression(
                tc.staticTypeCheck(getTargetExpression(), SequenceType.OPTIONAL_NODE,
                                   roleSupplier1, visitor));
        return this;
    }

    /**
     * Make a copy of this expression. This is required for expressions that have variables bound to them
     *
     * @return a copy of this expression
     */
    @Override
    public Expression copy(RebindingMap rebindings) {
        // Both operands are copied with the same rebindings. The location is copied too, so errors
        // raised by the copy point at the same place.
        InsertExpression exp = new InsertExpression(
                getSourceExpression().copy(rebindings), getTargetExpression().copy(rebindings),
                position, constructionMode, inheritNamespaces, preserveNamespaces);
        ExpressionTool.copyLocationInfo(this, exp);
        return exp;
    }


    @Override
    public String getExpressionName() {
        return "insert";
    }

    /**
     * Output a representation of this expression in XML form.
     *
     * @param out Where to send the output
     */
    @Override
    public void export(ExpressionPresenter out) throws XPathException {
        out.startElement("insert", this);
        out.emitAttribute("position", SaxonInsert.encodePosition(position));
        out.emitAttribute("constructionMode", constructionMode + "");
        // The flags come out as "i", "p", "ip" or the empty string.
        StringBuilder fsb = new StringBuilder(2);
        if (inheritNamespaces) {
            fsb.append("i");
        }
        if (preserveNamespaces) {
            fsb.append("p");
        }
        out.emitAttribute("flags", fsb.toString());
        getSourceExpression().export(out);
        getTargetExpression().export(out);
        out.endElement();
    }

    @Override
    public Elaborator getElaborator() {
        return new InsertExpressionElaborator();
    }

    private static class InsertExpressionElaborator extends UpdateElaborator {

        @Override
        public UpdateEvaluator elaborateForUpdate() {
            InsertExpression expr = (InsertExpression)getExpression();
            ItemEvaluator targetEval = expr.getTargetExpression().makeElaborator().elaborateForItem();
            PullEvaluator sourceEval = expr.getSourceExpression().makeElaborator().elaborateForPull();
            // This runs on every evaluation. It only queues actions on the pending update list and
            // never changes a tree itself.
            return (context, pul) -> {
                List<Item> content = new ArrayList<>();

                // The target is evaluated and checked before the source is read, so target errors
                // are reported ahead of any error in the source.
                NodeInfo target = (NodeInfo) targetEval.eval(context);
                // This repeats at run time the rule that typeCheck enforces statically.
                if (target == null) {
                    throw new XPathException("Target of insert expression must not be empty", "XUDY0027")
                            .withLocation(expr.getLocation())
                            .withXPathContext(context);
                }
                int kind = target.getNodeKind();
                if (expr.position == 133 || expr.position == 134) {
                    if (kind != Type.ELEMENT && kind != Type.TEXT && kind != Type.COMMENT &&
                            kind != Type.PROCESSING_INSTRUCTION) {
                        throw new XPathException("When inserting before or after a node, that node must be an element, text, comment, or processing-instruction node", "XUTY0006")
                                .withLocation(expr.getLocation()).withXPathContext(context);
                    }
                } else {
                    if (kind != Type.ELEMENT && kind != Type.DOCUMENT) {
                        throw new XPathException("When inserting into a target node, that node must be an element or document node", "XUTY0005")
                                .withLocation(expr.getLocation()).withXPathContext(context);
                    }
                }

                // Before/after inserts go into the target's parent, so a parentless target raises
                // XUDY0029. For insertion into the target, the parent is the target itself and is
                // never null here.
                NodeInfo parent = expr.position == 133 || expr.position == 134 ? target.getParent() : target;
                if (parent == null) {
                    throw new XPathException("When inserting before or after a node, that node must have a parent", "XUDY0029")
                            .withLocation(expr.getLocation()).withXPathContext(context);
                }
                // The casts to MutableNodeInfo below rely on this check.
                if (!(parent instanceof MutableNodeInfo)) {
                    throw new XPathException("Target node of insert expression is not updatable", "SXUP0081")
                            .withLocation(expr.getLocation()).withXPathContext(context);
                }

                // Attributes must all precede other items. For (@a, @b, <c/>) the two attributes
                // are queued and <c/> is collected. For (@a, <c/>, @b) the loop fails at @b with
                // XUTY0004.
                boolean foundNonAttribute = false;

                SequenceIterator iter = sourceEval.iterate(context);
                Item item;
                // Each attribute becomes its own InsertAttributeAction as soon as it is read. All
                // other items are collected and queued together as one InsertAction after the
                // loop.
                while ((item = iter.next()) != null) {
                    if (item instanceof NodeInfo && ((NodeInfo) item).getNodeKind() == Type.ATTRIBUTE) {
                        if (foundNonAttribute) {
                            throw new XPathException("Attributes must precede non-attributes in the list of nodes to be inserted", "XUTY0004")
                                    .withLocation(expr.getLocation()).withXPathContext(context);
                        }
                        if (parent.getNodeKind() != Type.ELEMENT) {
                            if (expr.position == 133 || expr.position == 134) {
                                throw new XPathException("When inserting an attribute before or after a node, that node must have a parent and the parent must be an element", "XUDY0030")
                                        .withLocation(expr.getLocation()).withXPathContext(context);
                            } else {
                                throw new XPathException("When inserting an attribute into a target node, the target node must be an element", "XUTY0022")
                                        .withLocation(expr.getLocation()).withXPathContext(context);
                            }
                        }
                        NodeInfo copiedNode = (NodeInfo) item;
                        int properties = 0;
                        SimpleType attributeType;
                        // When stripping, or when the parent is untyped, the attribute becomes
                        // untypedAtomic and properties stays 0. Otherwise the copy keeps the
                        // source attribute's type.
                        if (expr.constructionMode == Validation.STRIP || Untyped.getInstance().equals(parent.getSchemaType())) {
                            attributeType = BuiltInAtomicType.UNTYPED_ATOMIC;
                        } else {
                            attributeType = (SimpleType)copiedNode.getSchemaType();
                            // An attribute named xml:id gets the is-id property even when isId()
                            // is false.
                            if (copiedNode.isId() || "id".equals(copiedNode.getLocalPart()) &&
                                    NamespaceUri.XML.equals(copiedNode.getNamespaceUri())) {
                                // is-id property
                                properties |= 0x800;
                            }
                            if (copiedNode.isIdref()) {
                                // is-idref property
                                properties |= 0x1000;
                            }
                        }
                        try {
                            // The value is read as a string now, so the queued action carries it
                            // independently of the source node.
                            InsertAttributeAction action = new InsertAttributeAction((MutableNodeInfo) parent, NameOfNode.makeName(copiedNode),
                                                                                      attributeType,
                                                                                      copiedNode.getStringValue(), properties,
                                                                                      expr.inheritNamespaces);
                            action.setOriginator(expr);
                            ((PendingUpdateListImpl)pul).add(action);
                        } catch (XPathException e) {
                            throw e.maybeWithLocation(expr.getLocation()).maybeWithContext(context);
                        }
                    } else {
                        // Atomic values also count as non-attributes, so they end the run of
                        // attributes too.
                        foundNonAttribute = true;
                        content.add(item);
                    }
                }

                // No InsertAction is queued when the source held only attributes or nothing at
                // all.
                if (!content.isEmpty()) {

                    // Construct a document node whose children are the newly-inserted nodes
                    Builder builder = ((MutableNodeInfo)parent).newBuilder();
                    Controller controller = context.getController();
                    builder.setLineNumbering(controller.getConfiguration().isLineNumbering());
                    PipelineConfiguration pipe = controller.makePipelineConfiguration();
                    pipe.setHostLanguage(expr.getPackageData().getHostLanguage());
                    pipe.setXPathContext(context);
                    builder.setPipelineConfiguration(pipe);

                    // The same condition that decides attribute types also decides whether element
                    // content skips validation, so both kinds of inserted node are treated alike.
                    Receiver r = builder;
                    if (expr.constructionMode == Validation.STRIP ||
                            Untyped.getInstance().equals(parent.getSchemaType())) {
                        r = new SkipValidator(r);
                    }

                    TreeReceiver out = new TreeReceiver(r);
                    out.setPipelineConfiguration(pipe);

                    out.open();
                    // The content is built under a temporary document node; only that node's
                    // children are inserted, as collected below.
                    out.startDocument(0);
                    // copy-namespaces option used when namespaces are to be preserved
                    int copyNs = expr.preserveNamespaces ? 524288 : 0;
                    for (Item n : content) {
                        out.append(n, Loc.NONE, copyNs);
                    }
                    out.endDocument();
                    out.close();
                    // The children are copied into an array in document order, and the document
                    // node itself is not inserted.
                    NodeInfo root = builder.getCurrentRoot();
                    AxisIterator top = root.iterateAxis(AxisInfo.CHILD);
                    SequenceExtent extent = SequenceExtent.from(top);
                    int len = extent.getLength();
                    NodeInfo[] array = new NodeInfo[len];
                    for (int i = 0; i < len; i++) {
                        array[i] = (NodeInfo) extent.itemAt(i);
                    }
                    // The target, not the parent, is passed along with the position, so the action
                    // itself places the nodes into, before or after the target.
                    InsertAction action = new InsertAction(array, (MutableNodeInfo) target, expr.position, expr.inheritNamespaces);
                    action.setOriginator(expr);
                    ((PendingUpdateListImpl)pul).add(action);
                }
            };
        }
    }


}
