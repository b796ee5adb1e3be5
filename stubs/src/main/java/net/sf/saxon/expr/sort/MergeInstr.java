// Stand-in for the engine's merge instr.
package net.sf.saxon.expr.sort;

import net.sf.saxon.expr.instruct.Instruction;

public class MergeInstr extends Instruction {
    public static class MergeSource {
        private net.sf.saxon.expr.Expression forEachItem;
        private net.sf.saxon.expr.Expression forEachSource;
        private net.sf.saxon.expr.Expression rowSelect;
        public String baseURI;
        public net.sf.saxon.s9api.Location location;
        public int validation;
        public net.sf.saxon.type.SchemaType schemaType;
        public boolean streamable;
        public java.util.Set<? extends net.sf.saxon.expr.accum.Accumulator> accumulators;
        public Object invertedAction;

        public net.sf.saxon.expr.Expression getForEachItem() {
            return forEachItem;
        }

        public net.sf.saxon.expr.Expression getForEachSource() {
            return forEachSource;
        }

        public net.sf.saxon.expr.Expression getRowSelect() {
            return rowSelect;
        }

        public void setRowSelect(net.sf.saxon.expr.Expression select) {
            this.rowSelect = select;
        }
    }

    public static class MergeKeyMappingFunction {
        private final net.sf.saxon.expr.XPathContext baseContext;
        private final MergeSource ms;

        public MergeKeyMappingFunction(net.sf.saxon.expr.XPathContext baseContext, MergeSource ms) {
            this.baseContext = baseContext;
            this.ms = ms;
        }

        public net.sf.saxon.om.SequenceIterator map(net.sf.saxon.expr.XPathContext context)
                throws net.sf.saxon.trans.XPathException {
            throw new UnsupportedOperationException("MergeInstr.MergeKeyMappingFunction.map");
        }
    }

    /**
     * Stays an empty array with no setter, so no merge source is ever returned, whereas Saxon's
     * instruction holds one per xsl:merge-source.
     */
    private MergeSource[] mergeSources = new MergeSource[0];

    public MergeSource[] getMergeSources() {
        return mergeSources;
    }
}
