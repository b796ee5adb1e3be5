package com.welromex.ee.schema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.CallableDelegate;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.AtomicArray;
import net.sf.saxon.om.CodedName;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.z.IntHashSet;
import net.sf.saxon.z.IntIterator;
import net.sf.saxon.z.IntSet;

/**
 * A Wildcard is an object that matches a set of elements or attributes based on an allowedNamespaces
 * test
 */

public class Wildcard extends SchemaStructure implements UserSchemaComponent, SerializableSchemaComponent, Term {


    /*@Nullable*/ private Set<NamespaceUri> allowedNamespaces = null;
        // the set of namespaces allowed, or null if there is no positive list
    /*@Nullable*/ private Set<NamespaceUri> disallowedNamespaces = null;
        // set of namespaces disallowed; only consulted if allowedNamespaces is null
    private String processContents = "strict";
        // may be "strict", "lax", or "skip"
    private boolean disallowsDefinedNames = false;
    private boolean disallowsDefinedSiblings = false;
    private IntSet disallowedQNames;

    public boolean isInexpressible() {
        return false;
    }


    /**
     * Check that the declaration follows the rules of the Schema specification.
     * @param compiler the schema compiler
     * @return always true
     */

    @Override
    public boolean validate(SchemaCompiler compiler) {
        return true;
    }

    /**
     * Test whether the wildcard is ##any
     * @return true if the wildcard matches any namespace
     */

    public final boolean allowsAny() {
        // Both null means ##any. An empty allowed set is not ##any; it allows no namespace at all.
        return allowedNamespaces == null && disallowedNamespaces == null;
    }

    /**
     * Mark the wildcard as allowing no namespaces, by setting an empty list of allowed namespaces
     */

    public void setNoNamespacesAllowed() {
        // An empty set, unlike null, makes matches() return false for every namespace.
        allowedNamespaces = new HashSet<>(3);
    }

    /**
     * Add a new namespace to the set of allowed namespaces
     * @param namespace the namespace to be added
     */

    public void addAllowedNamespace(NamespaceUri namespace) {
        if (allowedNamespaces == null) {
            allowedNamespaces = new HashSet<>(3);
        }
        allowedNamespaces.add(namespace);
    }

    /**
     * Add a new namespace to the set of disallowed namespaces. Note that if there are any
     * disallowed namespaces, then there are effectively an infinite number of allowed namespaces.
     * @param namespace the namespace to be disallowed
     */

    public void addDisallowedNamespace(NamespaceUri namespace) {
        if (disallowedNamespaces == null) {
            disallowedNamespaces = new HashSet<>(3);
        }
        disallowedNamespaces.add(namespace);
    }

    /**
     * Get the set of disallowed namespaces
     * @return the set of disallowed namespaces if present
     */

    /*@Nullable*/ public Set<NamespaceUri> getDisallowedNamespaces() {
        return disallowedNamespaces;
    }

    /**
     * Test whether the wildcard matches a given namespace
     * @param uri the namespace in question
     * @return true if this namespace is allowed
     */

    public boolean matches(NamespaceUri uri) {
        // Only the namespace part is tested here. notQName and ##defined rules are ignored, so
        // callers that need them must use the NodeName overload.
        if (allowedNamespaces != null) {
            return allowedNamespaces.contains(uri);
        } else {
            return disallowedNamespaces == null || !disallowedNamespaces.contains(uri);
        }
    }

    /**
     * Test whether the wildcard matches a given qualified name
     * @param name the name of an element or attribute whose name is known to have been
     * validly resolved
     * @param isElement true if this is a call on elements, false if call on attributes
     * @param config the schema configuration
     * @param parentType if this is an element then the complex type containing the selection: this
     *                   is needed for notQName values that depend on sibling elements
     * @return true if the wildcard allows this name.
     */

    public boolean matches(StructuredQName name, boolean isElement, Configuration config, UserComplexType parentType) {
        NodeName nn = new FingerprintedQName(name, config.getNamePool());
        return matches(nn, isElement, config, parentType);
    }

    /**
     * Test whether the wildcard matches a given qualified name
     * @param fp the fingerprint of the name
     * @param isElement true if this is a call on elements, false if call on attributes
     * @param config the schema configuration
     * @param parentType if this is an element then the complex type containing the selection: this
     *                   is needed for notQName values that depend on sibling elements
     * @return true if the wildcard allows this name.
     */

    public boolean matches(int fp, boolean isElement, Configuration config, UserComplexType parentType) {
        NodeName nn = new CodedName(fp, "", config.getNamePool());
        return matches(nn, isElement, config, parentType);
    }

    public boolean matches(NodeName name, boolean isElement, Configuration config, UserComplexType parentType) {

        // -1 marks "fingerprint not yet obtained", so the NamePool lookup runs at most once, even
        // when both the notQName list and ##defined need it.
        int fingerprint = -1;
        if (disallowedQNames != null && disallowedQNames.contains(fingerprint)) {
            return false;
        }

        if (disallowedQNames != null) {
            fingerprint = name.obtainFingerprint(config.getNamePool());
            if (disallowedQNames.contains(fingerprint)) {
                return false;
            }
        }


        // ##defined rejects any name that has a global declaration of the matching kind, element
        // or attribute. This check runs regardless of namespace.
        if (disallowsDefinedNames) {
            if (fingerprint == -1) {
                fingerprint = name.obtainFingerprint(config.getNamePool());
            }
            if ((isElement ? config.getElementDeclaration(fingerprint) : config.getAttributeDeclaration(fingerprint))
                    != null) {
                return false;
            }
        }

        // ##definedSibling applies only when a parent type is supplied. Without a parent type this
        // check is skipped and the name may still match.
        if (parentType != null && disallowsDefinedSiblings) {
            IntHashSet siblings =  new IntHashSet();
            try {
                // The child names are gathered again on every call, so each match with this flag
                // costs a scan of the parent's content model.
                parentType.gatherAllPermittedChildren(siblings, true);
            } catch (SchemaException e) {
                // cannot happen
                throw new IllegalStateException(e);
            }
            if (siblings.contains(name.getFingerprint())) {
                return false;
            }
        }

        // A positive list takes priority: when allowedNamespaces is set, disallowedNamespaces is
        // never consulted. An empty positive list matches nothing.
        if (allowedNamespaces != null) {
            return allowedNamespaces.contains(name.getNamespaceUri());
        } else {
            return disallowedNamespaces == null || !disallowedNamespaces.contains(name.getNamespaceUri());
        }
    }

    public String reasonForNonMatch(NodeName nn, boolean isElement, Configuration config, UserComplexType parentType) {
        // The checks run in the same order as in matches(), so the first reason returned names the
        // rule that rejects the name. A null result means the name is allowed.
        int fingerprint = nn.obtainFingerprint(config.getNamePool());
        if (disallowedQNames != null && disallowedQNames.contains(fingerprint)) {
            return "The name is in the list of disallowed QNames for the wildcard. ";
        }
        if (disallowsDefinedNames &&
                    (isElement ? config.getElementDeclaration(fingerprint)
                     : config.getAttributeDeclaration(fingerprint))
                    != null) {
            return "There is a global " + (isElement ? "element" : "attribute") +
                    " declaration for the name, and the wildcard specifies notQName='##defined'. ";
        }
        if (parentType != null && disallowsDefinedSiblings) {
            IntHashSet siblings = new IntHashSet();
            try {
                parentType.gatherAllPermittedChildren(siblings, true);
            } catch (SchemaException e) {
                // cannot happen
                throw new IllegalStateException(e);
            }
            if (siblings.contains(nn.getFingerprint())) {
                return "The wildcard disallows defined siblings, and the " +
                       "name is a permitted sibling. ";
            }

        }

        NamespaceUri uri = nn.getNamespaceUri();
        if (allowedNamespaces != null) {
            if (allowedNamespaces.contains(uri)) {
                return null;
            } else {
                return "The name is not in one of the permitted namespaces for the wildcard. ";
            }
        } else {
            if (disallowedNamespaces != null && disallowedNamespaces.contains(uri)) {
                // The wording depends on the set size: one entry gives "the disallowed namespace",
                // more give "one of the disallowed namespaces".
                return "The name is in " + (disallowedNamespaces.size() == 1 ? "the disallowed namespace" : "one of the disallowed namespaces") + " for the wildcard. ";
            } else {
                return null;
            }
        }
    }

    public boolean disallowsQName(int fingerprint) {
        return disallowedQNames != null && disallowedQNames.contains(fingerprint);
    }

    /**
     * Get the set of allowed namespaces, if there is a positive list of allowed namespaces.
     * @return the set of allowed namespaces, or null if there is no positive list
     */

    /*@Nullable*/ public Set<NamespaceUri> getAllowedNamespaces() {
        return allowedNamespaces;
    }

    /**
     * Get the recorded processContents attribute
     *
     * @return one of "strict", "lax", "skip"
     */

    public String getProcessContents() {
        return processContents;
    }

    /**
     * Set the processContents attribute of the wildcard declaration
     * @param process one of "strict", "lax", or "skip"
     */

    public void setProcessContents(String process) {
        processContents = process;
    }

    /**
     * Set the flag that indicates whether ##defined is present, disallowing element/attribute
     * names appearing as defined elements or attributes to be used in the namespace defined
     * by this wildcard
     * @param disallow the value of the flag
     */

    public void setDisallowDefinedNames(boolean disallow) {
        disallowsDefinedNames = disallow;
    }

    /**
     * Get the flag that indicates whether ##defined is present, disallowing element/attribute
     * names appearing as defined elements or attributes to be used in the namespace defined
     * by this wildcard
     * @return the value of the flag
     */

    public boolean isDisallowDefinedNames() {
        return disallowsDefinedNames;
    }

    /**
     * Set the flag that indicates whether ##definedSiblings is present, disallowing element/attribute
     * names appearing as defined siblings to be used in the namespace defined
     * by this wildcard.
     * @param disallow the value of the flag
     */

    public void setDisallowDefinedSiblings(boolean disallow) {
        disallowsDefinedSiblings = disallow;
    }

    /**
     * Get the flag that indicates whether ##definedSiblings is present, disallowing element/attribute
     * names appearing as defined siblings to be used in the namespace defined
     * by this wildcard.
     *
     * @return the value of the flag
     */

    public boolean isDisallowDefinedSiblings() {
        return disallowsDefinedSiblings;
    }

    /**
     * Add a disallowed QName to the set of disallowed QNames used in notQName attribute (e.g
     * ##local or a QName)
     * @param fingerprint the fingerprint of the disallowed name
     */

    public void addDisallowedQName(int fingerprint) {
        if (disallowedQNames == null) {
            disallowedQNames = new IntHashSet(10);
        }
        disallowedQNames.add(fingerprint);
    }

    /**
     * Determine whether the wildcard disallows a particular name if it appears in the target namespace
     * @param fingerprint the name in question
     * @return true if the specified name is not in the allowed set
     */

    public boolean isDisallowedQName(int fingerprint) {
        return disallowedQNames != null && disallowedQNames.contains(fingerprint);
    }

    @Override
    public String toString() {
        StringBuilder fsb = new StringBuilder(64);

        if (disallowedNamespaces != null) {
            fsb.append("not{");
            appendNamespaces(disallowedNamespaces, fsb);
            fsb.append("}");
        } else if (allowedNamespaces != null) {
            fsb.append("anyOf{");
            appendNamespaces(allowedNamespaces, fsb);
            fsb.append("}");
        } else {
            fsb.append("any");
        }

        // The text is for display only. It reports how many names are excluded but not which ones,
        // and ##defined is not shown.
        if (disallowsDefinedSiblings && disallowedQNames != null) {
            fsb.append(" except defined siblings and other specific names");
        } else if (disallowsDefinedSiblings) {
            fsb.append(" except defined siblings");
        } else if (disallowedQNames != null) {
            int nr = disallowedQNames.size();
            if (nr == 1) {
                fsb.append(" except one specific name");
            } else {
                fsb.append(" except " + nr + " specific names");
            }
        }

        return fsb.toString();
    }

    private void appendNamespaces(Set<NamespaceUri> namespaces, StringBuilder fsb) {
        if (namespaces == null) {
            return;
        }
        Iterator<NamespaceUri> iter = namespaces.iterator();
        boolean first = true;
        while (iter.hasNext()) {
            if (first) {
                first = false;
            } else {
                fsb.append(' ');
            }
            NamespaceUri s = iter.next();
            // The empty namespace is written as "##local", matching the schema keyword.
            fsb.append(s.isEmpty() ? "##local" : s);
        }
    }

    private String listOfNamespaces(Set<NamespaceUri> namespaces) {
        if (namespaces == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(64);
        appendNamespaces(namespaces, sb);
        return sb.toString();
    }

    /**
     * Test whether the wildcard is a valid restriction of a given base wildcard
     * @param sup the base wildcard: the caller checks this is non-null
     * @param pool the NamePool
     * @return true if every name matched by this wildcard is also matched by the base wildcard
     */

    public boolean isSubset(Wildcard sup, NamePool pool) {

        // Subset means every name this wildcard matches is also matched by sup. The namespace sets
        // are compared first, then the names that sup excludes individually.
        if (!isNamespaceSubset(sup)) {
            return false;
        }

        // Any name that sup forbids by notQName must also be excluded here if its namespace is one
        // this wildcard accepts. Otherwise this wildcard admits a name the base rejects.
        if (sup.disallowedQNames != null) {
            IntIterator it = sup.disallowedQNames.iterator();
            while (it.hasNext()) {
                int fp = it.next();
                NamespaceUri uri = pool.getURI(fp);
                if (matches(uri) && !disallowsQName(fp)) {
                    return false;
                }
            }
        }

        // If the base has ##defined, the restriction must have it too. The reverse is not
        // required, since adding ##defined only narrows the set.
        if (sup.disallowsDefinedNames && !this.disallowsDefinedNames) {
            return false;
        }

        return true;
    }

    private boolean isNamespaceSubset(Wildcard sup) {
        // Each branch pairs one form of sup with one form of this. For example, this anyOf{a}
        // against sup not{b} is a subset because {a} and {b} are disjoint.
        if (sup.allowedNamespaces == null && sup.disallowedNamespaces == null) {
            return true;
        } else if (sup.allowedNamespaces != null && this.allowedNamespaces != null) {
            return sup.allowedNamespaces.containsAll(this.allowedNamespaces);
        } else if (this.allowedNamespaces != null && sup.disallowedNamespaces != null) {
            return Collections.disjoint(this.allowedNamespaces, sup.disallowedNamespaces);
        } else if (sup.disallowedNamespaces != null && this.disallowedNamespaces != null) {
            // not{a b} is a subset of not{a}, because excluding more namespaces matches fewer
            // names.
            return this.disallowedNamespaces.containsAll(sup.disallowedNamespaces);
        } else {
            // This is reached when this is ##any or a not-list and sup is a positive list, since a
            // finite list cannot cover an unbounded set.
            return false;
        }
    }


    public boolean overlaps(Wildcard other) {
        // Only namespaces are compared here. notQName and ##defined rules never make two wildcards
        // disjoint in this test.
        if (this.allowedNamespaces == null && this.disallowedNamespaces == null) {
            return true; // this is ##any, so must overlap
        }
        if (other.allowedNamespaces == null && other.disallowedNamespaces == null) {
            return true; // other is ##any
        }

        if (this.disallowedNamespaces != null && other.disallowedNamespaces != null) {
            return true; // always overlap
        }
        if (this.disallowedNamespaces != null && other.allowedNamespaces != null) {
            // A not-list and a positive list overlap unless every listed namespace is excluded.
            // For example, not{a} against anyOf{a b} overlaps on b.
            return !this.disallowedNamespaces.containsAll(other.allowedNamespaces);
        }
        if (other.disallowedNamespaces != null && this.allowedNamespaces != null) {
            return !other.disallowedNamespaces.containsAll(this.allowedNamespaces);
        }
        if (this.allowedNamespaces != null && other.allowedNamespaces != null) {
            return !Collections.disjoint(this.allowedNamespaces, other.allowedNamespaces);
        }
        return true;
    }


    /**
     * Determine whether one process contents value is no stronger than the other
     * @param str1 the first process contents
     * @param str2 the second process contents
     * @return true if the first process contents gives at most as much checking as the
     * second
     */

    public static boolean isNotStronger(String str1, String str2) {
        // Each keyword's position in this string gives its rank: "skip" is at 0, "lax" at 5 and
        // "strict" at 9. A value not in the string gets -1, so it ranks below "skip".
        String ranking = "skip lax strict";
        int r1 = ranking.indexOf(str1);
        int r2 = ranking.indexOf(str2);
        return r1 <= r2;
    }

    /**
     * Determines whether one Wildcard is stronger than another, based on the processContents value. The ordering is
     * skip < lax < strict.
     * @param other The other wildcard to be compared with this one
     * @return an integer less than 0 if this wildcard is weaker than the other; 0 if their strengths are equal;
     * greater than 0 if this wildcard is stronger
     */
    public int compareStrength(Wildcard other) {
        // The same ranking string as isNotStronger, so the order is skip (0) < lax (5) < strict
        // (9). Only the sign of the result carries meaning.
        String ranking = "skip lax strict";
        int r1 = ranking.indexOf(this.processContents);
        int r2 = ranking.indexOf(other.processContents);
        return Integer.compare(r1, r2);
    }

    /**
     * Compute the intersection of two wildcards
     * @param wat1 the first wildcard
     * @param wat2 the second wildcard
     * @param pool the namepool
     * @return the intersection of the two wildcards, that is, the wildcard matching all QNames matched by both
     * the input wildcards
     */

    public static Wildcard makeIntersection(Wildcard wat1, Wildcard wat2, NamePool pool) {
        // The intersection takes processContents and the locator from wat1 only; wat2's values for
        // these are dropped.
        Set<NamespaceUri> allowed1 = wat1.getAllowedNamespaces();
        Set<NamespaceUri> allowed2 = wat2.getAllowedNamespaces();
        Set<NamespaceUri> disallowed1 = wat1.getDisallowedNamespaces();
        Set<NamespaceUri> disallowed2 = wat2.getDisallowedNamespaces();

        Wildcard result = new Wildcard();
        result.setConfiguration(wat1.getConfiguration());
        result.setProcessContents(wat1.getProcessContents());
        result.setLocator(wat1);

        // Namespace constraints

        if (allowed1 != null && allowed2 != null) {
            result.allowedNamespaces = intersection(allowed1, allowed2);
        } else if (disallowed1 != null && disallowed2 != null) {
            // Two not-lists combine by union: a name must avoid both lists to be matched by both
            // wildcards.
            result.disallowedNamespaces = union(disallowed1, disallowed2);
        } else if (allowed1 == null && disallowed1 == null) {
            result.allowedNamespaces = allowed2;
            result.disallowedNamespaces = disallowed2;
        } else if (allowed2 == null && disallowed2 == null) {
            result.allowedNamespaces = allowed1;
            result.disallowedNamespaces = disallowed1;
        } else if (allowed1 != null && disallowed2 != null) {
            // anyOf{a b} intersected with not{b} gives anyOf{a}.
            result.allowedNamespaces = difference(allowed1, disallowed2);
        } else if (allowed2 != null && disallowed1 != null) {
            result.allowedNamespaces = difference(allowed2, disallowed1);
        } else {
            throw new IllegalStateException("Invalid wildcard");
        }

        // An empty not-list is normalized to null so that it reads as ##any rather than as an
        // unused empty exclusion.
        if (result.disallowedNamespaces != null && result.disallowedNamespaces.isEmpty()) {
            result.disallowedNamespaces = null;
        }

        // notQName namespaceConstraints

        if (wat1.disallowedQNames != null) {
            IntIterator it = wat1.disallowedQNames.iterator();
            while (it.hasNext()) {
                int fp = it.next();
                NamespaceUri uri = pool.getURI(fp);
                if (wat2.matches(uri)) {
                    result.addDisallowedQName(fp);
                }
            }
        }
        if (wat2.disallowedQNames != null) {
            IntIterator it = wat2.disallowedQNames.iterator();
            while (it.hasNext()) {
                int fp = it.next();
                NamespaceUri uri = pool.getURI(fp);
                if (wat1.matches(uri)) {
                    result.addDisallowedQName(fp);
                }
            }
        }

        // For an intersection, ##defined from either side applies. For a union (line 651), both
        // sides must have it.
        if (wat1.disallowsDefinedNames || wat2.disallowsDefinedNames) {
            result.disallowsDefinedNames = true;
        }

        return result;

    }

    /**
     * Compute the union of two wildcards
     * @param wat1 the first wildcard
     * @param wat2 the second wildcard
     * @return the union of the two wildcards, that is, the wildcard matching all QNames matched by either
     * of the input wildcards
     */

    public static Wildcard makeUnion(Wildcard wat1, Wildcard wat2, NamePool pool) {
        Set<NamespaceUri> allowed1 = wat1.getAllowedNamespaces();
        Set<NamespaceUri> allowed2 = wat2.getAllowedNamespaces();
        Set<NamespaceUri> disallowed1 = wat1.getDisallowedNamespaces();
        Set<NamespaceUri> disallowed2 = wat2.getDisallowedNamespaces();

        Wildcard result = new Wildcard();
        result.setConfiguration(wat1.getConfiguration());
        result.setProcessContents(wat1.getProcessContents());
        result.setLocator(wat1);

        // Two positive lists give the union of their namespaces. Two not-lists give their
        // intersection, because only namespaces that both exclude stay excluded.
        if (allowed1 != null && allowed2 != null) {
            result.allowedNamespaces = union(allowed1, allowed2);
        } else if (disallowed1 != null && disallowed2 != null) {
            result.disallowedNamespaces = intersection(disallowed1, disallowed2);
        } else if (allowed1 == null && disallowed1 == null) {
            result.allowedNamespaces = null;
            result.disallowedNamespaces = null;
        } else if (allowed2 == null && disallowed2 == null) {
            result.allowedNamespaces = null;
            result.disallowedNamespaces = null;
        } else if (allowed1 != null && disallowed2 != null) {
            // anyOf{a} united with not{a b} gives not{b}.
            result.disallowedNamespaces = difference(disallowed2, allowed1);
        } else if (allowed2 != null && disallowed1 != null) {
            result.disallowedNamespaces = difference(disallowed1, allowed2);
        } else {
            throw new IllegalStateException("Invalid wildcard");
        }

        if (result.disallowedNamespaces != null && result.disallowedNamespaces.isEmpty()) {
            result.disallowedNamespaces = null;
        }

        // A name stays disallowed in the union only if the other wildcard also rejects it, either
        // by namespace or by its own notQName list.
        if (wat1.disallowedQNames != null) {
            IntIterator it = wat1.disallowedQNames.iterator();
            while (it.hasNext()) {
                int fp = it.next();
                NamespaceUri uri = pool.getURI(fp);
                if (!wat2.matches(uri) || wat2.disallowsQName(fp)) {
                    result.addDisallowedQName(fp);
                }
            }
        }

        if (wat2.disallowedQNames != null) {
            IntIterator it = wat2.disallowedQNames.iterator();
            while (it.hasNext()) {
                int fp = it.next();
                NamespaceUri uri = pool.getURI(fp);
                if (!wat1.matches(uri) || wat1.disallowsQName(fp)) {
                    result.addDisallowedQName(fp);
                }
            }
        }

        if (wat1.disallowsDefinedNames && wat2.disallowsDefinedNames) {
            result.disallowsDefinedNames = true;
        }

        return result;
    }

    private static Set<NamespaceUri> union(Set<NamespaceUri> a, Set<NamespaceUri> b) {
        // The sizes of the two inputs are added to set the initial capacity. The result is always
        // a new set, so the input sets are never changed.
        Set<NamespaceUri> result = new HashSet<>(a.size() + b.size());
        result.addAll(a);
        result.addAll(b);
        return result;
    }

    private static Set<NamespaceUri> intersection(Set<NamespaceUri> a, Set<NamespaceUri> b) {
        Set<NamespaceUri> result = new HashSet<>();
        for (NamespaceUri s : a) {
            if (b.contains(s)) {
                result.add(s);
            }
        }
        return result;
    }

    private static Set<NamespaceUri> difference(Set<NamespaceUri> a, Set<NamespaceUri> b) {
        Set<NamespaceUri> result = new HashSet<>();
        for (NamespaceUri s : a) {
            if (!b.contains(s)) {
                result.add(s);
            }
        }
        return result;
    }

    /**
     * Serialize a schema component to a type expressed in the Saxon schema model
     *
     * @param serializer Output destination to which the type definition is to be delivered
     */
    @Override
    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("wildcard");
        serializer.emitAttribute("id", serializer.getId(this, true));
        serializer.emitAttribute( "processContents", getProcessContents());
        if (allowedNamespaces == null) {
            if (disallowedNamespaces == null) {
                serializer.emitAttribute("constraint", "any");
            } else {
                serializer.emitAttribute("constraint", "not");
                serializer.emitAttribute("namespaces", listOfNamespaces(disallowedNamespaces));
            }
        } else {
            serializer.emitAttribute("constraint", "enumeration");
            serializer.emitAttribute("namespaces", listOfNamespaces(allowedNamespaces));
        }

        // Each entry is followed by a space. The final trailing space is removed at line 726, and
        // the attribute is emitted only if at least one entry was written.
        StringBuilder disallowedNames = new StringBuilder(100);
        if (disallowsDefinedNames) {
            disallowedNames.append("##defined ");
        }
        if (disallowsDefinedSiblings) {
            disallowedNames.append("##definedSibling ");
        }
        if (disallowedQNames != null && !disallowedQNames.isEmpty()) {
            NamePool pool = getConfiguration().getNamePool();
            IntIterator intit = disallowedQNames.iterator();
            while (intit.hasNext()) {
                int nc = intit.next();
                String name = pool.getClarkName(nc);
                disallowedNames.append(name);
                disallowedNames.append(' ');
            }

        }
        if (disallowedNames.length() > 0) {
            disallowedNames.setLength(disallowedNames.length() - 1);
            serializer.emitAttribute("notQName", disallowedNames.toString());
        }
        serializer.endElement();
    }

    /**
     * Get a function that can be called to get the component using the saxon:schema-component()
     * function
     *
     * @return the function item representing this component
     */
    @Override
    public FunctionItem getComponentAsFunction() {
        final Wildcard thisWildcard = this;
        // The first argument selects a property by its string key. Unknown keys return an empty
        // sequence instead of raising an error.
        CallableDelegate callable = new CallableDelegate((context, arguments) -> {
            String key = arguments[0].head().getStringValue();
            switch (key) {
                case "class":
                    return StringValue.bmp("Wildcard");
                case "implementation":
                    return new ObjectValue<>(thisWildcard);
                case "namespace constraint":
                    // The nested function describes the namespace constraint. It reads the fields
                    // live at each call, so later changes to this wildcard are reflected.
                    CallableDelegate constraintFunction = new CallableDelegate((_context, _arguments) -> {
                        String key1 = _arguments[0].head().getStringValue();
                        switch (key1) {
                            case "class":
                                return StringValue.bmp("Namespace Constraint");
                            case "variety":
                                if (allowsAny()) {
                                    return StringValue.bmp("any");
                                } else if (allowedNamespaces != null) {
                                    return StringValue.bmp("enumeration");
                                } else {
                                    return StringValue.bmp("not");
                                }
                            case "namespaces":
                                if (allowsAny()) {
                                    return EmptySequence.getInstance();
                                } else {
                                    // When the wildcard is not ##any, exactly one of the two sets
                                    // is in use, and the positive list takes priority, as it does
                                    // in matches().
                                    Set<NamespaceUri> namespaces = allowedNamespaces != null ? allowedNamespaces : disallowedNamespaces;
                                    List<AtomicValue> uriList = new ArrayList<>(namespaces.size());
                                    for (NamespaceUri ns : namespaces) {
                                        uriList.add(new AnyURIValue(ns.toUnicodeString()));
                                    }
                                    return new AtomicArray(uriList);
                                }
                            case "disallowed names":
                                List<AtomicValue> disallowedList = new ArrayList<>();
                                if (disallowsDefinedNames) {
                                    disallowedList.add(StringValue.bmp("defined"));
                                }
                                if (disallowsDefinedSiblings) {
                                    disallowedList.add(StringValue.bmp("definedSiblings"));
                                }
                                if (disallowedQNames != null) {
                                    NamePool pool = getConfiguration().getNamePool();
                                    IntIterator iter = disallowedQNames.iterator();
                                    while (iter.hasNext()) {
                                        int fp = iter.next();
                                        NamespaceUri uri = pool.getURI(fp);
                                        String local = pool.getLocalName(fp);
                                        // Each name is rebuilt from its fingerprint using an empty
                                        // prefix, because the pool gives only the URI and local
                                        // name.
                                        QNameValue value = new QNameValue("", uri, local);
                                        disallowedList.add(value);
                                    }
                                }
                                return new AtomicArray(disallowedList);
                            default:
                                return EmptySequence.getInstance();
                        }
                    });
                    return new CallableFunction(1, constraintFunction,
                                                SpecificFunctionType.COMPONENT_FUNCTION_TYPE);
                case "process contents":
                    return new StringValue(getProcessContents());
                default:
                    return EmptySequence.getInstance();
            }
        });
        return new CallableFunction(1, callable, SpecificFunctionType.COMPONENT_FUNCTION_TYPE);
    }
}
