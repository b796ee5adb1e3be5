package com.welromex.ee.update;

import com.welromex.ee.validate.InSituValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.MutableDocumentInfo;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.SameNameTest;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.Type;
import net.sf.saxon.z.IntHashMap;

/**
 * A PendingUpdateList represents an unordered collection of update-primitives.
 * At the end of a snapshot (updating expression evaluation or transform instruction)
 * the method apply() is called, and this results in all the updates being applied.
 *
 * The class PendingUpdateAction holds information about a single update action.
 */


public class PendingUpdateListImpl implements PendingUpdateList {

    /**
     * Keyed by apply phase, 0 to 6, matching the range that apply() walks; phase 6 is reserved for
     * put actions.
     */
    private final IntHashMap<List<PendingUpdateAction>> lists = new IntHashMap<>(7);
            // The lists of pending updates, indexed by apply phase

    private final Set<MutableNodeInfo> affectedTrees = new HashSet<>();

    /**
     * Each node may be renamed at most once per list; a second rename of the same node raises
     * XUDY0015.
     */
    private final Set<NodeInfo> renamedNodes = new HashSet<>();

    /**
     * Shared by whole-node replacements and attribute replacements, so replacing the same
     * attribute by either route counts as a conflict (XUDY0016).
     */
    private final Set<NodeInfo> replacedNodes = new HashSet<>();

    /**
     * A second replace-value on the same node raises XUDY0017.
     */
    private final Set<NodeInfo> replacedValueNodes = new HashSet<>();

    /**
     * Bindings that pending renames and inserts will create, keyed by target element. For
     * attribute actions the key is the owning element, so bindings from all of its attribute
     * updates are compared with one another.
     */
    private final Map<NodeInfo, NamespaceMap> newNamespaceBindings = new HashMap<>();

    /**
     * Each output URI may be used by only one put action (XUDY0031).
     */
    private final Set<String> putURIs = new HashSet<>();

    // We keep separate lists of attribute update actions because the order of evaluation depends on the
    // existence or otherwise of duplicate attribute names
    // Maps element node (inserted, renamed, or parent of inserted, renamed, deleted
    // or replaced attribute) to list of actions applied to its attributes
    private final Map<NodeInfo, List<PendingUpdateAction>> attributeActions = new HashMap<>();
    /**
     * Packages that contributed actions; apply() clears the key indexes held by each of them for
     * every changed document.
     */
    private final Set<PackageData> packages = new HashSet<>();

    /**
     * Add an action to the pending update list
     * @param action the action to be added
     */

    public void add(PendingUpdateAction action) throws XPathException {
        int phase = action.getApplyPhase();
        // The phase list is created even for actions that end up only in attributeActions, so
        // apply() may meet empty lists.
        if (lists.get(phase) == null) {
            lists.put(phase, new ArrayList<>(4));
        }
        if (action instanceof RenameAction) {
            // Check for a conflicting action on the same node
            boolean added = renamedNodes.add(action.getTargetNode());
            // The node is already in the set, so an earlier action renamed it.
            if (!added) {
                throw conflict("rename", "XUDY0015", action.getTargetNode());
            }

            // Check if the prefix-namespace mapping conflicts with one that we have already noted for the new name
            NodeName newName = ((RenameAction)action).getNewName();
            NamespaceBinding nsCode = new NamespaceBinding(newName.getPrefix(), newName.getNamespaceUri());
            NodeInfo targetNode = action.getTargetNode();
            int nodeKind = targetNode.getNodeKind();
            // An attribute rename is recorded against its parent element, so its namespace binding
            // is checked against that element and its name is counted in the duplicate-attribute
            // check.
            if (nodeKind == Type.ATTRIBUTE) {
                NodeInfo parent = targetNode.getParent();
                if (parent != null) {
                    addAttributeAction(parent, action);
                }
                targetNode = parent;
            } else if (nodeKind == Type.PROCESSING_INSTRUCTION) {
                // A processing-instruction name carries no namespace binding, so a null target
                // skips the check.
                targetNode = null;
            }
            checkForNamespaceConflict(targetNode, nodeKind, nsCode, action);
            // Renames of attributes that have a parent element are left out of the phase lists;
            // they are applied only in the per-element attribute pass.
            if (nodeKind != Type.ATTRIBUTE || targetNode == null) {
                lists.get(phase).add(action);
            }
        } else if (action instanceof ReplaceNodeAction) {
            // Check for a conflicting action on the same node
            boolean added = replacedNodes.add(action.getTargetNode());
            if (!added) {
                throw conflict("replace", "XUDY0016", action.getTargetNode());
            }
            lists.get(phase).add(action);
        } else if (action instanceof ReplaceAttributeAction) {
            NodeInfo element = action.getTargetNode();
            NodeInfo oldAtt = ((ReplaceAttributeAction)action).getOldAttribute();
            // Check for an ambiguous action on the same node: XUDY0016
            boolean added = replacedNodes.add(oldAtt);
            if (!added) {
                throw conflict("replace", "XUDY0016", oldAtt);
            }
            addAttributeAction(element, action);
            SameNameTest test = new SameNameTest(oldAtt);
            AttributeMap newAtts = ((ReplaceAttributeAction)action).getNewAttributes();
            for (AttributeInfo att : newAtts) {
                // A replacement that keeps the replaced attribute's name adds no new binding, so
                // only differently named replacements are checked.
                if (!test.matches(att.getNodeName().getStructuredQName())) {
                    // check if namespace code conflict with existing namespaces
                    NamespaceBinding nsBinding = new NamespaceBinding(
                            att.getNodeName().getPrefix(), att.getNodeName().getNamespaceUri());
                    checkForNamespaceConflict(element, Type.ATTRIBUTE, nsBinding, action);
                }
            }
        } else if (action instanceof ReplaceValueAction) {
            // Check for a conflicting action on the same node
            boolean added = replacedValueNodes.add(action.getTargetNode());
            if (!added) {
                throw conflict("replace the value of", "XUDY0017", action.getTargetNode());
            }
            lists.get(phase).add(action);
        } else if (action instanceof InsertAttributeAction) {
            NodeName name = ((InsertAttributeAction)action).getAttributeName();
            NamespaceBinding nsCode = new NamespaceBinding(name.getPrefix(), name.getNamespaceUri());
            NodeInfo targetNode = action.getTargetNode();
            addAttributeAction(targetNode, action);
            checkForNamespaceConflict(targetNode, Type.ATTRIBUTE, nsCode, action);
        } else if (action instanceof InsertAction) {
            lists.get(phase).add(action);
        } else if (action instanceof DeleteAction) {
            NodeInfo targetNode = action.getTargetNode();
            // Attribute deletions are deferred to the attribute pass, which runs them before the
            // renames and inserts on the same element, so those can reuse the freed names.
            if (targetNode.getNodeKind() == Type.ATTRIBUTE) {
                NodeInfo parent = targetNode.getParent();
                // A parentless attribute has no element to collect it under, so it is not recorded
                // at all.
                if (parent != null) {
                    addAttributeAction(parent, action);
                }
            } else {
                lists.get(phase).add(action);
            }
        } else if (action instanceof PutAction) {
            lists.get(phase).add(action);
        }
        packages.add(action.getOriginator().getPackageData());
    }

    private void addAttributeAction(NodeInfo element, PendingUpdateAction action) {
        List<PendingUpdateAction> actions = attributeActions.computeIfAbsent(element, k -> new ArrayList<>(2));
        actions.add(action);
        packages.add(action.getOriginator().getPackageData());
    }

    /**
     * Add an action to write a document (put action) to the pending update list
     * @param node the document node to be written
     * @param uri the output URI
     * @param originator the source expression (used for diagnostics)
     * @throws XPathException if the URI has previously been the target of another put action
     */
    @Override
    public void addPutAction(NodeInfo node, String uri, Expression originator) throws XPathException {
        // Check that this URI has not been used before
        if (!putURIs.add(uri)) {
            // Thrown before the action is built, so the duplicate never enters the list.
            throw new XPathException("Cannot put() two documents to the same URI (" + uri + ')')
                    .withErrorCode("XUDY0031")
                    .withLocation(originator.getLocation());
        }
        PutAction action = new PutAction(node, uri);
        action.setOriginator(originator);
        add(action);
    }

    /**
     * Test whether an insert or rename action would create a namespace binding that conflicted with others already
     * present or pending. This check can be established in advance, before the actions are actually performed.
     * @param targetNode the node that is the target of the action. If null, no check takes place. Otherwise, the
     *                   namespaces of this node are compared against those already notified.
     * @param nodeKind the kind of the node being named (element, or attribute for actions on attributes)
     * @param nsCode the proposed namespace binding, comprising prefix and namespace URI
     * @param action the action being checked, used for diagnostics
     * @throws XPathException if the proposed insert or rename action would create an inconsistency
     */

    private void checkForNamespaceConflict(
            /*@Nullable*/ NodeInfo targetNode,
            int nodeKind, NamespaceBinding nsCode, PendingUpdateAction action) throws XPathException {
        // Elements are always checked. An attribute with no prefix needs no namespace binding, so
        // it is skipped.
        if (targetNode != null && (nodeKind == Type.ELEMENT || !nsCode.getPrefix().isEmpty())) {
            // First, check against the namespace bindings already in the tree
            String prefix = nsCode.getPrefix();
            NamespaceUri uri = nsCode.getNamespaceUri();
            NamespaceMap map = targetNode.getAllNamespaces();
            NamespaceUri existingURI = map.getNamespaceUri(prefix);
            // An empty existing URI marks an undeclaration, not a binding, so it cannot conflict.
            if (existingURI != null && !existingURI.isEmpty() && !existingURI.equals(uri)) {
                throw new XPathException("An update action creates a namespace binding that conflicts with an existing namespace binding on the same target element")
                        .withErrorCode("XUDY0023")
                        .withLocation(action.getOriginator().getLocation());
            }
            NamespaceMap nsmap = newNamespaceBindings.get(targetNode);
            if (nsmap == null) {
                nsmap = NamespaceMap.of(prefix, uri);
                newNamespaceBindings.put(targetNode, nsmap);
            } else {
                // The same prefix bound to the same URI by two updates is allowed; only a
                // different URI raises XUDY0024.
                NamespaceUri existingUri = nsmap.getNamespaceUri(prefix);
                if (existingUri == null) {
                    nsmap = nsmap.put(prefix, uri);
                    newNamespaceBindings.put(targetNode, nsmap);
                } else if (!existingUri.equals(uri)) {
                    throw new XPathException("Two updates create conflicting namespace bindings on the same target node")
                            .withErrorCode("XUDY0024")
                            .withLocation(action.getOriginator().getLocation());
                }
            }
        }
    }

    private XPathException conflict(String action, String errorCode, NodeInfo node) {
        int kind = node.getNodeKind();
        String kindStr = NodeKindTest.describe(kind);
        if (kind == Type.ELEMENT) {
            kindStr = Err.wrap(node.getDisplayName(), Err.ELEMENT) + ' ' + kindStr;
        } else if (kind == Type.ATTRIBUTE) {
            kindStr = Err.wrap(node.getDisplayName(), Err.ATTRIBUTE) + ' ' + kindStr;
        }
        String msg =  "Update conflict: two attempts to " + action + " the same " + kindStr + " node";
        // A line number of -1 means the position is unknown, so the location text is omitted.
        if (node.getLineNumber() != -1) {
            msg += ". Node at line " + node.getLineNumber() + " of " + node.getSystemId();
        }
        return new XPathException(msg, errorCode);
    }

    /**
     * Final checks, for example on conflicting actions against attributes of the same element
     * @throws XPathException if an error is detected, for example if there are conflicting updates to
     * attributes with the same name
     */

    private void finalCheck() throws XPathException {
        // Check for conflicts between operations affecting attributes of the same element
        for (Map.Entry<NodeInfo, List<PendingUpdateAction>> e : attributeActions.entrySet()) {
            // Every key is an element from an attribute action; the cast assumes it belongs to a
            // mutable tree.
            MutableNodeInfo element = (MutableNodeInfo) e.getKey();
            checkAttributeActions(element, e.getValue());
            // Trees are recorded here, before any update runs, so the attribute pass and the later
            // index reset and validation both see them.
            affectedTrees.add((MutableNodeInfo)element.getRoot());
        }
    }

    /**
     * Apply the updates. The implementation simply iterates through the lists in turn, in order
     * of application phase. Within a phase, the updates are applied in an arbitrary order. The order will
     * not affect the outcome provided that all updates are sensible along the lines of "each update
     * independent of all other updates".
     * @param context the dynamic evaluation context
     * @param validationMode if strict or lax, provokes in-situ validation against the schema following
     *                   application of the updates.
     */

    @Override
    public synchronized void apply(XPathContext context, int validationMode) throws XPathException {
        // All conflict checks run before anything is changed, so a detected conflict leaves every
        // tree untouched.
        finalCheck();
        // Apply updates in phases, other than updates to attributes, which are applied later as a final phase.
        // However attribute updates are actioned once for each element affected
        for (int phase = 0; phase < 6; phase++) {
            Collection<PendingUpdateAction> actionList = lists.get(phase);
            if (actionList != null) {
                for (PendingUpdateAction action : actionList) {
                    action.apply(context, affectedTrees);
                }
            }
        }
        // Apply updates to attributes as a final pass for each element
        for (Map.Entry<NodeInfo, List<PendingUpdateAction>> e : attributeActions.entrySet()) {
            MutableNodeInfo element = (MutableNodeInfo) e.getKey();
            // An element removed in an earlier phase is skipped, together with all of its
            // attribute updates.
            if (!element.isDeleted()) {
                applyAttributeActions(element, e.getValue());
                affectedTrees.add((MutableNodeInfo)element.getRoot());
            }
        }
        // Apply any "put" actions, which must be done last
        Collection<PendingUpdateAction> list = lists.get(6);
        if (list != null) {
            for (PendingUpdateAction action : list) {
                action.apply(context, affectedTrees);
            }
        }
        // Clear the key indexes and other indexes of each changed document, so they are rebuilt at next use
        for (MutableNodeInfo root : affectedTrees) {
            // Only document roots hold indexes; key indexes are dropped for each package so they
            // are rebuilt at the next use.
            if (root instanceof MutableDocumentInfo) {
                for (PackageData packageData : packages) {
                    packageData.getKeyManager().clearDocumentIndexes(root.getTreeInfo());
                }
                ((MutableDocumentInfo) root).resetIndexes();
            }
        }
        // Validation runs once per affected tree, and only after all updates and puts are done.
        if (validationMode == Validation.STRICT || validationMode == Validation.LAX) {
            for (MutableNodeInfo root : affectedTrees) {
                InSituValidator validator = new InSituValidator(root, validationMode);
                validator.validate();
            }
        }
    }

    /**
     * Check for conflicting actions on the attributes of an element
     * @param element the element
     * @param actions the pending actions affecting attributes of that element
     * @throws XPathException if there are conflicting actions - specifically, actions
     * that would result in two attributes with the same name
     */

    private void checkAttributeActions(MutableNodeInfo element, List<PendingUpdateAction> actions) throws XPathException {
        Map<NodeName, Integer> names = new HashMap<>();
        AxisIterator attributes = element.iterateAxis(AxisInfo.ATTRIBUTE);
        NodeInfo att;
        while ((att = attributes.next()) != null) {
            // Each existing attribute starts with a count of 1; a final count above 1 means a
            // duplicate.
            names.put(NameOfNode.makeName(att), 1);
        }
        for (PendingUpdateAction action : actions) {
            if (action instanceof DeleteAction) {
                NodeName nameOfNode = NameOfNode.makeName(action.getTargetNode());
                int count = names.getOrDefault(nameOfNode, 0);
                // Counts never go below zero. For example, if existing @a is deleted twice and a
                // new @a is inserted, the count is 0 then 1, so no error.
                if (count > 0) {
                    names.put(nameOfNode, count-1);
                }
            } else if (action instanceof RenameAction) {
                NodeName nameOfNode = NameOfNode.makeName(action.getTargetNode());
                int count = names.getOrDefault(nameOfNode, 0);
                if (count > 0) {
                    names.put(nameOfNode, count-1);
                }
                // A rename both frees the old name and takes the new one, so swapping @a and @b
                // leaves each count at 1.
                nameOfNode = ((RenameAction) action).getNewName();
                count = names.getOrDefault(nameOfNode, 0);
                names.put(nameOfNode, count+1);
            } else if (action instanceof ReplaceAttributeAction) {
                NodeInfo target = ((ReplaceAttributeAction) action).getOldAttribute();
                NodeName nameOfNode = NameOfNode.makeName(target);
                int count = names.getOrDefault(nameOfNode, 0);
                if (count > 0) {
                    names.put(nameOfNode, count-1);
                }
                AttributeMap newNodes = ((ReplaceAttributeAction) action).getNewAttributes();
                for (AttributeInfo newAtt : newNodes) {
                    nameOfNode = newAtt.getNodeName();
                    count = names.getOrDefault(nameOfNode, 0);
                    names.put(nameOfNode, count+1);
                }
            } else if (action instanceof InsertAttributeAction) {
                NodeName nameOfNode = ((InsertAttributeAction) action).getAttributeName();
                int count = names.getOrDefault(nameOfNode, 0);
                names.put(nameOfNode, count+1);
            }
        }
        for (NodeName nn : names.keySet()) {
            int count = names.get(nn);
            // Raises XUDY0021, for example when @a exists and another @a is inserted without
            // deleting the first.
            if (count > 1) {
                throw new XPathException("After applying all updates, the element at " + Navigator.getPath(element) +
                                                 " would have " + (count == 2 ? "two" : count) +
                                                 " attributes named "
                                                 + nn.getStructuredQName().getEQName(),
                                         "XUDY0021");
            }
        }
    }

    /**
     * Apply updates to the attributes of a particular element
     * @param element the element
     * @param actions the list of updates affecting attributes of this element
     */

    private void applyAttributeActions(MutableNodeInfo element, List<PendingUpdateAction> actions) {
        // Deletions come first, then removal of replaced attributes, so the names they free are
        // available to the renames and additions that follow.
        for (PendingUpdateAction action : actions) {
            if (action instanceof DeleteAction) {
                ((MutableNodeInfo) action.getTargetNode()).delete();
            }
        }
        for (PendingUpdateAction action : actions) {
            if (action instanceof ReplaceAttributeAction) {
                NodeInfo target = ((ReplaceAttributeAction) action).getOldAttribute();
                ((MutableNodeInfo) target).delete();
            }
        }
        // In rare cases, renaming attributes can temporarily create two attributes with the same
        // name; such attributes are given a temporary name first and renamed again at the end.
        Map<MutableNodeInfo, NodeName> pendingRenames = null;

        for (PendingUpdateAction action : actions) {
            if (action instanceof RenameAction) {
                NodeName newName;
                NodeName nc = ((RenameAction)action).getNewName();
                // The new name may still be held by an attribute that is itself being renamed
                // away, as in a swap of @a and @b.
                if (element.getAttributeValue(nc.getNamespaceUri(), nc.getLocalPart()) != null) {
                    // conflict, use a temporary name and rename again after applying all other changes
                    int n = 1;
                    while (true) {
                        // Appends 1, 2, and so on to the local part until the name is unused. For
                        // example, @a renamed to b while @b exists becomes b1 for now.
                        String candidate = nc.getLocalPart() + n;
                        if (element.getAttributeValue(nc.getNamespaceUri(), candidate) == null) {
                            newName = new FingerprintedQName(nc.getPrefix(), nc.getNamespaceUri(), candidate);
                            break;
                        }
                        n++;
                    }
                    if (pendingRenames == null) {
                        pendingRenames = new HashMap<>();
                    }
                    pendingRenames.put((MutableNodeInfo) action.getTargetNode(), nc);
                    nc = newName;
                }

                ((MutableNodeInfo) action.getTargetNode()).rename(nc, ((RenameAction)action).isInheritNamespaces());
            }
        }

        // By now the attributes holding the final names have been renamed away, so b1 can become
        // b. The earlier duplicate check ensures the final names are distinct.
        if (pendingRenames != null) {
            for (Map.Entry<MutableNodeInfo, NodeName> e : pendingRenames.entrySet()) {
                e.getKey().rename(e.getValue(), true);
            }
        }

        for (PendingUpdateAction action : actions) {
            if (action instanceof ReplaceAttributeAction) {
                AttributeMap content = ((ReplaceAttributeAction) action).getNewAttributes();
                for (AttributeInfo newAtt : content) {
                    // Replacement attributes are added before inserted ones; checkAttributeActions
                    // has already ruled out name clashes between them.
                    element.addAttribute(
                            newAtt.getNodeName(), newAtt.getType(), newAtt.getValue(),
                            0, ((ReplaceAttributeAction)action).isInheritNamespaces());
                }
            }
        }
        for (PendingUpdateAction action : actions) {
            if (action instanceof InsertAttributeAction) {
                InsertAttributeAction insertAction = (InsertAttributeAction)action;
                element.addAttribute(
                        insertAction.getAttributeName(), insertAction.getNewTypeCode(),
                        insertAction.getNewStringValue(),
                        0, ((InsertAttributeAction)action).isInheritNamespaces());
            }
        }
        // Finally, the element loses its type annotation
        element.removeTypeAnnotation();
    }

    /**
     * Get the trees that may have been affected by the actions on this pending update list
     * @return the affected trees
     */

    @Override
    public Set<MutableNodeInfo> getAffectedTrees() {
        // Returns the live set, so later callers see trees added by apply().
        return affectedTrees;
    }

}
