package com.welromex.ee.optim;

import com.welromex.ee.stream.StreamInstr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.LocalBinding;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.instruct.LocalParam;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.UType;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.SequenceType;

/**
 * Helper class to identify common subexpressions within an expression tree, and
 * extract them into a "let" binding.
 *
 * <p>If a common subexpression is identified for extraction, we always extract ALL
 * occurrences, rather than trying to decide whether to extract selectively.</p>
 */

public class CommonSubexpressionPromoter {

    private final OptimizerEE optimizer;

    public CommonSubexpressionPromoter(OptimizerEE opt) {
        this.optimizer = opt;
    }

    /**
     * Search the tree for common subexpressions and promote them to "let" variables, where appropriate.
     *
     * @param in the expression to be analysed
     * @return the expression after doing promotion of subexpressions
     */

    public Expression promoteCommonSubexpressions(Expression in) {
        // Map that identifies subexpressions in common use within the tree.
        // Keys are the subexpressions; values are the list of operands pointing to them.
        HashMap<Expression, List<Operand>> eligibles = new HashMap<>();
        // The tree is changed during gathering: subtrees with a different focus get their own
        // promotion pass and are replaced in place, before any candidate is chosen here.
        gatherEligibles(in, eligibles);
        double topCost = 0;
        Expression topCandidate = null;
        for (Map.Entry<Expression, List<Operand>> entry : eligibles.entrySet()) {
            int count = entry.getValue().size();
            if (count > 1) {
                // Saving is estimated as occurrences times per-occurrence cost. For example, 3
                // occurrences of cost 4 score 12 and beat 2 occurrences of cost 5, which score 10.
                double cost = count * entry.getKey().getCost();
                if (cost > topCost) {
                    topCost = cost;
                    topCandidate = entry.getKey();
                }
            }
        }

        // The threshold is strict, so a score of exactly 10 (two occurrences of cost 5) is left
        // alone. Only the single best candidate is extracted per call.
        if (topCost > 10) {
            // found a common subexpression in the tree
            List<Operand> equivalents = eligibles.get(topCandidate);
            optimizer.trace("Identified commmon subexpression", topCandidate);

            // Create a let expression/local variable in which the subexpression is evaluated
            int cardinality = 0;
            // Cardinality 0 and VOID are starting points for the unions, so the variable's
            // declared type accepts what every occurrence can yield.
            UType itemType = UType.VOID;
            for (Operand o : equivalents) {
                Expression e = o.getChildExpression();
                cardinality = Cardinality.union(cardinality, e.getCardinality());
                itemType = itemType.union(e.getItemType().getUType());
            }
            SequenceType type = SequenceType.makeSequenceType(itemType.toItemType(), cardinality);
            LetExpression let = new LetExpression();
            let.setSequence(topCandidate);
            let.setVariableQName(new StructuredQName("vv", NamespaceUri.SAXON_GENERATED_VARIABLE, "cc" + topCandidate.hashCode()));
            let.setRequiredType(type);
            // With lazy evaluation the shared value is computed only when a reference first needs
            // it, not eagerly at the binding.
            let.setNeedsLazyEvaluation(true);
            // Every occurrence is replaced, including ones nested in others, as the class comment
            // requires.
            for (Operand o : equivalents) {
                o.setChildExpression(new LocalVariableReference(let));
            }
            // The action is attached only after all occurrences are rewired, so the let wraps the
            // already-modified tree.
            let.setAction(in);
            // Cached static properties in the rewritten subtree are stale once references replace
            // subexpressions, so they are recomputed before the reference list is rebuilt.
            ExpressionTool.resetPropertiesWithinSubtree(in);
            let.rebuildReferenceList(true);
            return let;
        } else {
            return in;
        }
    }


    /**
     * Matches by identity (==), not equals, so a structurally equal but distinct expression is not
     * found.
     */
    private static boolean containsExact(List<Expression> list, Expression exp) {
        for (Expression e : list) {
            if (e == exp) {
                return true;
            }
        }
        return false;
    }


    /**
     * Analyse the expression tree to identify common subexpressions
     *
     * @param in        The expression to be analysed
     * @param eligibles Map from candidate subexpressions to the operands that refer to them
     */

    private void gatherEligibles(Expression in, Map<Expression, List<Operand>> eligibles) {
        // we don't look for common subexpressions that are cheap to evaluate
        if (in.getCost() < 2) {
            // Pruning here also skips the whole subtree below a cheap expression.
            return;
        }

        // Streaming instructions and expressions that cannot be lifted are not searched at all,
        // including their descendants.
        if (in instanceof StreamInstr || !in.isLiftable(false)) {
            return;
        }

        // Children of bindings, and of blocks that open with local parameters, are not pooled with
        // the enclosing tree. Each child gets an independent promotion pass instead.
        if (in.allowExtractingCommonSubexpressions()
                && !(in instanceof LocalBinding)
                && !isBlockWithLocalParams(in)) {

            for (Operand o : in.operands()) {
                Expression child = o.getChildExpression();
                // Only operands evaluated with the same focus can share one binding. Other
                // operands form a separate scope and are promoted on their own.
                if (o.hasSameFocus() && !o.getOperandRole().isConstrainedClass()) {
                    // Occurrences are grouped by the Expression's equals and hashCode, not by
                    // identity.
                    if (eligibles.containsKey(child)) {
                        eligibles.get(child).add(o);
                    } else {
                        // A list only matters once it reaches two entries.
                        List<Operand> equivalents = new ArrayList<>(2);
                        equivalents.add(o);
                        eligibles.put(child, equivalents);
                    }
                    // Descendants are gathered too, so an expression and parts of it can compete
                    // as candidates.
                    gatherEligibles(child, eligibles);
                } else {
                    o.setChildExpression(promoteCommonSubexpressions(child));
                }
            }
        } else {
            // check candidates that are children of this expression
            processChildren(in);
        }
    }


    /**
     * True only for a non-empty Block whose first child is a LocalParam.
     */
    private static boolean isBlockWithLocalParams(Expression in) {
        if (in instanceof Block) {
            Operand[] operands = ((Block) in).getOperanda();
            return operands.length > 0 &&
                    operands[0].getChildExpression() instanceof LocalParam;
        }
        return false;
    }

    /**
     * Process a subtree of the expression tree
     *
     * @param in the root of the subtree to be processed
     */

    private void processChildren(Expression in) {
        for (Operand o : in.operands()) {
            Expression child = o.getChildExpression();
            o.setChildExpression(promoteCommonSubexpressions(child));
        }
    }
}
