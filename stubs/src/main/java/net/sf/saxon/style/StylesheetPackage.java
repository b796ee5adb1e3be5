// Stand-in for the engine's compiled stylesheet package.
package net.sf.saxon.style;

import java.util.Properties;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.om.SpaceStrippingRule;
import net.sf.saxon.om.StructuredQName;

public class StylesheetPackage extends PackageData {

    protected net.sf.saxon.expr.instruct.GlobalContextRequirement globalContextRequirement;
    protected java.util.List<net.sf.saxon.expr.Component> hiddenComponents = new java.util.ArrayList<>();
    protected java.util.Map<net.sf.saxon.trans.SymbolicName, net.sf.saxon.expr.Component> overriddenComponents = new java.util.HashMap<>();
    protected net.sf.saxon.trans.KeyManager keyManager = new net.sf.saxon.trans.KeyManager();
    protected SpaceStrippingRule stripperRules;
    protected java.util.Set<net.sf.saxon.om.NamespaceUri> schemaIndex = new java.util.HashSet<>();
    protected Properties defaultOutputProperties = new Properties();
    protected java.util.Map<StructuredQName, Properties> namedOutputProperties = new java.util.HashMap<>();
    private final java.util.Map<net.sf.saxon.trans.SymbolicName, net.sf.saxon.expr.Component> componentIndex = new java.util.HashMap<>();
    private final java.util.List<StylesheetPackage> usedPackages = new java.util.ArrayList<>();
    private final java.util.List<net.sf.saxon.serialize.CharacterMap> characterMaps = new java.util.ArrayList<>();
    private final net.sf.saxon.functions.FunctionLibraryList functionLibrary = new net.sf.saxon.functions.FunctionLibraryList();
    private final net.sf.saxon.trans.rules.RuleManager ruleManager = new net.sf.saxon.trans.rules.RuleManager();
    private net.sf.saxon.expr.accum.AccumulatorRegistry accumulatorRegistry;
    private net.sf.saxon.trans.DecimalFormatManager decimalFormatManager;
    private net.sf.saxon.trans.Mode defaultMode;
    private String packageName;
    private String packageVersion;
    private boolean declaredModes;
    private boolean implicitPackage = true;

    public StylesheetPackage(Configuration config) {
        super(config);
    }

    public SpaceStrippingRule getSpaceStrippingRule() {
        return stripperRules;
    }

    public java.util.Set<net.sf.saxon.om.NamespaceUri> getSchemaNamespaces() {
        return schemaIndex;
    }

    public net.sf.saxon.trans.rules.RuleManager getRuleManager() {
        return ruleManager;
    }

    public net.sf.saxon.expr.accum.AccumulatorRegistry getAccumulatorRegistry() {
        return accumulatorRegistry;
    }

    public net.sf.saxon.functions.FunctionLibraryList getFunctionLibrary() {
        return functionLibrary;
    }

    public net.sf.saxon.trans.DecimalFormatManager getDecimalFormatManager() {
        return decimalFormatManager;
    }

    public java.util.Map<net.sf.saxon.trans.SymbolicName, net.sf.saxon.expr.Component> getComponentIndex() {
        return componentIndex;
    }

    public Iterable<StylesheetPackage> getUsedPackages() {
        return usedPackages;
    }

    public Iterable<net.sf.saxon.serialize.CharacterMap> getCharacterMapIndex() {
        return characterMaps;
    }

    public net.sf.saxon.trans.Mode getDefaultMode() {
        return defaultMode;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPackageVersion() {
        return packageVersion;
    }

    public boolean isDeclaredModes() {
        return declaredModes;
    }

    public boolean isImplicitPackage() {
        return implicitPackage;
    }

    /**
     * Does nothing in this stub, unlike Saxon, where it records that the package falls back to
     * non-streamed execution.
     */
    public void setFallbackToNonStreaming() {
    }

    public boolean isFallbackToNonStreaming() {
        // Always false here, so setFallbackToNonStreaming has no visible effect.
        return false;
    }

    public boolean isJustInTimeCompilation() {
        // Always false in this stub, and setJustInTimeCompilation ignores its argument, whereas
        // Saxon reports the value that was set.
        return false;
    }

    public void setJustInTimeCompilation(boolean jit) {
    }

    public void markNonExportable(String message, String errorCode) {
    }

    public void export(net.sf.saxon.trace.ExpressionPresenter presenter) throws net.sf.saxon.trans.XPathException {
        // Throws in this stub; Saxon writes the compiled package out through the presenter.
        throw new UnsupportedOperationException("StylesheetPackage.export");
    }

    protected void addIxslFunctionLibrary(net.sf.saxon.functions.FunctionLibraryList functionLibrary) {
    }

    protected void addIxsl3FunctionLibrary(net.sf.saxon.functions.FunctionLibraryList functionLibrary) {
    }

    protected void addStubFunctionLibrary(net.sf.saxon.functions.FunctionLibrary stubFunctions) {
    }

    public boolean isStripsTypeAnnotations() {
        return false;
    }

    public Properties getNamedOutputProperties(StructuredQName name) {
        return namedOutputProperties.get(name);
    }
}
