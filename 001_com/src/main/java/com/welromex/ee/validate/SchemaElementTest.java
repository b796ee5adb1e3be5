package com.welromex.ee.validate;

import com.welromex.ee.schema.ElementDecl;

import java.util.Collection;
import java.util.HashMap;
import java.util.Optional;

import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.pattern.SchemaNodeTest;
import net.sf.saxon.tree.tiny.NodeVectorTree;
import net.sf.saxon.tree.tiny.TinyTree;
import net.sf.saxon.type.Affinity;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.UType;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.z.IntHashMap;
import net.sf.saxon.z.IntPredicateLambda;
import net.sf.saxon.z.IntPredicateProxy;
import net.sf.saxon.z.IntSet;
import net.sf.saxon.z.IntSetPredicate;

/**
 * An object representing an XSD schema-element() test in a pattern.
 */

public class SchemaElementTest extends NodeTest implements SchemaNodeTest {

    private final ElementDecl head;
    private final IntHashMap<ElementDecl> groupByFingerprint;
    private final HashMap<NodeName, ElementDecl> groupByName;
    private final SchemaType requiredType;

    /**
     * Construct an ItemType that tests for an element with a given SchemaElementDecl as its
     * head component.
     *
     * @param element the schema element declaration
     * @throws MissingComponentException if the element declaration is not available in the schema
     */

    public SchemaElementTest(ElementDecl element) throws MissingComponentException {
        // The head is kept even when it is abstract, because it gives the test its name, its hash
        // code and its equality.
        head = element;

        // Construct a subsidiary table allowing fast retrieval of element declarations,
        // including all the non-abstract elements in the substitution group

        Collection<ElementDecl> subsGroup = element.getSubstitutionGroupMembers();
        // Both maps hold only the non-abstract members; an abstract element never matches, while a
        // non-abstract member can match under either key.
        groupByFingerprint = new IntHashMap<>(subsGroup.size());
        groupByName = new HashMap<>(subsGroup.size());
        for (ElementDecl decl : subsGroup) {
            if (!decl.isAbstract()) {
                groupByFingerprint.put(decl.getFingerprint(), decl);
                // These keys carry an empty prefix, while lookups use the node's own NodeName.
                groupByName.put(new FingerprintedQName("", decl.getTargetNamespace(), decl.getName()), decl);
            }
        }
        // The head's type is reported by getContentType(), but each member is matched against its
        // own declared type.
        requiredType = element.getType();
    }

    /**
     * Get the declaration of the head element in the substitution group matched by this test
     *
     * @return the head element declaration
     */

    public ElementDecl getElementDeclaration() {
        return head;
    }


    @Override
    public StructuredQName getNodeName() {
        return head.getComponentName();
    }

    /**
     * Get the corresponding {@link UType}: a UType indicating the types of nodes that this
     * NodeTest can possibly match
     */

    @Override
    public UType getUType() {
        return UType.ELEMENT;
    }

    /**
     * Test whether this node test is satisfied by a node with the given kind, name and annotation.
     *
     * @param nodeKind   The type of node to be matched
     * @param name       identifies the expanded name of the node to be matched
     * @param annotation The actual content type of the node
     * @return true if the node matches this node-test
     */

    @Override
    public boolean matches(int nodeKind, NodeName name, SchemaType annotation) {
        if (nodeKind != Type.ELEMENT) {
            return false;
        }
        try {
            TypeHierarchy th = head.getConfiguration().getTypeHierarchy();
            if (name.hasFingerprint()) {
                int fp = name.getFingerprint();
                // Only the low 20 bits of the fingerprint are used for the lookup, so any higher
                // bits in the name code are ignored.
                ElementDecl decl = groupByFingerprint.get(fp & 0xfffff);
                return decl != null && matchesAnnotation(decl.getType(), annotation, th);
            } else {
                ElementDecl decl = groupByName.get(name);
                return decl != null && matchesAnnotation(decl.getType(), annotation, th);
            }
        } catch (MissingComponentException err) {
            // A type component that cannot be resolved is treated as no match rather than as an
            // error.
            return false;
        }
    }

    /**
     * Get a predicate that matches element nodes in the given tree by node number.
     * Nothing matches if the tree is untyped.
     *
     * @param treeInfo the tree containing the nodes
     * @return a predicate over node numbers in the tree
     */

    @Override
    public IntPredicateProxy getMatcher(final NodeVectorTree treeInfo) {
        // An untyped tree carries no annotations that could satisfy the type check, so nothing in
        // it matches.
        if (!treeInfo.isTyped()) {
            return IntSetPredicate.ALWAYS_FALSE;
        }
        final byte[] nodeKindArray = treeInfo.getNodeKindArray();
        final int[] nameCodeArray = treeInfo.getNameCodeArray();
        return IntPredicateLambda.of(nodeNr -> {
            // Only the low four bits of the node-kind byte hold the node kind.
            if ((nodeKindArray[nodeNr] & 0x0f) != Type.ELEMENT) {
                return false;
            }

            int fp = nameCodeArray[nodeNr] & 0xfffff;
            ElementDecl decl = groupByFingerprint.get(fp);
            try {
                // A nilled element matches only when the declaration of that particular member is
                // nillable, not the head's.
                return decl != null && (!((TinyTree) treeInfo).isNilled(nodeNr) || decl.isNillable()) &&
                        matchesAnnotation(decl.getType(), ((TinyTree) treeInfo).getSchemaType(nodeNr), decl.getConfiguration().getTypeHierarchy());
            } catch (MissingComponentException err) {
                return false;
            }
        });
    }


    /**
     * Test whether this SchemaNodeTest matches a given Node.
     *
     * @param node the node to be tested
     * @return true if the node matches the NodeTest, false otherwise
     */

    @Override
    public boolean test(NodeInfo node) {
        if (node.getNodeKind() != Type.ELEMENT) {
            return false;
        }
        // Substitution-group membership is found by expanded name; an element outside the group
        // gives null and so no match.
        ElementDecl decl = groupByName.get(NameOfNode.makeName(node));
        try {
            return (decl != null && (!node.isNilled() || decl.isNillable()) &&
                    matchesAnnotation(decl.getType(), node.getSchemaType(), decl.getConfiguration().getTypeHierarchy()));
        } catch (MissingComponentException err) {
            return false;
        }
    }

    /**
     * Test whether the actual type annotation matches the required type annotation. This
     * test is true if the required type is the same as, or subsumes, the actual type.
     *
     * @param required the required type annotation
     * @param actual   the actual type annotation on the node
     * @param th       the type hierarchy cache
     * @return true if the actual type matches the required type
     */

    public static boolean matchesAnnotation(SchemaType required,
                                            SchemaType actual, TypeHierarchy th) {
        // The checks are ordered so the two cases that match everything return before any
        // type-hierarchy lookup.
        int requiredType = required.getFingerprint();
        // a required type with fingerprint 572 matches any annotation
        if (requiredType == 572) {
            return true;
        }
        if (AnyType.getInstance().equals(required)) {
            return true;
        }
        Affinity rel = th.schemaTypeRelationship(required, actual);
        // The relation reads from required to actual: the actual type must be the same as the
        // required type or derived from it.
        return rel == Affinity.SAME_TYPE || rel == Affinity.SUBSUMES;
    }

    /**
     * Get the default priority of this NodeTest when used as a Pattern
     */

    @Override
    public final double getDefaultPriority() {
        return 0.25;
    }

    /**
     * Determine whether this node test is nillable, that is, whether the head element
     * declaration is nillable.
     *
     * @return true if the element test allows the nillable property
     */

    @Override
    public boolean isNillable() {
        return head.isNillable();
    }

    /**
     * Determine whether a particular element in the substitution group is nillable
     *
     * @param fingerprint identifies a possible member of the substitution group
     * @return true if the element test, as applied to this substitution group member, allows the nillable property
     */

    public boolean isNillable(int fingerprint) {
        ElementDecl decl = groupByFingerprint.get(fingerprint);
        // A fingerprint that is not in the group falls back to the head's nillability.
        return decl == null ? isNillable() : decl.isNillable();
    }

    /**
     * Get the fingerprint of the head element declaration
     */

    public int getHeadFingerprint() {
        return head.getFingerprint();
    }

    /**
     * Get the kind of node matched by this test
     */

    @Override
    public int getPrimitiveType() {
        return Type.ELEMENT;
    }

    /**
     * Get the set of node names allowed by this NodeTest
     */

    @Override
    public Optional<IntSet> getRequiredNodeNames() {
        // The key set contains only non-abstract members, so an abstract head's own name is absent
        // from it.
        return Optional.of(groupByFingerprint.keySet());
    }

    /**
     * Get the required type
     *
     * @return the required type of an element or attribute node
     */

    @Override
    public SchemaType getContentType() {
        return requiredType;
    }

    @Override
    public String toString() {
        return "schema-element(" + head.getComponentName().getEQName() + ')';
    }

    /**
     * Get a hashCode to support equals(): the hashCode is the fingerprint of the
     * head element declaration
     */

    @Override
    public int hashCode() {
        // The hash is the head's fingerprint, consistent with equals(), which compares the head by
        // identity.
        return head.getFingerprint();
    }

    /**
     * Determine whether two NodeTests are equal
     */

    @Override
    public boolean equals(Object other) {
        return other instanceof SchemaElementTest
                && ((SchemaElementTest) other).head == head;
    }

    /**
     * Get a string identifying this kind of node test. This is called only if the node type
     * is primitive, and is used mainly for diagnostics: it is the token following "self::" in
     * a path expression
     *
     * @return "NES"
     */

    @Override
    public String getBasicAlphaCode() {
        return "NES";
    }

    /**
     * Produce a message explaining why an item is not an instance of this node test
     */

    @Override
    public Optional<String> explainMismatch(Item item, TypeHierarchy th) {
        Optional<String> message = super.explainMismatch(item, th);
        if (message.isPresent()) {
            return message;
        }
        NodeInfo node = (NodeInfo) item;
        NodeName name = NameOfNode.makeName(node);
        try {
            ElementDecl decl = groupByName.get(name);
            if (decl == null) {
                return Optional.of("The supplied element is not in the substitution group of element " +
                        head.getDisplayName());
            } else if (!matchesAnnotation(decl.getType(), node.getSchemaType(), th)) {
                // An untyped annotation is reported as "not validated" rather than as a wrong
                // type.
                if (node.getSchemaType() == Untyped.getInstance()) {
                    return Optional.of("The supplied element has not been schema-validated");
                } else {
                    return Optional.of("The type annotation of the supplied element (" + decl.getType().getDescription() +
                            ") does not match the type for the global element declaration in the schema");
                }
            } else {
                return Optional.empty();
            }
        } catch (MissingComponentException err) {
            // When a type cannot be resolved, no explanation is offered.
            return Optional.empty();
        }
    }

}
