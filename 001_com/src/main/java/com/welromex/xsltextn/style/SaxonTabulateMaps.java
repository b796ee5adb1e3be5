/*
 * Compiles saxon:tabulate-maps into a Tabulate expression that turns a tree of maps and arrays
 * into a flat sequence of maps. The root is wrapped with a pedigree, and select runs against it.
 * For each map found, tabulate walks up the pedigree chain and merges the entries of enclosing
 * maps into one row.
 */
package com.welromex.xsltextn.style;

import java.util.ArrayList;
import java.util.List;

import com.welromex.functions.extfn.WithPedigree;
import com.welromex.xsltextn.pedigree.PedigreeMapItem;
import com.welromex.xsltextn.pedigree.PedigreeValue;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMinor;
import net.sf.saxon.ma.arrays.ArrayItem;
import net.sf.saxon.ma.map.HashTrieMap;
import net.sf.saxon.ma.map.KeyValuePair;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

/**
 * saxon:tabulate-maps root="..." select="...": flattens a tree of maps and arrays. For each map
 * that select finds (evaluated with the root, carrying its pedigree, as context item) one row is
 * made: the map's own entries, plus the entries of each enclosing map that the row does not
 * already hold. Entries whose values are maps or arrays are left out.
 */
public class SaxonTabulateMaps extends StyleElement {

    private Expression root;
    private Expression select;

    @Override
    public boolean isInstruction() {
        return true;
    }

    @Override
    protected void prepareAttributes() throws XPathException {
        String rootAtt = getAttributeValue("root");
        String selectAtt = getAttributeValue("select");
        // Only the first missing attribute is reported; the expressions are made only when both
        // are present.
        if (rootAtt == null) {
            reportAbsence("root");
        } else if (selectAtt == null) {
            reportAbsence("select");
        } else {
            root = makeExpression(rootAtt, -1);
            select = makeExpression(selectAtt, -1);
        }
    }

    @Override
    public Expression compile(Compilation compilation, ComponentDeclaration decl) throws XPathException {
        return new Tabulate(root, select);
    }

    public static class Tabulate extends Expression {
        private final Expression root;
        private final Expression select;

        public Tabulate(Expression root, Expression select) {
            this.root = root;
            this.select = select;
        }

        @Override
        public Iterable<Operand> operands() {
            return List.of(new Operand(this, root), new Operand(this, select));
        }

        @Override
        public SequenceIterator iterate(XPathContext context) throws XPathException {
            Item start = root.evaluateItem(context);
            Item withPedigree = WithPedigree.makeRootWithPedigree(start);
            XPathContextMinor c2 = context.newMinorContext();
            // Unlike saxon:deep-update, a root that is not a map or array is no error: it becomes
            // the context item as it is, without a pedigree.
            c2.setContextItem(withPedigree == null ? start : withPedigree);
            List<Item> rows = new ArrayList<>();
            SequenceIterator iter = select.iterate(c2);
            for (Item item; (item = iter.next()) != null; ) {
                // Only maps found by select make rows; other items are dropped.
                if (item instanceof MapItem) {
                    rows.add(tabulate((MapItem) item));
                }
            }
            return SequenceExtent.makeSequenceExtent(rows).iterate();
        }

        /**
         * Walks from the map up through its containers, nearest first, and a key already in the
         * row keeps its nearer value. Arrays on the way add nothing, but the walk continues past
         * them. Example: root {'region': 'N', 'shops': [{'name': 'A', 'region': 'S'}]} with the
         * inner map gives {'name': 'A', 'region': 'S'}. The root's region is already held and
         * shops is an array.
         */
        private static MapItem tabulate(MapItem map) {
            HashTrieMap row = new HashTrieMap();
            // A map without a pedigree has no containers, so the loop ends after its own entries.
            for (PedigreeValue level = map instanceof PedigreeValue ? (PedigreeValue) map : null; ; ) {
                if (map != null) {
                    for (KeyValuePair pair : map.keyValuePairs()) {
                        Item first = pair.value.head();
                        // An empty value has no head and is kept.
                        if (row.get(pair.key) == null && !(first instanceof MapItem) && !(first instanceof ArrayItem)) {
                            row.initialPut(pair.key, pair.value);
                        }
                    }
                }
                level = level == null ? null : level.getPedigree().getContainer();
                if (level == null) {
                    return row;
                }
                map = level instanceof PedigreeMapItem ? (MapItem) level : null;
            }
        }
    }
}
