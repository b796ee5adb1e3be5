// Stand-in for the engine's role of an operand: its properties, usage and required type.
package net.sf.saxon.expr;

import net.sf.saxon.value.SequenceType;

public class OperandRole {

    public static final int SETS_NEW_FOCUS = 1;
    public static final int USES_NEW_FOCUS = 2;
    public static final int HIGHER_ORDER = 4;
    public static final int IN_CHOICE_GROUP = 8;
    public static final int CONSTRAINED_CLASS = 16;
    public static final int SINGLETON = 32;
    public static final int HAS_SPECIAL_FOCUS_RULES = 64;

    public static final OperandRole SAME_FOCUS_ACTION = new OperandRole(0, OperandUsage.TRANSMISSION);
    public static final OperandRole FOCUS_CONTROLLING_SELECT = new OperandRole(SETS_NEW_FOCUS, OperandUsage.INSPECTION);
    public static final OperandRole INSPECT = new OperandRole(0, OperandUsage.INSPECTION);
    public static final OperandRole NAVIGATE = new OperandRole(0, OperandUsage.NAVIGATION);
    public static final OperandRole SINGLE_ATOMIC = new OperandRole(0, OperandUsage.ABSORPTION, SequenceType.SINGLE_ATOMIC);
    public static final OperandRole ATOMIC_SEQUENCE = new OperandRole(0, OperandUsage.ABSORPTION, SequenceType.ATOMIC_SEQUENCE);

    private final int properties;
    private final OperandUsage usage;
    private final SequenceType requiredType;

    public OperandRole(int properties, OperandUsage usage) {
        this(properties, usage, SequenceType.ANY_SEQUENCE);
    }

    public OperandRole(int properties, OperandUsage usage, SequenceType requiredType) {
        this.properties = properties;
        this.usage = usage;
        this.requiredType = requiredType;
    }

    public int getProperties() {
        return properties;
    }

    public OperandUsage getUsage() {
        return usage;
    }

    public SequenceType getRequiredType() {
        return requiredType;
    }

    public boolean setsNewFocus() {
        return (properties & SETS_NEW_FOCUS) != 0;
    }

    public boolean hasSameFocus() {
        return (properties & (USES_NEW_FOCUS | HAS_SPECIAL_FOCUS_RULES)) == 0;
    }

    public boolean isConstrainedClass() {
        return (properties & CONSTRAINED_CLASS) != 0;
    }
}
