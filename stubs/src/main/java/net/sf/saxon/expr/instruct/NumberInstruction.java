// Stand-in for the engine's number instruction.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;

public class NumberInstruction extends Expression {

    public static final int SINGLE = 0;
    public static final int MULTI = 1;
    public static final int ANY = 2;
    public static final int SIMPLE = 3;

    private int level;
    private Expression select;
    private net.sf.saxon.pattern.Pattern count;
    private net.sf.saxon.pattern.Pattern from;

    public NumberInstruction(Expression select, int level, net.sf.saxon.pattern.Pattern count,
                             net.sf.saxon.pattern.Pattern from) {
        this.select = select;
        this.level = level;
        this.count = count;
        this.from = from;
    }

    public int getLevel() {
        return level;
    }

    public Expression getSelect() {
        return select;
    }

    public net.sf.saxon.pattern.Pattern getCount() {
        return count;
    }

    public net.sf.saxon.pattern.Pattern getFrom() {
        return from;
    }
}
