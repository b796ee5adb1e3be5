// Stand-in for the engine's token codes of the XPath grammar.
package net.sf.saxon.expr.parser;

public final class Token {

    public static final int EOF = 0;
    public static final int UNION = 1;
    public static final int SLASH = 2;
    public static final int AT = 3;
    public static final int LSQB = 4;
    public static final int LPAR = 5;
    public static final int EQUALS = 6;
    public static final int COMMA = 7;
    public static final int SLASH_SLASH = 8;
    public static final int OR = 9;
    public static final int AND = 10;
    public static final int GT = 11;
    public static final int LT = 12;
    public static final int GE = 13;
    public static final int LE = 14;
    public static final int PLUS = 15;
    public static final int MINUS = 16;
    public static final int MULT = 17;
    public static final int DIV = 18;
    public static final int MOD = 19;
    public static final int IS = 20;
    public static final int DOLLAR = 21;
    public static final int NE = 22;
    public static final int INTERSECT = 23;
    public static final int EXCEPT = 24;
    public static final int FEQ = 50;
    public static final int FNE = 51;
    public static final int FGT = 52;
    public static final int FLT = 53;
    public static final int FGE = 54;
    public static final int FLE = 55;
    public static final int NAME = 201;
    public static final int STRING_LITERAL = 202;
    public static final int RSQB = 203;
    public static final int RPAR = 204;
    public static final int NUMBER = 209;

    /**
     * Only the codes declared in this stub get a display string, and every other index stays null;
     * Saxon's table covers the whole grammar.
     */
    public static final String[] tokens = new String[300];

    static {
        String[][] names = {{"EOF", "<eof>"}, {"UNION", "|"}, {"SLASH", "/"}, {"AT", "@"}, {"LSQB", "["},
                {"LPAR", "("}, {"EQUALS", "="}, {"COMMA", ","}, {"SLASH_SLASH", "//"}, {"OR", "or"},
                {"AND", "and"}, {"GT", ">"}, {"LT", "<"}, {"GE", ">="}, {"LE", "<="}, {"PLUS", "+"},
                {"MINUS", "-"}, {"MULT", "*"}, {"DIV", "div"}, {"MOD", "mod"}, {"IS", "is"}, {"DOLLAR", "$"},
                {"NE", "!="}, {"INTERSECT", "intersect"}, {"EXCEPT", "except"}, {"FEQ", "eq"}, {"FNE", "ne"},
                {"FGT", "gt"}, {"FLT", "lt"}, {"FGE", "ge"}, {"FLE", "le"}, {"NAME", "<name>"},
                {"STRING_LITERAL", "<string-literal>"}, {"RSQB", "]"}, {"RPAR", ")"}, {"NUMBER", "<number>"}};
        for (String[] n : names) {
            try {
                tokens[Token.class.getField(n[0]).getInt(null)] = n[1];
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private Token() {
    }

    public static int inverse(int operator) {
        switch (operator) {
            case LT: return GT;
            case LE: return GE;
            case GT: return LT;
            case GE: return LE;
            case FLT: return FGT;
            case FLE: return FGE;
            case FGT: return FLT;
            case FGE: return FLE;
            default: return operator;
        }
    }
}
