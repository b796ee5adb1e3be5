/*
 * Extends slot allocation to remember which LocalBinding received each slot number, and uses that
 * record when writing a stack frame to a Logger. allocateSlotNumber lets SlotManager pick the
 * number and then stores the binding under it. showStackFrame prints the focus, the local and
 * tunnel parameters, and each variable slot holding a value, adding the bound expression's text
 * for compiler-generated variables. Only the display path reads the recorded bindings.
 */
package com.welromex.ee.config;

import net.sf.saxon.expr.Assignation;
import net.sf.saxon.expr.LocalBinding;
import net.sf.saxon.expr.StackFrame;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ParameterSet;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.lib.Logger;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.z.IntHashMap;

/**
 * A SlotManager that also records the binding allocated to each slot, for use
 * when displaying the contents of a stack frame.
 */

public class SlotManagerEE extends SlotManager {

    /**
     * Keyed by slot number; null bindings are never stored, so lookups can return null, which the
     * instanceof test during display tolerates.
     */
    private IntHashMap<LocalBinding> bindings = new IntHashMap<LocalBinding>(); // debugging information; no purpose otherwise

    /**
     * Allocate a slot for a variable, and return the allocated slot
     *
     * @param qName   The qualified name of the variable
     * @param binding the Binding that binds this variable, if any
     * @return the slot number allocated to the binding
     */

    @Override
    public int allocateSlotNumber(StructuredQName qName, LocalBinding binding) {
        int slot = super.allocateSlotNumber(qName, binding);
        if (binding != null) {
            bindings.put(slot, binding);
        }
        return slot;
    }


    /**
     * Debugging aid: show the contents of the stack frame
     *
     * @param context  The current dynamic context
     * @param listener the Logger to which the information is written
     */

    @Override
    public void showStackFrame(XPathContext context, Logger listener) {
        try {

            // A null context produces no output at all.
            if (context != null) {
                if (context.getContextItem() == null) {
                    listener.info("     Focus: absent");
                } else {
                    listener.info("     Focus");
                    String item;
                    if (context.getContextItem() instanceof NodeInfo) {
                        // Nodes are shown as their path from the root; any other item is shown
                        // through Err.depict.
                        item = Navigator.getPath((NodeInfo) context.getContextItem());
                    } else {
                        item = Err.depict(context.getContextItem()).toString();
                    }
                    listener.info("        Context item: " + item);
                    listener.info("        Context position: " + context.getCurrentIterator().position());
                }
                ParameterSet locals = context.getLocalParameters();
                // Absent or empty parameter sets are skipped entirely, heading included.
                if (locals != null && locals.size() > 0) {
                    listener.info("     Local parameters");
                    showParameterSet(context.getLocalParameters(), listener);
                }
                ParameterSet tunnels = context.getTunnelParameters();
                if (tunnels != null && tunnels.size() > 0) {
                    listener.info("     Tunnel parameters");
                    showParameterSet(context.getTunnelParameters(), listener);
                }

                StackFrame stack = context.getStackFrame();
                SlotManager map = stack.getStackFrameMap();
                Sequence[] values = stack.getStackFrameValues();
                // Only slots whose value is non-null are printed; for example, with three
                // variables and slot 1 still null, just slots 0 and 2 appear, and if none have
                // values a single placeholder line is written.
                if (map.getNumberOfVariables() > 0) {
                    listener.info("     Local variables");
                    boolean foundOne = false;
                    for (int i = 0; i < map.getNumberOfVariables(); i++) {
                        if (values[i] != null) {
                            StructuredQName qName = map.getVariableMap().get(i);
                            String expr = "";
                            LocalBinding binding = bindings.get(i);
                            // Expression text is added only for variables in the
                            // generated-variable namespace bound by an Assignation, giving output
                            // such as "$name {expr} = value".
                            if (qName.hasURI(NamespaceUri.SAXON_GENERATED_VARIABLE) &&
                                    binding instanceof Assignation) {
                                expr = " {" + ((Assignation)binding).getSequence().toShortString() + "}";
                            }
                            listener.info("        $" + qName.getDisplayName() + expr + " = " + Err.depictSequence(values[i]));
                            foundOne = true;
                        }
                    }
                    if (!foundOne) {
                        listener.info("        (All variables are null)");
                    }
                }

            }

        } catch (Exception e) {
            // Display failures are printed; the assertion makes them fatal when assertions are
            // enabled, and otherwise the method simply returns.
            e.printStackTrace();
            assert false;
        }
    }

    /**
     * Copies the parameters, with no extra capacity, and materializes the copy so that lazily
     * evaluated values print as values; if materialization throws, the original set is shown
     * unmaterialized.
     */
    private void showParameterSet(ParameterSet params, Logger listener) {
        ParameterSet ps;
        try {
            ps = new ParameterSet(params, 0);
            ps.materializeValues();
        } catch (XPathException err) {
            ps = params;
        }
        for (int i = 0; i < ps.size(); i++) {
            listener.info("        $" + ps.getParameterNames()[i].getDisplayName() + " = " + Err.depictSequence(ps.getValue(i)));
        }
    }

}
