// Stand-in for the engine's per-package data.
package net.sf.saxon.expr;

import net.sf.saxon.Configuration;
import net.sf.saxon.trans.KeyManager;
import net.sf.saxon.trans.TypeAliasManager;

public class PackageData {
    private final Configuration config;
    private TypeAliasManager typeAliasManager;
    private KeyManager keyManager;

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

    public void setKeyManager(KeyManager keyManager) {
        this.keyManager = keyManager;
    }

    public KeyManager getKeyManager() {
        return keyManager;
    }

    private boolean relocatable;

    public void setRelocatable(boolean relocatable) {
        this.relocatable = relocatable;
    }

    public boolean isRelocatable() {
        return relocatable;
    }
}
