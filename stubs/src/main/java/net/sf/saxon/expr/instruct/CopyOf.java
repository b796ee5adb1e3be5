// Stand-in for the engine's copy of.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;

public class CopyOf extends Instruction {
    private final Expression select;
    private final boolean copyNamespaces;
    private final int validation;
    private final net.sf.saxon.type.SchemaType schemaType;
    private final boolean rejectDuplicateAttributes;

    public CopyOf(Expression select, boolean copyNamespaces, int validation,
                  net.sf.saxon.type.SchemaType schemaType, boolean rejectDuplicateAttributes) {
        this.select = select;
        this.copyNamespaces = copyNamespaces;
        this.validation = validation;
        this.schemaType = schemaType;
        this.rejectDuplicateAttributes = rejectDuplicateAttributes;
    }

    private boolean copyForUpdate;

    public void setCopyForUpdate(boolean forUpdate) {
        this.copyForUpdate = forUpdate;
    }

    public Expression getSelect() {
        return select;
    }

    public boolean isCopyNamespaces() {
        return copyNamespaces;
    }

    public int getValidationAction() {
        return validation;
    }

    public net.sf.saxon.type.SchemaType getSchemaType() {
        return schemaType;
    }

    private boolean copyAccumulators;

    public boolean isCopyAccumulators() {
        return copyAccumulators;
    }
}
