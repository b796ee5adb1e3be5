package com.welromex.ee.validate;

import net.sf.saxon.event.CommentStripper;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sink;
import net.sf.saxon.event.TeeOutputter;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.tree.tiny.TinyNodeImpl;
import net.sf.saxon.tree.tiny.TinyTree;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaType;

/**
 * Component responsible for building a temporary tree for use in evaluating assertions.
 * This class may alter the schema type annotations of the new tree if its ancestor elements were
 * copied from an input tree in which they may have been validated.
 */
public class AssertionTreeBuilder extends TeeOutputter {

    /**
     * This is a discarding destination that is kept so the tee can revert to it when no assertion
     * tree is being built.
     */
    private final Sink sink;
    private final boolean retainComments;

    private TinyBuilder builder;

    public AssertionTreeBuilder(Receiver next, boolean retainComments) {
        // The second branch of the tee starts out discarding events until activate() is called.
        super(next, new Sink(next.getPipelineConfiguration()));
        this.sink = (Sink)getSecondDestination();
        this.retainComments = retainComments;
    }

    public void activate(TinyBuilder builder) {
        this.builder = builder;
        // Comments are removed on the way into the assertion tree unless they were asked to be
        // kept.
        setSecondDestination(retainComments ? builder : new CommentStripper(builder));
    }

    public void deactivate() {
        this.builder = null;
        setSecondDestination(sink);
    }

    /**
     * Mark the most recently added node and all its ancestors with the type annotation xs:anyType
     */
    void markAncestorNodesUntyped() {
        if (builder != null) {
            TinyTree tree = builder.getTree();
            // This is the node most recently added to the tree. The loop then climbs parent links
            // to the root, so every ancestor is re-annotated.
            TinyNodeImpl last = tree.getNode(tree.getNumberOfNodes() - 1);
            SchemaType[] typeArray = tree.getTypeArray();
            // If the tree has no type array, the nodes are already untyped, so no changes are
            // made.
            if (typeArray != null) {
                while (last != null) {
                    typeArray[last.getNodeNumber()] = AnyType.getInstance();
                    last = last.getParent();
                }
            }
        }
    }


}
