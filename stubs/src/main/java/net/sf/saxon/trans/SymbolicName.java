// Stand-in for the engine's symbolic component name (name plus, for functions, arity).
package net.sf.saxon.trans;

import net.sf.saxon.om.StructuredQName;

public class SymbolicName {
    private final StructuredQName name;
    private int kind;

    public SymbolicName(StructuredQName name) {
        this.name = name;
    }

    public SymbolicName(int kind, StructuredQName name) {
        this(name);
        this.kind = kind;
    }

    public StructuredQName getComponentName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SymbolicName && kind == ((SymbolicName) o).kind && name.equals(((SymbolicName) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode() ^ kind;
    }

    @Override
    public String toString() {
        return name.getEQName();
    }

    public static class F extends SymbolicName {
        private final int arity;

        public F(StructuredQName name, int arity) {
            // Leaves kind at 0, whereas Saxon's F sets it to the kind used for functions.
            super(name);
            this.arity = arity;
        }

        public int getArity() {
            return arity;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof F && super.equals(o) && arity == ((F) o).arity;
        }

        @Override
        public int hashCode() {
            return super.hashCode() ^ arity;
        }

        @Override
        public String toString() {
            return super.toString() + "#" + arity;
        }
    }
}
