/*
 * Builds the element nodes of a stylesheet tree during compilation, deciding for each element
 * whether it becomes a standard XSLT element, a registered extension instruction, or a literal
 * result element. makeElementNode hands XSLT-namespace elements, children of a DataElement, and
 * all elements when extensions are disabled to the superclass. Otherwise it looks up an
 * ExtensionElementCreator for the element's namespace in the ProfessionalConfiguration.
 * makeXSLElement adds three XSLT 4.0 element kinds, and isElementAvailable answers availability
 * queries from the same creators. The extensions flag is read once at construction and shared by
 * these methods.
 */
package com.welromex.config.pe;

import com.welromex.config.ProfessionalConfiguration;
import com.welromex.trans.XSLArray;
import com.welromex.trans.XSLArrayMember;
import com.welromex.xsltextn.ExtensionElementCreator;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.accum.AccumulatorRegistry;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.style.AbsentExtensionElement;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.DataElement;
import net.sf.saxon.style.LiteralResultElement;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.style.StyleNodeFactory;
import net.sf.saxon.style.XSLModuleRoot;
import net.sf.saxon.style.XSLSwitch;
import net.sf.saxon.trans.XmlProcessingIncident;
import net.sf.saxon.tree.linked.ElementImpl;
import net.sf.saxon.tree.linked.NodeFactory;
import net.sf.saxon.tree.linked.NodeImpl;
import net.sf.saxon.type.SchemaType;

/**
 * A StyleNodeFactory for Saxon-PE.
 *
 * In addition to the standard XSLT elements, this factory creates registered extension
 * instructions (when extensions are allowed) and the XSLT 4.0 elements
 * xsl:array, xsl:array-member and xsl:switch.
 */
public class StyleNodeFactoryPE extends StyleNodeFactory implements NodeFactory {

    /**
     * Set from Feature.ALLOW_EXTERNAL_FUNCTIONS in the constructor; when false, no extension
     * creator is consulted, either when building nodes or in isElementAvailable.
     */
    protected boolean allowExtensions;

    public StyleNodeFactoryPE(Configuration config, Compilation compilation) {
        super(config, compilation);
        allowExtensions = config.getBooleanProperty(Feature.ALLOW_EXTERNAL_FUNCTIONS);
    }

    @Override
    public ElementImpl makeElementNode(NodeInfo parent, NodeName elementName, SchemaType elementType, boolean isNilled,
                                             AttributeMap attlist, NamespaceMap namespaces,
                                             PipelineConfiguration pipe, Location location, int sequence) {
        
        // Elements directly under the module root are exempt from the saxon-namespace warning
        // issued further down, so this is captured before any branching.
        final boolean toplevel = parent instanceof XSLModuleRoot;

        if (elementName.hasURI(NamespaceUri.XSLT) || !allowExtensions ||
            parent instanceof DataElement) {
            return super.makeElementNode(parent, elementName, elementType, isNilled, attlist, namespaces, pipe, location, sequence);
        } else {
            StyleElement extensionElement = null;
            // check whether it's an extension element
            NamespaceUri uri = elementName.getNamespaceUri();
            // The configuration must be a ProfessionalConfiguration here, or the cast fails; a
            // null result means no creator is registered for this namespace.
            ExtensionElementCreator eef =
                ((ProfessionalConfiguration)config).getExtensionElementCreator(uri);

            if (eef != null) {
                String localName = elementName.getLocalPart();
                // A creator may return null for a local name it does not know, in which case the
                // element is built by the superclass branch instead.
                extensionElement = eef.createExtensionElement(localName);
            }
            
            if (extensionElement != null) {

                String baseURI = null;
                int lineNumber = -1;
                int columnNumber = -1;

                // used for extension elements and literal result elements

                baseURI = location.getSystemId();
                lineNumber = location.getLineNumber();
                columnNumber = location.getColumnNumber();

                StyleElement temp;
                String localname = elementName.getLocalPart();

                if (allowExtensions) {
                    temp = extensionElement;
                    temp.setCompilation(getCompilation());
                } else {
                    temp = new AbsentExtensionElement();
                    final XmlProcessingIncident reason =
                                new XmlProcessingIncident("Extension instructions are disabled");
                    temp.setValidationError(reason, StyleElement.OnFailure.REPORT_IF_INSTANTIATED);
                }

                // Namespaces are set before initialise, and standard attributes are processed
                // last, before the saxon-namespace check that asks the element about its extension
                // namespaces.
                temp.setNamespaceMap(namespaces);
                temp.initialise(elementName, elementType, attlist, parent, sequence);
                temp.setLocation(baseURI, lineNumber, columnNumber);
                temp.processStandardAttributes(NamespaceUri.XSLT);

                // Example: a saxon: element inside a template, in a stylesheet whose
                // extension-element-prefixes omits the saxon namespace, draws warning SXWN9008 and
                // is rebuilt as a literal result element; the same element at top level stays an
                // extension element.
                if (uri.equals(NamespaceUri.SAXON) && !toplevel &&
                        !temp.isExtensionNamespace(NamespaceUri.SAXON)) {

                    XmlProcessingIncident te = new XmlProcessingIncident("saxon:" + localname +
                            " is not being treated as an extension instruction because the namespace " +
                            " http://saxon.sf.net/ has not been declared in extension-element-prefixes",
                            "SXWN9008",
                            temp).asWarning();

                    // Reported as a warning through the pipeline's error reporter, so compilation
                    // continues with the replacement element.
                    pipe.getErrorReporter().report(te);
                    // The replacement element is initialised in the same way as the extension element.
                    temp = new LiteralResultElement();
                    temp.setCompilation(getCompilation());
                    temp.setNamespaceMap(namespaces);
                    temp.initialise(elementName, elementType, attlist, parent, sequence);
                    temp.setLocation(baseURI, lineNumber, columnNumber);
                    temp.processStandardAttributes(NamespaceUri.XSLT);

                }
                // else it's a user-defined extension instruction
                return temp;

            } else {

                // No creator, or a creator that did not recognise the name: the superclass builds
                // the node, and any StyleElement it returns gets the current compilation attached,
                // just as extension elements do.
                ElementImpl instr = super.makeElementNode(parent, elementName, elementType, isNilled, attlist, namespaces, pipe, location, sequence);
                if (instr instanceof StyleElement) {
                    ((StyleElement)instr).setCompilation(getCompilation());
                }
                return instr;
            }

        }
    }

    @Override
    protected StyleElement makeXSLElement(int f, NodeImpl parent) {
        // The version is held as an integer, 40 for XSLT 4.0; for lower versions every name code
        // falls through to the superclass.
        if (getCompilation().getCompilerInfo().getXsltVersion() >= 40) {
            // name codes of xsl:array, xsl:array-member and xsl:switch
            switch (f) {
                case 134:
                    return new XSLArray();
                case 135:
                    return new XSLArrayMember();
                case 209:
                    return new XSLSwitch();
                default: break;
            }
        }
        return super.makeXSLElement(f, parent);
    }

    @Override
    public boolean isElementAvailable(NamespaceUri uri, String localName, boolean instructionsOnly) {
        // see if it is a standard XSLT one
        boolean b = super.isElementAvailable(uri, localName, instructionsOnly);
        // Standard XSLT elements are answered first, so they stay available even when extensions
        // are disabled.
        if (b) {
            return true;
        }

        if (!allowExtensions) {
            return false;
        }

        // see if it is a registered extension element (not registered in this stylesheet!)
        ExtensionElementCreator factory = ((ProfessionalConfiguration)config).getExtensionElementCreator(uri);
        if (factory == null) {
            return false;
        }

        // try to load extension element to test instructionsOnly
        try {
            // Availability is tested by actually creating the element; with instructionsOnly set,
            // the name counts only if the created element reports itself as an instruction.
            StyleElement s = factory.createExtensionElement(localName);
            return !instructionsOnly || s.isInstruction();
        } catch (Exception e) {
            // Any failure while creating the element, including a null result, is reported as not
            // available rather than propagated.
            return false;
        }
    }

    /**
     * Gives a plain registry here; StyleNodeFactoryEE overrides this to supply the EE registry.
     */
    @Override
    public AccumulatorRegistry makeAccumulatorManager() {
        return new AccumulatorRegistry();
    }
}
