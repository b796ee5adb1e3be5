package com.welromex.functions.extfn;

import java.io.StringWriter;
import java.util.Properties;

import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ResultDocument;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.SerializerFactory;
import net.sf.saxon.om.CopyOptions;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.serialize.SerializationProperties;
import net.sf.saxon.style.StylesheetPackage;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.StringValue;

/**
 * This class extends the serialize() function, allowing output format to be specified by name.
 * <p>The name refers to a named output definition in the containing stylesheet package.</p>
 */

public class Serialize extends SystemFunction {

    /**
     * Call  the function, returning a sequence given the arguments
     * @param context - the XPath dynamic context
     * @param arguments the values of the arguments, supplied as Sequences
     * @return the result of the function
     * @throws XPathException if a dynamic error occurs during the evaluation of the function
     */

    @Override
    public StringValue call(XPathContext context, Sequence[] arguments) throws XPathException {

        // An empty first argument gives an empty string rather than an error.
        NodeInfo node = (NodeInfo)arguments[0].head();
        if (node == null) {
            return StringValue.EMPTY_STRING;
        }
        Properties props = null;
        SerializationProperties outputProps;
        Item secondArg = arguments[1].head();
        if (secondArg instanceof StringValue) {
            String lexicalName = secondArg.getStringValue();
            // A string naming an output format is resolved against the named xsl:output
            // declarations of the containing stylesheet package. Outside a stylesheet, the string
            // is taken as the serialization method instead.
            PackageData pack = getRetainedStaticContext().getPackageData();
            if (pack instanceof StylesheetPackage) {
                StructuredQName qName;
                try {
                    // Lexical QName prefixes are resolved in the static context of the call.
                    qName = StructuredQName.fromLexicalQName(lexicalName, false, true, getRetainedStaticContext());
                } catch (XPathException e) {
                    throw new XPathException("Invalid output format name " + lexicalName + ". " + e.getMessage());
                }
                // use the name to get the serialization params from the stylesheet package
                props = ((StylesheetPackage)pack).getNamedOutputProperties(qName);
                if (props == null) {
                    throw new XPathException("Unknown output format " + lexicalName);
                }
                outputProps = new SerializationProperties(props);

            } else {
                // then just assume the string is the method name (XML, etc)
                outputProps = new SerializationProperties();
                outputProps.setProperty("method", lexicalName);
            }
        } else if ((secondArg instanceof NodeInfo && ((NodeInfo)secondArg).getNodeKind() == Type.ELEMENT &&
                ((NodeInfo)secondArg).getNamespaceUri().equals(NamespaceUri.XSLT) && ((NodeInfo)secondArg).getLocalPart().equals("output"))) {
            // it's a literal xsl:output element, so process it to extract the serialization properties
            props = new Properties();
            // An xsl:output element supplied as a literal is read for its attributes in the same
            // way as a declaration.
            ResultDocument.processXslOutputElement((NodeInfo)secondArg, props, context);
            outputProps = new SerializationProperties(props);
        } else {
            throw new XPathException(
                    "The second argument of saxon:serialize must either be a string literal, or an xsl:output element");
        }

        StringWriter result = new StringWriter();
        SerializerFactory sf = context.getConfiguration().getSerializerFactory();

        PipelineConfiguration pipe = context.getController().makePipelineConfiguration();
        // The dynamic context is attached to the pipeline so that the serializer can evaluate
        // against it.
        pipe.setXPathContext(context);
        Receiver out = sf.getReceiver(new StreamResult(result), outputProps, pipe);
        out.open();
        // copies with all namespaces and type annotations
        node.copy(out, CopyOptions.ALL_NAMESPACES | CopyOptions.TYPE_ANNOTATIONS, Loc.NONE);
        out.close();
        return new StringValue(result.toString());
    }


}
