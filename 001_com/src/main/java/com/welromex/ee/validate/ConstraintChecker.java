package com.welromex.ee.validate;

import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.IdentityConstraint;
import com.welromex.ee.schema.IdentityConstraintReference;
import com.welromex.ee.schema.KeyRef;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.trans.XPathException;

/**
 * The ConstraintChecker checks the identity constraints (xs:unique, xs:key and xs:keyref) of
 * the elements in the validated stream. It receives the validated events, and when an element
 * whose declaration has identity constraints starts, it registers a watch for the selector of
 * each constraint, anchored at that element. The selector watches in turn register watches for
 * the fields of each selected node, collect the field values into rows and check them; the
 * watches are closed, and keyrefs resolved, when the element ends.
 * <p/>
 * The declaration governing each element is notified by the validator that chose it, just
 * before the start tag is passed on.
 */

public class ConstraintChecker extends WatchManager {

    private ValidationContext validationContext;
    private ElementDecl pendingDeclaration;

    /**
     * The watches for xs:key and xs:unique constraints that are currently active, so that
     * keyrefs can be connected to them
     */
    private final List<ActiveWatch<KeySelectorWatch>> activeKeys = new ArrayList<>();

    /**
     * The watches for xs:keyref constraints that are currently active
     */
    private final List<ActiveWatch<RefSelectorWatch>> activeRefs = new ArrayList<>();

    /**
     * Create a ConstraintChecker
     *
     * @param pipe the pipeline configuration
     */

    public ConstraintChecker(PipelineConfiguration pipe) {
        super(pipe);
    }

    /**
     * Set the validation context, through which errors are reported
     *
     * @param context the validation context
     */

    public void setValidationContext(ValidationContext context) {
        this.validationContext = context;
    }

    /**
     * Get the validation context
     *
     * @return the validation context
     */

    public ValidationContext getValidationContext() {
        return validationContext;
    }

    /**
     * Say which element declaration governs the element whose start tag is about to arrive
     *
     * @param decl the element declaration, or null if the element has none
     */

    public void setPendingDeclaration(ElementDecl decl) {
        this.pendingDeclaration = decl;
    }

    /**
     * Register the selector watches for the identity constraints of the element now starting
     *
     * @throws XPathException if a constraint cannot be found
     */

    @Override
    protected void addPrearrangedWatches() throws XPathException {
        ElementDecl decl = pendingDeclaration;
        // The declaration is cleared before use so that it applies to exactly one start tag, and
        // an element without a declaration cannot pick up the previous one.
        pendingDeclaration = null;
        if (decl == null) {
            return;
        }
        List<IdentityConstraintReference> constraints = decl.getIdentityConstraints();
        if (constraints == null || constraints.isEmpty()) {
            return;
        }
        // Each watch records the depth at which it was registered, so that endElement can later
        // drop the watches anchored at this element.
        int depth = getDepth();
        for (IdentityConstraintReference ref : constraints) {
            IdentityConstraint constraint = ref.getTarget();
            if (constraint instanceof KeyRef) {
                RefSelectorWatch watch = new RefSelectorWatch(this, (KeyRef) constraint);
                addWatch(watch, true);
                activeRefs.add(new ActiveWatch<>(watch, depth));
                Object target = ((KeyRef) constraint).getTarget();
                // Keys and keyrefs are linked in both directions because either one may be
                // registered first, whether on the same element or on an ancestor.
                for (ActiveWatch<KeySelectorWatch> key : activeKeys) {
                    // Constraints are matched by identity, not by name.
                    if (key.watch.getIdentityConstraint() == target) {
                        key.watch.addKeyRef(watch);
                    }
                }
            } else {
                KeySelectorWatch watch = new KeySelectorWatch(this, constraint);
                addWatch(watch, true);
                activeKeys.add(new ActiveWatch<>(watch, depth));
                for (ActiveWatch<RefSelectorWatch> refWatch : activeRefs) {
                    // The cast holds because activeRefs only ever receives watches built from a
                    // KeyRef.
                    Object target = ((KeyRef) refWatch.watch.getIdentityConstraint()).getTarget();
                    if (target == constraint) {
                        watch.addKeyRef(refWatch.watch);
                    }
                }
            }
        }
    }

    /**
     * At the end of an element, forget the watches that were anchored at it
     */

    @Override
    public void endElement() throws XPathException {
        super.endElement();
        // The depth is read after super.endElement has processed the end tag. Entries anchored
        // deeper than that depth are dropped, so a keyref can no longer be linked to a key whose
        // scope has closed.
        int depth = getDepth();
        discardBelow(activeKeys, depth);
        discardBelow(activeRefs, depth);
    }

    private static <W> void discardBelow(List<ActiveWatch<W>> list, int depth) {
        for (Iterator<ActiveWatch<W>> it = list.iterator(); it.hasNext(); ) {
            if (it.next().depth > depth) {
                it.remove();
            }
        }
    }

    /**
     * A watch together with the depth of the element at which it is anchored
     */

    private static class ActiveWatch<W> {
        final W watch;
        final int depth;

        ActiveWatch(W watch, int depth) {
            this.watch = watch;
            this.depth = depth;
        }
    }
}
