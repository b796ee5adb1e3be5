// Stand-in for the engine's XSLT compiler options.
package net.sf.saxon.trans;

public class CompilerInfo {

    private String targetEdition;
    private boolean justInTimeCompilation;
    private int xsltVersion = 30;

    public CompilerInfo() {
    }

    public CompilerInfo(CompilerInfo info) {
        this.targetEdition = info.targetEdition;
        this.justInTimeCompilation = info.justInTimeCompilation;
        this.xsltVersion = info.xsltVersion;
    }

    public void setTargetEdition(String edition) {
        this.targetEdition = edition;
    }

    public void setJustInTimeCompilation(boolean jit) {
        this.justInTimeCompilation = jit;
    }

    public int getXsltVersion() {
        return xsltVersion;
    }
}
