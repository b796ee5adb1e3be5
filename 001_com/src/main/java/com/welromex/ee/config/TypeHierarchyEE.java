package com.welromex.ee.config;

import com.welromex.ee.validate.SchemaElementTest;

import java.util.Optional;

import net.sf.saxon.Configuration;
import net.sf.saxon.pattern.DocumentNodeTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.type.Affinity;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.z.IntIterator;
import net.sf.saxon.z.IntSet;

/**
 * A type hierarchy that refines content comparison of node tests using schema element declarations
 * and nillability.
 */
public class TypeHierarchyEE extends TypeHierarchy {

    public TypeHierarchyEE(Configuration config) {
        super(config);
    }

    /**
     * Determine the relationship of two node test items insofar as it depends on the content.
     *
     * This implementation handles schema-element tests, using the element declarations for the
     * known element names and taking nillability into account.
     *
     * @param t1  the first item type
     * @param t2  the second item type
     * @param on1 the set of element names that nodes matching t1 may have, if known; used in
     *            evaluating test t2. Empty if not known.
     * @param on2 the set of element names that nodes matching t2 may have, if known; used in
     *            evaluating test t1. Empty if not known.
     * @return the relationship of {@code t2} to {@code t1}, as one of the values {@link Affinity#SAME_TYPE},
     * {@link Affinity#SUBSUMES}, {@link Affinity#SUBSUMED_BY}, {@link Affinity#OVERLAPS}, {@link Affinity#DISJOINT}.
     * Return {@link Affinity#OVERLAPS} if there is
     * any possibility that the relationship holds, depending on the content of the type.
     */

    @Override
    protected Affinity computeContentRelationship(ItemType t1, ItemType t2,
                                                         Optional<IntSet> on1, Optional<IntSet> on2) {
        // DISJOINT is only the initial value; every branch below assigns a result. Both tests
        // start as nillable, so the adjustment at the end does not apply unless the element-test
        // branch changes them.
        Affinity contentRelationship = Affinity.DISJOINT;
        boolean nillable1 = true;
        boolean nillable2 = true;
        // A document-node test compares by its element tests against another document test;
        // against any other node test it is treated as the narrower side, and the reverse holds
        // when only t2 is a document test.
        if (t1 instanceof DocumentNodeTest) {
            if (t2 instanceof DocumentNodeTest) {
                contentRelationship =
                        relationship(((DocumentNodeTest) t1).getElementTest(), ((DocumentNodeTest) t2).getElementTest());
            } else {
                contentRelationship = Affinity.SUBSUMED_BY;
            }
        } else {
            if (t2 instanceof DocumentNodeTest) {
                contentRelationship = Affinity.SUBSUMES;
            } else {
                SchemaType s1 = ((NodeTest) t1).getContentType();
                SchemaType s2 = ((NodeTest) t2).getContentType();
                try {
                    // The declared type is substituted only when exactly one element name is
                    // known. An unresolvable declaration returns OVERLAPS, since no firm answer is
                    // possible.
                    if (t1 instanceof SchemaElementTest && on2.isPresent() && on2.get().size()==1) {
                        IntIterator ii2 = on2.get().iterator();
                        int name2 = ii2.hasNext() ? ii2.next() : -1;
                        SchemaDeclaration decl2 = config.getElementDeclaration(name2);
                        if (decl2 != null) {
                            s1 = decl2.getType();
                        }
                    }
                } catch (MissingComponentException err) {
                    return Affinity.OVERLAPS;
                }
                try {
                    if (t2 instanceof SchemaElementTest && on1.isPresent() && on1.get().size()==1) {
                        IntIterator ii1 = on1.get().iterator();
                        int name1 = ii1.hasNext() ? ii1.next() : -1;
                        SchemaDeclaration decl1 = config.getElementDeclaration(name1);
                        if (decl1 != null) {
                            s2 = decl1.getType();
                        }
                    }
                } catch (MissingComponentException err) {
                    return Affinity.OVERLAPS;
                }
                contentRelationship = schemaTypeRelationship(s1, s2);
                nillable1 = ((NodeTest) t1).isNillable();
                // The per-name check is capped at 1000 names to keep the cost bounded. The loop
                // stops at the first non-nillable name, so the test is nillable only when every
                // known name is nillable.
                if (nillable1 && t1 instanceof SchemaElementTest && on2.isPresent() && on2.get().size()<1000) {
                    // Worry about nillability. Assume there are few known element names, so this is cheap
                    // Case "element(*)" - establish whether element(*) permits only nilled annotations
                    for (IntIterator fp = on2.get().iterator(); fp.hasNext(); ) {
                        nillable1 = ((SchemaElementTest) t1).isNillable(fp.next());
                        if (!nillable1) {
                            break;
                        }
                    }
                }
                nillable2 = ((NodeTest) t2).isNillable();
                if (nillable2 && t2 instanceof SchemaElementTest && on1.isPresent() && on1.get().size()<1000) {
                    // Case "element(*)" - establish whether element(*) permits only nilled annotations
                    for (IntIterator fp = on1.get().iterator(); fp.hasNext(); ) {
                        nillable2 = ((SchemaElementTest) t2).isNillable(fp.next());
                        if (!nillable2) {
                            break;
                        }
                    }
                }
            }
        }
        // When exactly one side permits nilled elements, containment is weakened. For example, if
        // SUBSUMES holds but only t2 admits nilled elements, then t1 cannot contain all of t2, so
        // the result becomes OVERLAPS. For SAME_TYPE, the nillable side becomes the wider one.
        if (nillable1 != nillable2) {
            switch (contentRelationship) {
                case SUBSUMES:
                    if (nillable2) {
                        contentRelationship = Affinity.OVERLAPS;
                    }
                    break;
                case SUBSUMED_BY:
                    if (nillable1) {
                        contentRelationship = Affinity.OVERLAPS;
                    }
                    break;
                case SAME_TYPE:
                    if (nillable1) {
                        contentRelationship = Affinity.SUBSUMES;
                    } else {
                        contentRelationship = Affinity.SUBSUMED_BY;
                    }
                    break;
                default: break;
            }
        }
        return contentRelationship;
    }

    
}
