// Stand-in for the engine's standard URI checker.
package net.sf.saxon.lib;

public class StandardURIChecker {

    private static final StandardURIChecker THE_INSTANCE = new StandardURIChecker();

    public static StandardURIChecker getInstance() {
        return THE_INSTANCE;
    }

    /**
     * This stub throws. Saxon checks the value's URI syntax.
     */
    public boolean isValidURI(CharSequence value) {
        throw new UnsupportedOperationException("StandardURIChecker.isValidURI");
    }
}
