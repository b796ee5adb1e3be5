// Stand-in for the engine's calculator: the arithmetic for one combination of operand types.
package net.sf.saxon.expr;

public class Calculator {

    public static final Calculator[] INTEGER_INTEGER = {new Calculator("i+i"), new Calculator("i-i"),
            new Calculator("i*i"), new Calculator("i/i"), new Calculator("i%i"), new Calculator("i~i")};

    private final String code;

    public Calculator(String code) {
        this.code = code;
    }

    public String code() {
        return code;
    }
}
