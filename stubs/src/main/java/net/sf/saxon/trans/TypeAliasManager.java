// Stand-in for the engine's registry of named item types.
package net.sf.saxon.trans;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.ItemType;

public class TypeAliasManager {
    private final Map<StructuredQName, ItemType> aliases = new HashMap<>();

    public void registerTypeAlias(StructuredQName name, ItemType type) {
        aliases.put(name, type);
    }
}
