package com.welromex.ee.validate;

import com.welromex.ee.schema.AttributeDecl;

import java.util.Optional;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.pattern.SchemaNodeTest;
import net.sf.saxon.tree.tiny.NodeVectorTree;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.UType;
import net.sf.saxon.z.IntPredicateProxy;
import net.sf.saxon.z.IntSet;
import net.sf.saxon.z.IntSetPredicate;
import net.sf.saxon.z.IntSingletonSet;

/**
 * An object representing an XSD schema-attribute() test in a pattern.
 */

public class SchemaAttributeTest extends NodeTest implements SchemaNodeTest {

    private final Configuration config;
    private final AttributeDecl declaration;
    private final SimpleType requiredType;

    /**
     * Construct a SchemaAttributeTest.
     *
     * @param attributeDecl the schema declaration of the attribute that can match this test
     * @throws net.sf.saxon.type.MissingComponentException if the attribute declaration is not available in the schema
     */

    public SchemaAttributeTest(AttributeDecl attributeDecl) throws MissingComponentException {
        config = attributeDecl.getConfiguration();
        declaration = attributeDecl;
        // The type is read once here, and every match compares the node's annotation against it.
        requiredType = attributeDecl.getType();
    }


    @Override
    public StructuredQName getNodeName() {
        return declaration.getComponentName();
    }

    /**
     * Get the corresponding {@link UType}: a UType indicating the types of nodes that this
     * NodeTest can possibly match
     */

    @Override
    public UType getUType() {
        return UType.ATTRIBUTE;
    }

    /**
     * Test whether this node test is satisfied by a node with the given kind, name and annotation.
     *
     * @param nodeKind   The type of node to be matched
     * @param name       identifies the expanded name of the node to be matched.
     * @param annotation The actual content type of the node
     * @return true if the node matches this node-test
     */
    @Override
    public boolean matches(int nodeKind, NodeName name, SchemaType annotation) {
        if (nodeKind != Type.ATTRIBUTE) {
            return false;
        }
        // When the name has a fingerprint, a number comparison is enough; otherwise the namespace
        // URI and local name are compared as strings.
        if (name.hasFingerprint()) {
            if (name.getFingerprint() != declaration.getFingerprint()) {
                return false;
            }
        } else {
            if (!name.hasURI(declaration.getTargetNamespace()) ||
                    !name.getLocalPart().equals(declaration.getName())) {
                return false;
            }
        }

        // The name alone is not enough: the annotation must be the declared type or derived from
        // it.
        return SchemaElementTest.matchesAnnotation(requiredType, annotation, config.getTypeHierarchy());
    }


    /**
     * Get a predicate that matches nodes in the given tree by node number.
     * This implementation matches no nodes.
     *
     * @param treeInfo the tree containing the nodes
     * @return a predicate that is always false
     */

    @Override
    public IntPredicateProxy getMatcher(NodeVectorTree treeInfo) {
        // Matching by node number never succeeds for this test, whatever the tree.
        return IntSetPredicate.ALWAYS_FALSE;
    }

    /**
     * Test whether this SchemaNodeTest matches a given Node.
     *
     * @param node the node to be tested
     * @return true if the node matches the NodeTest, false otherwise
     */

    @Override
    public boolean test(NodeInfo node) {
        // This test follows the same two paths as matches(int, NodeName, SchemaType), choosing the
        // fingerprint path when the node has one.
        if (node.hasFingerprint()) {
            return node.getNodeKind() == Type.ATTRIBUTE && node.getFingerprint() == declaration.getFingerprint() &&
                    SchemaElementTest.matchesAnnotation(requiredType, node.getSchemaType(), config.getTypeHierarchy());
        } else {
            return node.getNodeKind() == Type.ATTRIBUTE &&
                    node.getNamespaceUri().equals(declaration.getTargetNamespace()) &&
                    node.getLocalPart().equals(declaration.getName()) &&
                    SchemaElementTest.matchesAnnotation(requiredType, node.getSchemaType(), config.getTypeHierarchy());
        }
    }

    /**
     * Get the default priority of this NodeTest when used as a Pattern
     */

    @Override
    public final double getDefaultPriority() {
        return 0.25;
    }

    /**
     * Get the kind of node matched by this test
     */

    @Override
    public int getPrimitiveType() {
        return Type.ATTRIBUTE;
    }

    /**
     * Get the set of node names allowed by this NodeTest
     */

    @Override
    public Optional<IntSet> getRequiredNodeNames() {
        // Only the declaration's own name can match, so the required names are a single
        // fingerprint.
        return Optional.of(new IntSingletonSet(declaration.getFingerprint()));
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
        return "schema-attribute(" + declaration.getComponentName().getEQName() + ')';
    }

    /**
     * Get a hashCode to support equals(): the hashCode is the fingerprint of the
     * attribute declaration
     */

    @Override
    public int hashCode() {
        // Equal tests share one declaration and therefore one fingerprint, which keeps hashCode
        // consistent with equals().
        return declaration.getFingerprint();
    }

    /**
     * Determine whether two NodeTests are equal
     */

    @Override
    public boolean equals(Object other) {
        // Equality is identity of the declaration object, not equality of names.
        return other instanceof SchemaAttributeTest
                && ((SchemaAttributeTest) other).declaration == declaration;
    }

    /**
     * Get a string identifying this kind of node test. This is called only if the node type
     * is primitive, and is used mainly for diagnostics: it is the token following "self::" in
     * a path expression
     *
     * @return "NAS" (for NodeTest: the syntax is schema-attribute(ncname))
     */

    @Override
    public String getBasicAlphaCode() {
        return "NAS";
    }

    /**
     * Produce a message explaining why an item is not an instance of this node test
     */

    @Override
    public Optional<String> explainMismatch(Item item, TypeHierarchy th) {
        // A mismatch reported by the superclass takes precedence over the name and annotation
        // checks below.
        Optional<String> message = super.explainMismatch(item, th);
        if (message.isPresent()) {
            return message;
        }
        NodeInfo node = (NodeInfo) item;
        // The name is built with an empty prefix from the node's URI and local name, so it can be
        // compared with the declaration's name.
        StructuredQName name = new StructuredQName("", node.getNamespaceUri(), node.getLocalPart());
        if (!declaration.getComponentName().equals(name)) {
            return Optional.of("The supplied attribute has the wrong name");
        } else if (!SchemaElementTest.matchesAnnotation(requiredType, node.getSchemaType(), config.getTypeHierarchy())) {
            // An untyped atomic annotation is what an attribute keeps when it was not validated,
            // as LaxValidator does when it finds no declaration.
            if (node.getSchemaType() == BuiltInAtomicType.UNTYPED_ATOMIC) {
                return Optional.of("The supplied attribute has not been schema-validated");
            } else {
                return Optional.of("The supplied attribute has a non-matching type annotation (" + node.getSchemaType().getDisplayName() + ")");
            }
        }
        return Optional.empty();
    }
}
