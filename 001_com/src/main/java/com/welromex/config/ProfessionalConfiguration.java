package com.welromex.config;

import com.welromex.config.pe.StyleNodeFactoryPE;
import com.welromex.expr.StaticQueryContextPE;
import com.welromex.expr.XQueryParserExtensionPE;
import com.welromex.functions.extfn.VendorFunctionSetPE;
import com.welromex.serialize.SerializerFactoryPE;
import com.welromex.trans.ModePE;
import com.welromex.xsltextn.ExtensionElementCreator;
import com.welromex.xsltextn.ExtensionElementFactory;
import com.welromex.xsltextn.style.Saxon6ElementFactory;
import com.welromex.xsltextn.style.SaxonElementFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import net.sf.saxon.Configuration;
import net.sf.saxon.Version;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.registry.BuiltInFunctionSet;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryParser;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.style.StyleNodeFactory;
import net.sf.saxon.trans.CompilerInfo;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.trans.XPathException;

/**
 * The Professional configuration: license handling, the registries of extension elements and
 * extension binders, and the factory methods that return the PE implementations once feature 8
 * is licensed.
 */
public class ProfessionalConfiguration extends Configuration {

    /**
     * States of the license search: not yet tried, found, or tried and failed.
     */
    private static final int LICENSE_NOT_LOADED = 0;
    private static final int LICENSE_FOUND = 1;
    private static final int LICENSE_NOT_FOUND = 2;

    private int licenseStatus = LICENSE_NOT_LOADED;
    private Properties licenseProperties = null;
    /**
     * A bit set of granted features, tested by testFeature. With 8 set, testFeature(8) is true and
     * testFeature(4) is false.
     */
    private int licensedFeatures = 0;
    private final Map<NamespaceUri, ExtensionElementCreator> extensionElements = new HashMap<>();
    private final Map<String, FunctionLibrary> extensionBinders = new HashMap<>();

    public ProfessionalConfiguration() {
        setSerializerFactory(new SerializerFactoryPE(this));
        Version.platform.initialize(this);
        declareBuiltInExtensionElementNamespaces();
    }

    @Override
    public String getEditionCode() {
        return "PE";
    }

    /**
     * Look for the license. No license is issued for this installation, so the search always
     * fails and the configuration remembers that it did.
     */
    protected synchronized void loadLicense() throws LicenseException {
        licenseProperties = null;
        licenseStatus = LICENSE_NOT_FOUND;
        throw new LicenseException("No license file found", LicenseException.NOT_FOUND);
    }

    /**
     * Look for the license again, even if an earlier search failed
     */
    protected synchronized void forceLoadLicense() throws LicenseException {
        // The state is reset first so that a failed earlier search is not taken as the answer.
        licenseStatus = LICENSE_NOT_LOADED;
        loadLicense();
    }

    public boolean isLicenseFound() {
        return licenseStatus == LICENSE_FOUND;
    }

    public boolean isLicenseNotFound() {
        return licenseStatus == LICENSE_NOT_FOUND;
    }

    /**
     * Set the licensed features from the properties of the loaded license
     */
    protected void setLicensedFeatures() {
        licensedFeatures = 8;
    }

    /**
     * True when any bit of feature is granted. It stays false for every feature until
     * setLicensedFeatures runs.
     */
    protected boolean testFeature(int feature) {
        return (licensedFeatures & feature) != 0;
    }

    /**
     * Get a property of the loaded license, or null if there is none
     */
    public String getFeature(String name) {
        // Null whenever no license properties are held, as after a failed search.
        return licenseProperties == null ? null : licenseProperties.getProperty(name);
    }

    @Override
    public boolean isLicensedFeature(int feature) {
        // While no license is found, each call searches again. A failed search means the feature
        // is not licensed; it is not an error.
        if (!isLicenseFound()) {
            try {
                loadLicense();
            } catch (LicenseException err) {
                return false;
            }
        }
        return testFeature(feature);
    }

    @Override
    public void checkLicensedFeature(int feature, String name, int localLicenseId) throws LicenseException {
        // A negative id means no local license. registerLocalLicense returns -1 for a key it does
        // not accept.
        if (localLicenseId >= 0 && isFeatureAllowedBySecondaryLicense(localLicenseId, feature)) {
            return;
        }
        if (!isLicenseFound()) {
            try {
                loadLicense();
            } catch (LicenseException err) {
                // The reason code of the failed search is kept, and the message names the feature
                // that needed the license.
                throw new LicenseException(err.getMessage() + ". A license is needed to use " + name, err.getReason());
            }
        }
        reportIfMissingLicenseFeature(feature, name);
    }

    /**
     * Refuse a feature that the loaded license does not grant
     */
    protected void reportIfMissingLicenseFeature(int feature, String name) throws LicenseException {
        if (!testFeature(feature)) {
            throw new LicenseException("The license does not grant the feature " + name, LicenseException.WRONG_FEATURES);
        }
    }

    /**
     * Register a license embedded in a package or schema. An embedded key is accepted only once
     * verified, and no key can be verified here, so none is registered.
     *
     * @return the local license id, or -1 if the key is not accepted
     */
    public int registerLocalLicense(String dmk) {
        return -1;
    }

    /**
     * Ask whether a registered local license grants a feature. No local license is ever registered.
     */
    public boolean isFeatureAllowedBySecondaryLicense(int localLicenseId, int feature) {
        return false;
    }

    /**
     * Register the creator of the extension elements in a namespace
     */
    public void setExtensionElementCreator(NamespaceUri uri, ExtensionElementCreator creator) throws XPathException {
        // The check comes before registering, so the XSLT namespace never has a creator. A later
        // registration for the same namespace replaces the earlier one.
        if (uri.equals(NamespaceUri.XSLT)) {
            throw new XPathException("Extension elements cannot be defined in the XSLT namespace");
        }
        extensionElements.put(uri, creator);
    }

    /**
     * Register a factory, named in the configuration file, for the extension elements in a namespace
     */
    public void setExtensionElementNamespace(String namespace, ExtensionElementFactory factory) throws XPathException {
        setExtensionElementCreator(NamespaceUri.of(namespace), localname -> {
            // A null class means the factory has no element of that name, and the creator then
            // returns null.
            Class<? extends StyleElement> c = factory.getExtensionClass(localname);
            if (c == null) {
                return null;
            }
            try {
                return c.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                // A class without an accessible no-argument constructor is reported as an
                // unchecked error when the element is created, not when the namespace is
                // registered.
                throw new IllegalStateException("Cannot instantiate extension element " + c.getName(), e);
            }
        });
    }

    @Override
    public void declareBuiltInExtensionElementNamespaces() {
        try {
            setExtensionElementCreator(NamespaceUri.SAXON, SaxonElementFactory.FACTORY);
            setExtensionElementCreator(NamespaceUri.SAXON6, Saxon6ElementFactory.FACTORY);
        } catch (XPathException e) {
            // The only refusal is for the XSLT namespace, so a failure here becomes an unchecked
            // error.
            throw new IllegalStateException(e.getMessage());
        }
    }

    public ExtensionElementCreator getExtensionElementCreator(NamespaceUri uri) {
        return extensionElements.get(uri);
    }

    /**
     * Register the function library that binds extension functions for a URI scheme such as "java"
     */
    public void setExtensionBinder(String scheme, FunctionLibrary binder) {
        extensionBinders.put(scheme, binder);
    }

    public FunctionLibrary getExtensionBinder(String scheme) {
        return extensionBinders.get(scheme);
    }

    @Override
    public StyleNodeFactory makeStyleNodeFactory(Compilation compilation) {
        // Each factory method returns the PE implementation only while feature 8 is licensed, and
        // otherwise falls back to the superclass. While no license is found, the check searches
        // for it again on every call.
        if (isLicensedFeature(8)) {
            return new StyleNodeFactoryPE(this, compilation);
        }
        return super.makeStyleNodeFactory(compilation);
    }

    @Override
    protected StaticQueryContext makeStaticQueryContext(boolean copyFromDefault) {
        if (isLicensedFeature(8)) {
            return new StaticQueryContextPE(this, copyFromDefault);
        }
        return super.makeStaticQueryContext(copyFromDefault);
    }

    @Override
    public BuiltInFunctionSet getVendorFunctionSet() {
        if (isLicensedFeature(8)) {
            return VendorFunctionSetPE.getInstance();
        }
        return super.getVendorFunctionSet();
    }

    @Override
    public XPathParser newExpressionParser(String language, boolean updating, StaticContext env) throws XPathException {
        XPathParser parser = super.newExpressionParser(language, updating, env);
        // The cast holds only for XQuery, so the parser extension is added for that language
        // alone.
        if ("XQ".equals(language) && isLicensedFeature(8)) {
            ((XQueryParser) parser).setParserExtension(new XQueryParserExtensionPE());
        }
        return parser;
    }

    @Override
    public SimpleMode makeMode(StructuredQName modeName, CompilerInfo compilerInfo) {
        if (isLicensedFeature(8)) {
            return new ModePE(modeName);
        }
        return super.makeMode(modeName, compilerInfo);
    }
}
