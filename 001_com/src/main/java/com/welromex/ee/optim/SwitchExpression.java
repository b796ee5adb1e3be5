/*
 * A multi-way branch that evaluates one atomic subject, turns it into a match key under the stored
 * collation, looks that key up in a hash map of action indices and runs the chosen action or the
 * default one. SwitchCaseInfo gathers parallel lists of case values and actions and builds the key
 * index. The public constructor folds that index into a list of distinct action operands plus the
 * key-to-index map. At run time evaluateItem, iterate and process all delegate to
 * SwitchExprElaborator, whose evaluators for item, pull and push modes share the same lookup
 * logic. Copying, export, unordered rewriting, type and cardinality all walk the action list
 * together with the default operand.
 */
package com.welromex.ee.optim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.elab.Elaborator;
import net.sf.saxon.expr.elab.ItemEvaluator;
import net.sf.saxon.expr.elab.PullElaborator;
import net.sf.saxon.expr.elab.PullEvaluator;
import net.sf.saxon.expr.elab.PushEvaluator;
import net.sf.saxon.expr.instruct.Choose;
import net.sf.saxon.expr.instruct.ConditionalInstruction;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.NoDynamicContextException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.SequenceType;

public class SwitchExpression extends Expression implements ConditionalInstruction
{
    private final Operand subjectOp;

    /**
     * Distinct action operands; several case keys may point to the same index here, so this list
     * can be shorter than the map.
     */
    private final List<Operand> actions;

    // map from case key to the index of its action; the default action is held separately

    private final Map<AtomicMatchKey, Integer> map;

    /**
     * Keyed like map, holding the case value that produced each key so that export can write the
     * literal back out; copy() shares this map rather than duplicating it.
     */
    private Map<AtomicMatchKey, AtomicValue> originalValues;

    private final Operand defaultActionOp;

    /**
     * Used both when the case keys are built and when the subject key is built at run time; both
     * sides must use the same collation or equal strings would produce unequal keys.
     */
    private final StringCollator collation;

    private boolean _isInstruction;

    /**
     * Mutable builder for a switch: values and actions are parallel lists, so entry i of values
     * selects entry i of actions, and makeIndex must run before the SwitchExpression constructor
     * reads index.
     */
    public static class SwitchCaseInfo
    {
        public HashMap<AtomicMatchKey, Expression> index;
        public HashMap<AtomicMatchKey, AtomicValue> originalValues;
        public Expression commonlhs;
        public BuiltInAtomicType commontype;
        public StringCollator collation;
        public List<AtomicValue> values;
        public List<Expression> actions;
        public Expression defaultAction;

        public SwitchCaseInfo()
        {
            commontype = null;
            commonlhs = null;
            collation = null;
            index = new HashMap<>();
            originalValues = new HashMap<>();
            values = new ArrayList<>();
            actions = new ArrayList<>();
            defaultAction = null;
        }
        /**
         * Returns false as soon as a value yields no match key or needs a dynamic context, leaving
         * index partly filled; Integer.MAX_VALUE sits where evaluation passes the implicit
         * timezone, so values that need a real timezone raise NoDynamicContextException and stop
         * the build.
         */
        public boolean makeIndex()
        {
            for(int i = 0; i < values.size(); i++)
            {
                AtomicValue value = values.get(i);
                Expression action = actions.get(i);
                try
                {
                    AtomicMatchKey key = value.getXPathMatchKey(collation, Integer.MAX_VALUE);
                    if(key == null)
                    {
                        return false;
                    }
                    // The first occurrence of a key wins: values [a, b, a] with actions [A1, B,
                    // A2] map key a to A1, and A2 is never indexed.
                    if(index.get(key) == null)
                    {
                        index.put(key, action);
                        originalValues.put(key, value);
                    }
                }
                catch (NoDynamicContextException e)
                {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Declares the subject as a single atomic value that the switch absorbs, which is why the
     * evaluators below can cast its result to AtomicValue.
     */
    public static final OperandRole SUBJECT = new OperandRole(0, OperandUsage.ABSORPTION, SequenceType.SINGLE_ATOMIC);

    /**
     * Builds the operand list from the index so that each distinct action expression object gets
     * exactly one operand; for example keys 1→X, 2→X, 3→Y give two operands and a map where 1 and
     * 2 share X's index (the order follows HashMap iteration).
     */
    public SwitchExpression(final SwitchCaseInfo switchCaseInfo) {
        originalValues = switchCaseInfo.originalValues;
        subjectOp = new Operand(this, switchCaseInfo.commonlhs, SUBJECT);
        map = new HashMap<>(switchCaseInfo.index.size());
        actions = new ArrayList<>(switchCaseInfo.index.size());
        for (Map.Entry<AtomicMatchKey, Expression> entry : switchCaseInfo.index.entrySet()) {
            // The following implementation will allow a single action (child expression) to be
            // linked more than once in an operand.
            Expression action = entry.getValue();
            int actionNumber = -1;
            // Identity search over the operands built so far; this is quadratic in the number of
            // distinct actions, and since an action is only added when no match exists, at most
            // one operand can match.
            for (int i = 0; i < actions.size(); i++) {
                if (actions.get(i).getChildExpression() == action) {
                    actionNumber = i;
                }
            }
            if (actionNumber == -1) {
                actionNumber = actions.size();
                actions.add(new Operand(this, action, Choose.CHOICE_ACTION));
            } // else reuse the sub-expression link by the first Operand pointing to it.
            map.put(entry.getKey(), actionNumber);
        }
        defaultActionOp = new Operand(this, switchCaseInfo.defaultAction, Choose.CHOICE_ACTION);
        collation = switchCaseInfo.collation;
    }

    /**
     * Used only by copy(): the case map is duplicated into a new HashMap, and every supplied
     * action is copied again with an empty RebindingMap before being wrapped in a new operand
     * owned by this instance.
     */
    private SwitchExpression(Expression commonlhs,
                             Map<AtomicMatchKey, Integer> cases,
                             List<Operand> actions,
                             Expression otherwise,
                             StringCollator collation) {
        subjectOp = new Operand(this, commonlhs, SUBJECT);
        map = new HashMap<>(cases);
        this.actions = new ArrayList<>(actions.size());
        for (Operand o : actions) {
            this.actions.add(new Operand(this, o.getChildExpression().copy(new RebindingMap()), OperandRole.SAME_FOCUS_ACTION));
        }
        defaultActionOp = new Operand(this, otherwise, OperandRole.SAME_FOCUS_ACTION);
        this.collation = collation;
    }

    public void setInstruction(boolean inst) {
        _isInstruction = inst;
    }

    public boolean isInstruction() {
        return _isInstruction;
    }
    
    public Expression getSubjectExpression() {
        return subjectOp.getChildExpression();
    }

    public Map<AtomicMatchKey, Integer> getCaseMap() {
        return map;
    }

    public Expression getOtherwiseExpression() {
        return defaultActionOp.getChildExpression();
    }

    public Operand getAction(int index) {
        return actions.get(index);
    }

    public List<Operand> getActions() {
        return actions;
    }

    public Operand getOtherwiseOperand() {
        return defaultActionOp;
    }

    /**
     * Get the immediate sub-expressions of this expression: the subject, the default action,
     * and the case actions.
     *
     * @return iterator over the operands
     */
    public Iterable<Operand> operands() {
        // The order here is subject, default, then actions, so a position in this list is not the
        // same as the index used by getAction or the case map.
        List<Operand> list = new ArrayList<>();
        list.add(subjectOp);
        list.add(defaultActionOp);
        list.addAll(actions);
        return list;
    }

    public StringCollator getCollation() {
        return collation;
    }

    /**
     * Get the static cardinality of the expression, using the cardinality of its branches
     */

    protected int computeCardinality()
    {
        // Starts from the default branch and unions in each action; once the result reaches
        // zero-or-more no further union can widen it, so the loop exits early.
        int card = getOtherwiseExpression().getCardinality();
        for (Operand action : actions) {
            card = Cardinality.union(card, action.getChildExpression().getCardinality());
            if (card == StaticProperty.ALLOWS_ZERO_OR_MORE) {
                return card;
            }
        }
        return card;
    }

    /**
     * Returns false, so no common subexpressions are extracted from the branches of this switch.
     */
    public boolean allowExtractingCommonSubexpressions() {
        return false;
    }
    
    /**
     * Copy an expression. This makes a deep copy.
     *
     * @return the copy of the original expression
     * @param rebindings variable bindings to be replaced in the copy
     */
    public Expression copy(RebindingMap rebindings) {
        // Actions are copied with the caller's rebindings, and the private constructor then
        // re-wraps them in operands whose parent is the new expression.
        List<Operand> newActions = new ArrayList<>();
        for(Operand o : actions)
        {
            newActions.add(new Operand(this,
                                       o.getChildExpression().copy(rebindings),
                                       Choose.CHOICE_ACTION));
        }
        final SwitchExpression result =
                new SwitchExpression(getSubjectExpression().copy(rebindings),
                                     map, newActions,
                                     getOtherwiseExpression().copy(rebindings),
                                     collation);
        // Shared by reference, because the keys in map are copied unchanged and still index the
        // same original values.
        result.originalValues = originalValues;
        return result;
    }

    /**
     * Export the expression structure to the supplied expression presenter.
     *
     * @param out the expression presenter used to display the structure
     */
    public void export(ExpressionPresenter out) throws XPathException
    {
        out.startElement("switch", this);
        // Reference comparison against the codepoint singleton: the coll attribute is written only
        // when some other collator object is in use.
        if (collation != CodepointCollator.getInstance()) {
            out.emitAttribute("coll", collation.getCollationURI());
        }
        out.setChildRole("value");
        getSubjectExpression().export(out);
        // One case element per key, not per action, so an action shared by two keys is exported
        // twice; case order follows HashMap iteration.
        for (AtomicMatchKey key : map.keySet())
        {
            out.startElement("case", this);
            Literal.exportAtomicValue(originalValues.get(key), out);
            int selection = map.get(key);
            actions.get(selection).getChildExpression().export(out);
            out.endElement();
        }
        out.setChildRole("default");
        getOtherwiseExpression().export(out);
        out.endElement();
    }

    public ItemType getItemType()
    {
        // Starts from the default branch's type and widens it to the common supertype with each
        // action, so the result covers every branch that could run.
        ItemType type = getOtherwiseExpression().getItemType();
        TypeHierarchy th = getConfiguration().getTypeHierarchy();
        for(Operand operand : actions)
        {
            Expression action = operand.getChildExpression();
            type = Type.getCommonSuperType(type, action.getItemType(), th);
        }
        return type;
    }

    public Expression unordered(boolean retainAllNodes, boolean forStreaming)
            throws XPathException
    {
        for(Operand o : actions)
        {
            // The operand is replaced only when the rewrite returns a different expression,
            // whereas the default operand is always reset.
            Expression newChild = o.getChildExpression().unordered(retainAllNodes, forStreaming);
            if(newChild != o.getChildExpression())
            {
                o.setChildExpression(newChild);
            }
        }
        defaultActionOp.setChildExpression(getOtherwiseExpression().unordered(retainAllNodes, forStreaming));
        return this;
    }

    /**
     * Evaluate as an Item.
     */
    public Item evaluateItem(XPathContext context) throws XPathException {
        return makeElaborator().elaborateForItem().eval(context);
    }

    // Returns the action index for the key, or -1 if there is no matching case
    public int getIndex(AtomicMatchKey key) {
        // Returns -1 when no case matches, which each evaluator treats as a signal to run the
        // default action.
        return map.getOrDefault(key, -1);
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        return makeElaborator().elaborateForPull().iterate(context);
    }

    public void process(Outputter output, XPathContext context)
            throws XPathException {
        dispatchTailCall(makeElaborator().elaborateForPush().processLeavingTail(output, context));
    }

    /**
     * All three evaluation styles are offered, each served by the matching elaborator method.
     */
    public int getImplementationMethod() {
        return PROCESS_METHOD | EVALUATE_METHOD | ITERATE_METHOD;
    }

    public String getExpressionName() {
        return "switch";
    }

    public String getStreamerName() {
        return "SwitchExpression";
    }

    @Override
    public Elaborator getElaborator() {
        return new SwitchExprElaborator();
    }

    public static class SwitchExprElaborator extends PullElaborator {

        @Override
        public PullEvaluator elaborateForPull() {
            SwitchExpression expr = (SwitchExpression) getExpression();
            // Evaluators for the subject, every action and the default are built once here,
            // outside the lambda, so each evaluation only does the key lookup and dispatch.
            final ItemEvaluator subjectEvaluator = expr.getSubjectExpression().makeElaborator().elaborateForItem();
            final List<PullEvaluator> actionEvaluators = new ArrayList<>(expr.getActions().size());
            for (Operand o : expr.getActions()) {
                actionEvaluators.add(o.getChildExpression().makeElaborator().elaborateForPull());
            }
            final PullEvaluator otherwiseEvaluator = expr.getOtherwiseExpression().makeElaborator().elaborateForPull();
            return context -> {
                // An empty subject evaluates to null and goes straight to the default branch,
                // skipping the key lookup.
                AtomicValue subjectValue = (AtomicValue) subjectEvaluator.eval(context);
                if (subjectValue == null) {
                    return otherwiseEvaluator.iterate(context);
                }
                // The same collation is used here as for the case keys, and the context's implicit
                // timezone replaces the placeholder given to makeIndex, so a subject "abc" under
                // the codepoint collator builds a key equal to the one built from a case value
                // "abc".
                AtomicMatchKey key = subjectValue.getXPathMatchKey(expr.getCollation(), context.getImplicitTimezone());
                int selection = expr.getIndex(key);
                if (selection == -1) {
                    return otherwiseEvaluator.iterate(context);
                } else {
                    return actionEvaluators.get(selection).iterate(context);
                }
            };
        }

        @Override
        public ItemEvaluator elaborateForItem() {
            SwitchExpression expr = (SwitchExpression) getExpression();
            final ItemEvaluator subjectEvaluator = expr.getSubjectExpression().makeElaborator().elaborateForItem();
            final List<ItemEvaluator> actionEvaluators = new ArrayList<>(expr.getActions().size());
            for (Operand o : expr.getActions()) {
                actionEvaluators.add(o.getChildExpression().makeElaborator().elaborateForItem());
            }
            final ItemEvaluator otherwiseEvaluator = expr.getOtherwiseExpression().makeElaborator().elaborateForItem();
            return context -> {
                // Same dispatch as the pull form, but each branch returns a single item.
                AtomicValue subjectValue = (AtomicValue) subjectEvaluator.eval(context);
                if (subjectValue == null) {
                    return otherwiseEvaluator.eval(context);
                }
                AtomicMatchKey key = subjectValue.getXPathMatchKey(expr.getCollation(), context.getImplicitTimezone());
                int selection = expr.getIndex(key);
                if (selection == -1) {
                    return otherwiseEvaluator.eval(context);
                } else {
                    return actionEvaluators.get(selection).eval(context);
                }
            };
        }

        @Override
        public PushEvaluator elaborateForPush() {
            SwitchExpression expr = (SwitchExpression) getExpression();
            final ItemEvaluator subjectEvaluator = expr.getSubjectExpression().makeElaborator().elaborateForItem();
            final List<PushEvaluator> actionEvaluators = new ArrayList<>(expr.getActions().size());
            for (Operand o : expr.getActions()) {
                actionEvaluators.add(o.getChildExpression().makeElaborator().elaborateForPush());
            }
            final PushEvaluator otherwiseEvaluator = expr.getOtherwiseExpression().makeElaborator().elaborateForPush();
            return (output, context) -> {
                // The push form returns the chosen branch's tail call instead of running it, and
                // process() passes that on to dispatchTailCall.
                AtomicValue subjectValue = (AtomicValue) subjectEvaluator.eval(context);
                if (subjectValue == null) {
                    return otherwiseEvaluator.processLeavingTail(output, context);
                } else {
                    AtomicMatchKey key = subjectValue.getXPathMatchKey(expr.getCollation(), context.getImplicitTimezone());
                    int selection = expr.getIndex(key);
                    if (selection == -1) {
                        return otherwiseEvaluator.processLeavingTail(output, context);
                    } else {
                        return actionEvaluators.get(selection).processLeavingTail(output, context);
                    }
                }
            };
        }
    }


}
