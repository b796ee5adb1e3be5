package com.welromex.ee.trans;

import com.welromex.ee.extfn.js.IXSL3FunctionSet;
import com.welromex.ee.extfn.js.IXSLFunctionSet;
import com.welromex.ee.extfn.js.JSFunctionLibrary;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import net.sf.saxon.Configuration;
import net.sf.saxon.Version;
import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.serialize.CharacterMap;
import net.sf.saxon.style.StylesheetPackage;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.DecimalFormatManager;
import net.sf.saxon.trans.DecimalSymbols;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.Visibility;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DateTimeValue;

/**
 * A Saxon EE stylesheet package
 */
public class StylesheetPackageEE extends StylesheetPackage {

    /**
     * Set when the stylesheet has been switched to fall back to non-streaming processing
     */

    private boolean fallbackToNonStreaming = false;

    /**
     * Create an empty stylesheet package
     *
     * @param config the configuration
     */

    public StylesheetPackageEE(Configuration config) {
        super(config);
    }

    /**
     * Mark all modes and accumulators in this package as non-streamable, forcing a non-streaming
     * fallback strategy
     */

    @Override
    public void setFallbackToNonStreaming() {
        // Both named and unnamed modes are switched off, together with every accumulator, so no
        // streaming component remains after fallback.
        for (Mode m : getRuleManager().getAllNamedModes()) {
            m.setStreamable(false);
        }
        getRuleManager().getUnnamedMode().setStreamable(false);
        for (Accumulator acc : getAccumulatorRegistry().getAllAccumulators()) {
            acc.setDeclaredStreamable(false);
        }
        fallbackToNonStreaming = true;
    }

    @Override
    public boolean isFallbackToNonStreaming() {
        return fallbackToNonStreaming;
    }

    private boolean justInTimeCompilation = false;

    /**
     * Ask whether this package is marked as a just-in-time compilable package
     *
     * @return true if this package is marked for just-in-time compilation
     */

    @Override
    public boolean isJustInTimeCompilation() {
        return justInTimeCompilation;
    }

    /**
     * Mark this package as a just-in-time compilable package
     */

    @Override
    public void setJustInTimeCompilation(boolean justInTimeCompilation) {
        this.justInTimeCompilation = justInTimeCompilation;
    }

    private String errorMessageOnExport;
    private String errorCodeOnExport;

    @Override
    public void markNonExportable(String message, String errorCode) {
        // A non-null message makes every later export attempt fail with this message and code.
        this.errorMessageOnExport = message;
        this.errorCodeOnExport = errorCode;
    }

    /**
     * Export the package as SEF file
     *
     * @param presenter used to control the XML serialization of the SEF file.
     * @throws XPathException in the event of a compile-time failure
     */

    @Override
    public void export(ExpressionPresenter presenter) throws XPathException {
        // Export is refused without licence feature 2 before anything is written to the presenter.
        if (!config.isLicensedFeature(2)) {
            throw new XPathException("Exporting a package requires a Saxon-EE license");
        }
        presenter.setDefaultNamespace(NamespaceUri.SAXON_XSLT_EXPORT);
        ExpressionPresenter.ExportOptions options = presenter.getOptions();
        // Fresh maps for each export; the top package always takes id 0, and used packages get ids
        // in the order they are first met.
        options.componentMap = new HashMap<Component, Integer>();
        options.packageMap = new HashMap<StylesheetPackage, Integer>();
        options.packageMap.put(this, 0);
        // The presenter is closed only after a successful export; if an exception is thrown, it
        // stays open.
        export(presenter, true);
        presenter.close();
    }


    /**
     * Add the "ixsl" function library for library functions
     * @param functionLibrary current library, to which ixsl library is added
     */

    @Override
    protected void addIxslFunctionLibrary(FunctionLibraryList functionLibrary) {
        functionLibrary.addFunctionLibrary(IXSLFunctionSet.getInstance());
        functionLibrary.addFunctionLibrary(new JSFunctionLibrary());
    }

    /**
     * Add the "ixsl" function library with the XSLT 3.0 signatures
     * @param functionLibrary current library, to which ixsl library is added
     */

    @Override
    protected void addIxsl3FunctionLibrary(FunctionLibraryList functionLibrary) {
        functionLibrary.addFunctionLibrary(IXSL3FunctionSet.getInstance());
        functionLibrary.addFunctionLibrary(new JSFunctionLibrary());
    }

    @Override
    protected void addStubFunctionLibrary(FunctionLibrary stubFunctions) {
        getFunctionLibrary().addFunctionLibrary(stubFunctions);
    }

    private void export(ExpressionPresenter presenter, boolean topLevel) throws XPathException {
        // The check also runs for nested used packages, so one non-exportable package blocks the
        // whole export.
        if (errorMessageOnExport != null) {
            throw new XPathException("Stylesheet package cannot be exported: " + errorMessageOnExport, errorCodeOnExport);
        }
        ExpressionPresenter.ExportOptions options = presenter.getOptions();
        Map<Component, Integer> componentIdMap = options.componentMap;
        Map<StylesheetPackage, Integer> packageIdMap = options.packageMap;

        presenter.startElement("package");

        // name and version
        int packageId = packageIdMap.get(this);
        // Namespace declarations, timestamp and licence attributes go only on the outermost
        // package element.
        if (topLevel) {
            presenter.emitAttribute("when", DateTimeValue.now().getStringValue());
            presenter.namespace("fn", NamespaceUri.FN);
            presenter.namespace("xs", NamespaceUri.SCHEMA);
            presenter.namespace("vv", NamespaceUri.SAXON_GENERATED_VARIABLE);
            presenter.namespace("java-type", NamespaceUri.JAVA_TYPE);
            String dmk = getConfiguration().getLicenseFeature("DMK");
            if (dmk != null) {
                presenter.emitAttribute("dmk", dmk);
            }
            String expiry = getConfiguration().getLicenseFeature("Expiration");
            // An expiry of "never" is left out, so the attribute appears only for a real expiry
            // value.
            if (expiry != null && !expiry.equals("never")) {
                presenter.emitAttribute("expiry", expiry);
            }
        }
        presenter.emitAttribute("id", packageId + "");
        presenter.emitAttribute("name", getPackageName());
        presenter.emitAttribute("version", getHostLanguageVersion() + "");

        // default mode and other attributes

        if (getDefaultMode() == null || getDefaultMode().getStructuredQName().equals(
                Mode.UNNAMED_MODE_NAME)) {
            // no action
        } else {
            presenter.emitAttribute("defaultMode", getDefaultMode().getStructuredQName());
        }

        if (isDeclaredModes()) {
            presenter.emitAttribute("declaredModes", "1");
        }

        if (isStripsTypeAnnotations()) {
            presenter.emitAttribute("stripType", "1");
        }

        if (getPackageVersion() != null) {
            presenter.emitAttribute("packageVersion", getPackageVersion().toString());
        }

        if (isSchemaAware()) {
            presenter.emitAttribute("schemaAware", "1");
        }

        presenter.emitAttribute("saxonProduct", Version.getProductName() + '-' + config.getEditionCode());
        presenter.emitAttribute("saxonVersion", Version.getProductVersion());
        presenter.emitAttribute("buildDateTime", DateTimeValue.now().getStringValue());
        presenter.emitAttribute("target", presenter.getOptions().target);
        presenter.emitAttribute("targetVersion", presenter.getOptions().targetVersion + "");

        if (isRelocatable()) {
            presenter.emitAttribute("relocatable", "true");
        } else {
            presenter.emitAttribute("relocatable", "false");
        }

        if (isImplicitPackage()) {
            presenter.emitAttribute("implicit", "true");
        } else {
            presenter.emitAttribute("implicit", "false");
        }

        // Output each package used by this package that has not yet been exported, nested within this one

        for (StylesheetPackage used : getUsedPackages()) {
            if (!packageIdMap.containsKey(used)) {
                // The new id equals the map size before insertion, so ids stay dense: with ids 0
                // and 1 taken, the next package gets 2.
                packageIdMap.put(used, packageIdMap.size());
                ((StylesheetPackageEE) used).export(presenter, false);
            }
        }

        if (topLevel && globalContextRequirement != null) {
            globalContextRequirement.export(presenter);
        }

        exportSchemaNamespaces(presenter);

        for (Component c : getComponentIndex().values()) {
            if (needToExport(c)) {
                c.export(presenter, componentIdMap, packageIdMap);
            }
        }

        // Hidden components go through needToExport, which sends each one on to its base
        // component.
        for (Component c : hiddenComponents) {
            if (needToExport(c)) {
                c.export(presenter, componentIdMap, packageIdMap);
            }
        }

        presenter.startElement("overridden");
        // Overridden components are always written, inside one overridden element even when it is
        // empty.
        for (Component c : overriddenComponents.values()) {
            c.export(presenter, componentIdMap, packageIdMap);
        }
        presenter.endElement();

        keyManager.exportKeys(presenter, componentIdMap);

        exportAccumulators(presenter, componentIdMap);

        exportOutputProperties(presenter);

        exportCharacterMaps(presenter);

        if (stripperRules != null) {
            stripperRules.export(presenter);
        }

        exportDecimalFormats(presenter);

        presenter.endElement();
    }

    /**
     * Decide whether a component needs to be exported.
     * <p>
     * A hidden component is exported only if its base component needs to be exported. An overridden
     * component is always exported; a private component only if it is exportable; any other component always.
     *
     * @param c the component in question
     * @return true if the component must be exported
     */

    private boolean needToExport(Component c) {
        // A hidden component with no base component is never exported.
        if (c.getVisibility() == Visibility.HIDDEN) {
            return c.getBaseComponent() != null && needToExport(c.getBaseComponent());
        }
        // Overridden names are checked before visibility, so an overridden private component is
        // exported even if it is not exportable.
        if (overriddenComponents.containsKey(c.getActor().getSymbolicName())) {
            return true;
        }
        if (c.getVisibility() == Visibility.PRIVATE) {
            return c.getActor().isExportable();
        } else {
            return true;
        }
    }

    private void exportSchemaNamespaces(ExpressionPresenter presenter) {
        for (NamespaceUri ns : schemaIndex) {
            presenter.startElement("schema");
            presenter.emitAttribute("ns", ns.toString());
            presenter.endElement();
        }
    }

    private void exportOutputProperties(ExpressionPresenter out) {
        out.startElement("output");
        exportOutputDefinition(defaultOutputProperties, out);
        out.endElement();

        for (Map.Entry<StructuredQName, Properties> namedProps : namedOutputProperties.entrySet()) {
            StructuredQName defName = namedProps.getKey();
            out.startElement("output");
            out.emitAttribute("name", defName);
            exportOutputDefinition(namedProps.getValue(), out);
            out.endElement();
        }
    }

    private void exportCharacterMaps(ExpressionPresenter out) {
        for (CharacterMap cm : getCharacterMapIndex()) {
            cm.export(out);
        }
    }

    /**
     * Export the details of an output definition
     *
     * @param properties The properties
     * @param out                      Result destination for the SEF file
     */

    private void exportOutputDefinition(Properties properties, ExpressionPresenter out) {
        for (String name : properties.stringPropertyNames()) {
            out.startElement("property");
            // Names in Clark form, such as {uri}local, are given a "Q" prefix to become EQName
            // form Q{uri}local.
            String key = name.startsWith("{") ? "Q" + name : name;
            out.emitAttribute("name", key);
            String val = properties.getProperty(name);
            if (key.equals("use-character-maps")) {
                // Every "{" in the character-map list becomes "Q{", so each Clark-form name in the
                // list becomes an EQName.
                val = val.replace("{", "Q{");
            }
            out.emitAttribute("value", val);
            out.endElement();
        }
    }

    private void exportDecimalFormats(ExpressionPresenter presenter) {
        DecimalFormatManager dfm = getDecimalFormatManager();
        // The default format is written with a null name; named formats follow in the order the
        // manager gives.
        dfm.getDefaultDecimalFormat().export(null, presenter);
        for (StructuredQName qn : dfm.getDecimalFormatNames()) {
            DecimalSymbols symbols = dfm.getNamedDecimalFormat(qn);
            symbols.export(qn, presenter);
        }
    }

    private void exportAccumulators(ExpressionPresenter presenter, Map<Component, Integer> loader) throws XPathException {
        for (Accumulator acc : getAccumulatorRegistry().getAllAccumulators()) {
            acc.export(presenter, loader);
        }
    }

}
