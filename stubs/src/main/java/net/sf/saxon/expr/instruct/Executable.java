// Stand-in for the engine's compiled executable (stylesheet or query).
package net.sf.saxon.expr.instruct;

public class Executable {

    private net.sf.saxon.Configuration configuration;

    public Executable() {
    }

    public Executable(net.sf.saxon.Configuration config) {
        this.configuration = config;
    }

    public net.sf.saxon.Configuration getConfiguration() {
        return configuration;
    }

    private net.sf.saxon.serialize.SerializationProperties primarySerializationProperties =
            new net.sf.saxon.serialize.SerializationProperties(new java.util.Properties());

    public net.sf.saxon.serialize.SerializationProperties getPrimarySerializationProperties() {
        return primarySerializationProperties;
    }

    public void setPrimarySerializationProperties(net.sf.saxon.serialize.SerializationProperties props) {
        this.primarySerializationProperties = props;
    }

    private boolean schemaAware;

    public void setSchemaAware(boolean aware) {
        this.schemaAware = aware;
    }

    public boolean isSchemaAware() {
        return schemaAware;
    }

    private net.sf.saxon.functions.FunctionLibraryList functionLibrary;

    public void setFunctionLibrary(net.sf.saxon.functions.FunctionLibraryList functionLibrary) {
        this.functionLibrary = functionLibrary;
    }

    public net.sf.saxon.functions.FunctionLibraryList getFunctionLibrary() {
        return functionLibrary;
    }

    private net.sf.saxon.expr.PackageData topLevelPackage;
    private final java.util.List<net.sf.saxon.expr.PackageData> packages = new java.util.ArrayList<>();

    public void setTopLevelPackage(net.sf.saxon.expr.PackageData pack) {
        this.topLevelPackage = pack;
        packages.add(pack);
    }

    public net.sf.saxon.expr.PackageData getTopLevelPackage() {
        return topLevelPackage;
    }

    public Iterable<net.sf.saxon.expr.PackageData> getPackages() {
        return packages;
    }

    /**
     * Always throws UnsupportedOperationException here, whereas Saxon links the main module with
     * the library modules that were compiled for the query.
     */
    public void fixupQueryModules(net.sf.saxon.query.QueryModule main) throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("Executable.fixupQueryModules");
    }

    private final java.util.List<net.sf.saxon.query.QueryLibrary> queryLibraryModules = new java.util.ArrayList<>();

    public void addQueryLibraryModule(net.sf.saxon.query.QueryLibrary module) {
        queryLibraryModules.add(module);
    }

    private boolean createsSecondaryResult;

    public boolean createsSecondaryResult() {
        return createsSecondaryResult;
    }

    public void setCreatesSecondaryResult(boolean creates) {
        this.createsSecondaryResult = creates;
    }

    private GlobalContextRequirement globalContextRequirement;

    public GlobalContextRequirement getGlobalContextRequirement() {
        return globalContextRequirement;
    }

    public void setGlobalContextRequirement(GlobalContextRequirement requirement) {
        this.globalContextRequirement = requirement;
    }
}
