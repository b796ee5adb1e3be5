// Stand-in for the engine's XSLT compiler options.
package net.sf.saxon.trans;

public class CompilerInfo {

    private String targetEdition;
    private boolean justInTimeCompilation;
    private int xsltVersion = 30;

    private net.sf.saxon.expr.parser.CodeInjector codeInjector;

    public CompilerInfo() {
    }

    public void setCodeInjector(net.sf.saxon.expr.parser.CodeInjector injector) {
        this.codeInjector = injector;
    }

    public net.sf.saxon.expr.parser.CodeInjector getCodeInjector() {
        return codeInjector;
    }

    /**
     * Copies only edition, JIT flag and XSLT version; the injector and optimizer options start
     * fresh, unlike Saxon's full copy.
     */
    public CompilerInfo(CompilerInfo info) {
        this.targetEdition = info.targetEdition;
        this.justInTimeCompilation = info.justInTimeCompilation;
        this.xsltVersion = info.xsltVersion;
    }

    public void setTargetEdition(String edition) {
        this.targetEdition = edition;
    }

    public String getTargetEdition() {
        return targetEdition;
    }

    public void setJustInTimeCompilation(boolean jit) {
        this.justInTimeCompilation = jit;
    }

    public int getXsltVersion() {
        return xsltVersion;
    }

    private net.sf.saxon.expr.parser.OptimizerOptions optimizerOptions = new net.sf.saxon.expr.parser.OptimizerOptions(0);

    public void setOptimizerOptions(net.sf.saxon.expr.parser.OptimizerOptions options) {
        this.optimizerOptions = options;
    }

    public net.sf.saxon.expr.parser.OptimizerOptions getOptimizerOptions() {
        return optimizerOptions;
    }
}
