// Stand-in for the engine's per-package data.
package net.sf.saxon.expr;

import net.sf.saxon.Configuration;
import net.sf.saxon.trans.KeyManager;
import net.sf.saxon.trans.TypeAliasManager;

public class PackageData {
    private final Configuration config;
    private TypeAliasManager typeAliasManager;

    public PackageData(Configuration config) {
        this.config = config;
    }

    public TypeAliasManager obtainTypeAliasManager() {
        if (typeAliasManager == null) {
            typeAliasManager = new TypeAliasManager();
        }
        return typeAliasManager;
    }

    public KeyManager getKeyManager() {
        return null;
    }

    public boolean isRelocatable() {
        return false;
    }
}
