/*
 * Compiles saxon:deep-update into a DeepUpdate expression that returns a modified copy of a tree
 * of maps and arrays. At run time the root is wrapped with a pedigree, and select runs against it
 * to collect targets. For each target, action gives the replacement, and the chain of pedigrees
 * from target to root gives the path. replace then copies only the maps and arrays along that
 * path.
 */
package com.welromex.xsltextn.style;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import com.welromex.functions.extfn.WithPedigree;
import com.welromex.xsltextn.pedigree.Pedigree;
import com.welromex.xsltextn.pedigree.PedigreeValue;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMinor;
import net.sf.saxon.ma.arrays.ArrayItem;
import net.sf.saxon.ma.arrays.SimpleArrayItem;
import net.sf.saxon.ma.map.HashTrieMap;
import net.sf.saxon.ma.map.KeyValuePair;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

/**
 * saxon:deep-update root="..." select="..." action="...": returns a copy of a tree of maps and
 * arrays in which each map or array found by select (evaluated with the root, carrying its
 * pedigree, as context item) is replaced by the value of action (evaluated with that map or array
 * as context item).
 */
public class SaxonDeepUpdate extends StyleElement {

    private Expression root;
    private Expression select;
    private Expression action;

    @Override
    public boolean isInstruction() {
        return true;
    }

    @Override
    protected void prepareAttributes() throws XPathException {
        String rootAtt = getAttributeValue("root");
        String selectAtt = getAttributeValue("select");
        String actionAtt = getAttributeValue("action");
        // Attributes are checked in the order root, select, action. Only the first missing one is
        // reported, and the expressions are made only when all three are present.
        if (rootAtt == null) {
            reportAbsence("root");
        } else if (selectAtt == null) {
            reportAbsence("select");
        } else if (actionAtt == null) {
            reportAbsence("action");
        } else {
            root = makeExpression(rootAtt, -1);
            select = makeExpression(selectAtt, -1);
            action = makeExpression(actionAtt, -1);
        }
    }

    @Override
    public Expression compile(Compilation compilation, ComponentDeclaration decl) throws XPathException {
        return new DeepUpdate(root, select, action);
    }

    public static class DeepUpdate extends Expression {
        private final Expression root;
        private final Expression select;
        private final Expression action;

        public DeepUpdate(Expression root, Expression select, Expression action) {
            this.root = root;
            this.select = select;
            this.action = action;
        }

        @Override
        public Iterable<Operand> operands() {
            return List.of(new Operand(this, root), new Operand(this, select), new Operand(this, action));
        }

        @Override
        public Item evaluateItem(XPathContext context) throws XPathException {
            Item start = root.evaluateItem(context);
            Item withPedigree = WithPedigree.makeRootWithPedigree(start);
            // A null result from makeRootWithPedigree means the root is not accepted, which raises
            // XTTE3620.
            if (withPedigree == null) {
                throw new XPathException("The root of saxon:deep-update must be a map or array", "XTTE3620");
            }
            XPathContextMinor c2 = context.newMinorContext();
            c2.setContextItem(withPedigree);
            // All targets are collected before any replacement, so select sees only the original
            // tree and each pedigree points into it.
            List<Item> targets = new ArrayList<>();
            SequenceIterator iter = select.iterate(c2);
            for (Item item; (item = iter.next()) != null; ) {
                targets.add(item);
            }
            GroundedValue result = start;
            for (Item target : targets) {
                // Items without a pedigree, such as atomic values, cannot be located in the tree
                // and are skipped.
                if (!(target instanceof PedigreeValue)) {
                    continue;
                }
                c2.setContextItem(target);
                GroundedValue replacement = SequenceExtent.from(action.iterate(c2));
                // Walking up through the containers and adding each pedigree at the front gives a
                // root-first path. The root has no container, so a target that is the root gives
                // an empty path and the whole result becomes the replacement.
                LinkedList<Pedigree> path = new LinkedList<>();
                for (PedigreeValue v = (PedigreeValue) target; v.getPedigree().getContainer() != null;
                     v = v.getPedigree().getContainer()) {
                    path.addFirst(v.getPedigree());
                }
                // Each replacement builds on the previous result, so every target's change is
                // kept.
                result = replace(result, path, replacement);
            }
            return result.head();
        }

        /**
         * Takes one path step per level, copying that map or array and leaving other values
         * shared. Example: for root {'a': [10, {'b': 1}]} with the inner map as target, the path
         * is (key a, index 1). The root map is copied, then a's array is copied with member 1
         * replaced.
         */
        private static GroundedValue replace(GroundedValue value, List<Pedigree> path, GroundedValue replacement) {
            if (path.isEmpty()) {
                return replacement;
            }
            Pedigree step = path.get(0);
            List<Pedigree> rest = path.subList(1, path.size());
            Item item = value.head();
            if (item instanceof MapItem) {
                HashTrieMap copy = new HashTrieMap();
                for (KeyValuePair pair : ((MapItem) item).keyValuePairs()) {
                    copy.initialPut(pair.key, pair.key.equals(step.getKey())
                            ? replace(pair.value, rest, replacement) : pair.value);
                }
                return copy;
            } else if (item instanceof ArrayItem) {
                List<GroundedValue> members = new ArrayList<>();
                int i = 0;
                for (GroundedValue member : ((ArrayItem) item).members()) {
                    // Array steps match by 0-based index; the pedigree of an array member has a
                    // null key, so only the index counts.
                    members.add(i++ == step.getIndex() ? replace(member, rest, replacement) : member);
                }
                return new SimpleArrayItem(members);
            }
            // A value that is neither a map nor an array is returned unchanged, and the rest of
            // the path is ignored.
            return value;
        }
    }
}
