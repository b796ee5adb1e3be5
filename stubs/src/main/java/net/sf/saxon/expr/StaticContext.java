// Stand-in for the engine's static context of an expression.
package net.sf.saxon.expr;

import net.sf.saxon.Configuration;

public interface StaticContext {
    Configuration getConfiguration();

    PackageData getPackageData();

    default Expression bindVariable(net.sf.saxon.om.StructuredQName qName) throws net.sf.saxon.trans.XPathException {
        // Always throws in this stub, where Saxon's static contexts bind the name to the variable
        // it declares.
        throw new UnsupportedOperationException("StaticContext.bindVariable");
    }

    default net.sf.saxon.s9api.Location getContainingLocation() {
        return net.sf.saxon.expr.parser.Loc.NONE;
    }

    default String getDefaultCollationName() {
        return net.sf.saxon.lib.NamespaceConstant.CODEPOINT_COLLATION_URI;
    }

    default net.sf.saxon.om.NamespaceUri getDefaultElementNamespace() {
        return net.sf.saxon.om.NamespaceUri.NULL;
    }

    default net.sf.saxon.om.NamespaceUri getDefaultFunctionNamespace() {
        return net.sf.saxon.om.NamespaceUri.FN;
    }

    default net.sf.saxon.functions.FunctionLibrary getFunctionLibrary() {
        throw new UnsupportedOperationException("StaticContext.getFunctionLibrary");
    }

    default net.sf.saxon.trans.KeyManager getKeyManager() {
        throw new UnsupportedOperationException("StaticContext.getKeyManager");
    }

    default net.sf.saxon.om.NamespaceResolver getNamespaceResolver() {
        throw new UnsupportedOperationException("StaticContext.getNamespaceResolver");
    }

    default net.sf.saxon.s9api.UnprefixedElementMatchingPolicy getUnprefixedElementMatchingPolicy() {
        return net.sf.saxon.s9api.UnprefixedElementMatchingPolicy.DEFAULT_NAMESPACE;
    }

    default String getStaticBaseURI() {
        throw new UnsupportedOperationException("StaticContext.getStaticBaseURI");
    }

    default int getXPathVersion() {
        // Fixed at 31 in this stub, where each Saxon static context reports its own XPath version.
        return 31;
    }

    default net.sf.saxon.expr.parser.RetainedStaticContext makeRetainedStaticContext() {
        throw new UnsupportedOperationException("StaticContext.makeRetainedStaticContext");
    }

    default boolean isInBackwardsCompatibleMode() {
        return false;
    }

    default XPathContext makeEarlyEvaluationContext() {
        return new EarlyEvaluationContext(getConfiguration());
    }

    /**
     * Empty body, so warnings are dropped here, where Saxon's contexts pass them on to an error
     * reporter.
     */
    default void issueWarning(String message, String errorCode, net.sf.saxon.s9api.Location locator) {
    }

    default String getSystemId() {
        return null;
    }

    default boolean isImportedSchema(net.sf.saxon.om.NamespaceUri namespace) {
        return false;
    }

    default java.util.Set<net.sf.saxon.om.NamespaceUri> getImportedSchemaNamespaces() {
        return java.util.Collections.emptySet();
    }

    default net.sf.saxon.type.ItemType getRequiredContextItemType() {
        return net.sf.saxon.type.AnyItemType.getInstance();
    }

    default net.sf.saxon.trans.DecimalFormatManager getDecimalFormatManager() {
        return null;
    }

    default net.sf.saxon.type.ItemType resolveTypeAlias(net.sf.saxon.om.StructuredQName typeName) {
        return null;
    }
}
