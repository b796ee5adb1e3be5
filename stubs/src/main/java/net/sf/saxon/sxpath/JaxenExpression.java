// Stand-in for the engine's expression tree: one Jaxen expression with its subexpressions as operands.
package net.sf.saxon.sxpath;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;

import org.jaxen.JaxenException;
import org.jaxen.expr.BinaryExpr;
import org.jaxen.expr.Expr;
import org.jaxen.expr.FilterExpr;
import org.jaxen.expr.FunctionCallExpr;
import org.jaxen.expr.LocationPath;
import org.jaxen.expr.PathExpr;
import org.jaxen.expr.Predicate;
import org.jaxen.expr.UnaryExpr;
import org.jaxen.expr.UnionExpr;
import org.jaxen.expr.VariableReferenceExpr;
import org.w3c.dom.Node;

final class JaxenExpression extends Expression {

    private static final ItemType ATOMIC_TYPE = new ItemType() {
        @Override
        public String toString() {
            return "xs:anyAtomicType";
        }
    };

    private final Expr expr;

    JaxenExpression(Expr expr) {
        this.expr = expr;
    }

    @Override
    public Iterable<Operand> operands() {
        List<Expr> children = new ArrayList<>();
        if (expr instanceof BinaryExpr) {
            children.add(((BinaryExpr) expr).getLHS());
            children.add(((BinaryExpr) expr).getRHS());
        } else if (expr instanceof UnaryExpr) {
            children.add(((UnaryExpr) expr).getExpr());
        } else if (expr instanceof PathExpr) {
            if (((PathExpr) expr).getFilterExpr() != null) {
                children.add(((PathExpr) expr).getFilterExpr());
            }
            children.add(((PathExpr) expr).getLocationPath());
        } else if (expr instanceof FilterExpr) {
            children.add(((FilterExpr) expr).getExpr());
            for (Object predicate : ((FilterExpr) expr).getPredicates()) {
                children.add(((Predicate) predicate).getExpr());
            }
        } else if (expr instanceof FunctionCallExpr) {
            for (Object parameter : ((FunctionCallExpr) expr).getParameters()) {
                children.add((Expr) parameter);
            }
        }
        List<Operand> operands = new ArrayList<>();
        for (Expr child : children) {
            operands.add(new Operand(this, new JaxenExpression(child)));
        }
        return operands;
    }

    @Override
    public ItemType getItemType() {
        // Coarse in this stub: any path or union is node type, id() a node, a variable any item,
        // and all else one atomic type, while Saxon infers a precise static type.
        if (expr instanceof LocationPath || expr instanceof PathExpr || expr instanceof UnionExpr) {
            return Type.NODE_TYPE;
        }
        if (expr instanceof FilterExpr) {
            return new JaxenExpression(((FilterExpr) expr).getExpr()).getItemType();
        }
        if (expr instanceof FunctionCallExpr) {
            return "id".equals(((FunctionCallExpr) expr).getFunctionName()) ? Type.NODE_TYPE : ATOMIC_TYPE;
        }
        return expr instanceof VariableReferenceExpr ? Type.ITEM_TYPE : ATOMIC_TYPE;
    }

    @Override
    public Item evaluateItem(XPathContext context) throws XPathException {
        List<Item> items = evaluate(context);
        return items.isEmpty() ? null : items.get(0);
    }

    List<Item> evaluate(XPathContext context) throws XPathException {
        Object result;
        try {
            result = expr.evaluate(((JaxenContext) context).newJaxenContext());
        } catch (JaxenException | RuntimeException e) {
            throw new XPathException("Evaluation failed: " + expr.getText() + " (" + e.getMessage() + ")", e);
        }
        List<Item> items = new ArrayList<>();
        if (result instanceof List) {
            for (Object node : (List<?>) result) {
                items.add(node instanceof Node ? new DomNodeInfo((Node) node) : new AtomicItem(node));
            }
        } else {
            items.add(new AtomicItem(result));
        }
        return items;
    }
}
