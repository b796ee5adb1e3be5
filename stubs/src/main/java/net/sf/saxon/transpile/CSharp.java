// Stand-in for the engine's transpiler markers; on Java they hand back their argument.
package net.sf.saxon.transpile;

public class CSharp {
    public static <T> T methodRef(T functionalInterface) {
        return functionalInterface;
    }

    public static <T> T constructorRef(T functionalInterface, int arity) {
        return functionalInterface;
    }

    public static void emitCode(String code) {
    }
}
