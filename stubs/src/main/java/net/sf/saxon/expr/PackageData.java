// Stand-in for the engine's per-package data.
package net.sf.saxon.expr;

import net.sf.saxon.Configuration;
import net.sf.saxon.trans.KeyManager;
import net.sf.saxon.trans.TypeAliasManager;

public class PackageData {
    protected Configuration config;
    private TypeAliasManager typeAliasManager;

    public PackageData(Configuration config) {
        this.config = config;
    }

    public Configuration getConfiguration() {
        return config;
    }

    public TypeAliasManager obtainTypeAliasManager() {
        if (typeAliasManager == null) {
            typeAliasManager = new TypeAliasManager();
        }
        return typeAliasManager;
    }

    public KeyManager getKeyManager() {
        // Always null in this stub, where Saxon's PackageData returns the package's key manager.
        return null;
    }

    private net.sf.saxon.s9api.HostLanguage hostLanguage = net.sf.saxon.s9api.HostLanguage.XSLT;

    public net.sf.saxon.s9api.HostLanguage getHostLanguage() {
        return hostLanguage;
    }

    public void setHostLanguage(net.sf.saxon.s9api.HostLanguage language) {
        this.hostLanguage = language;
    }

    private int hostLanguageVersion = 30;

    public void setHostLanguage(net.sf.saxon.s9api.HostLanguage language, int version) {
        this.hostLanguage = language;
        this.hostLanguageVersion = version;
    }

    public int getHostLanguageVersion() {
        return hostLanguageVersion;
    }

    private int localLicenseId = -1;

    private boolean schemaAware;

    public void setSchemaAware(boolean schemaAware) {
        this.schemaAware = schemaAware;
    }

    public boolean isSchemaAware() {
        return schemaAware;
    }

    public int getLocalLicenseId() {
        return localLicenseId;
    }

    public void setLocalLicenseId(int id) {
        this.localLicenseId = id;
    }

    public boolean isRelocatable() {
        return false;
    }

    private final java.util.List<net.sf.saxon.expr.instruct.GlobalVariable> globalVariables = new java.util.ArrayList<>();

    public java.util.List<net.sf.saxon.expr.instruct.GlobalVariable> getGlobalVariableList() {
        return globalVariables;
    }

    public void addGlobalVariable(net.sf.saxon.expr.instruct.GlobalVariable variable) {
        globalVariables.add(variable);
    }

    private net.sf.saxon.expr.accum.AccumulatorRegistry accumulatorRegistry;

    /**
     * Nothing in this stub ever assigns the registry, so this always returns null.
     */
    public net.sf.saxon.expr.accum.AccumulatorRegistry getAccumulatorRegistry() {
        return accumulatorRegistry;
    }
}
