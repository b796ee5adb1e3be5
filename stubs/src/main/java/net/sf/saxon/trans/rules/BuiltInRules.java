// Stand-in for the engine's built in rules.
package net.sf.saxon.trans.rules;

public enum BuiltInRules {
    DEEP_COPY, DEEP_SKIP, FAIL, SHALLOW_COPY, APPLY_TEMPLATES_TO_ATTRIBUTES, APPLY_TEMPLATES_TO_CHILDREN
}
