// Stand-in for the engine's rule manager.
package net.sf.saxon.trans.rules;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Mode;

public class RuleManager {
    private Mode unnamedMode;
    private final Map<StructuredQName, Mode> modes = new HashMap<>();

    public Mode getUnnamedMode() {
        return unnamedMode;
    }

    public Collection<Mode> getAllNamedModes() {
        return modes.values();
    }

    /**
     * Ignores createIfAbsent; unknown names give null where Saxon creates one.
     */
    public Mode obtainMode(StructuredQName modeName, boolean createIfAbsent) {
        if (modeName == null || modeName.equals(Mode.UNNAMED_MODE_NAME)) {
            return unnamedMode;
        }
        return modes.get(modeName);
    }
}
