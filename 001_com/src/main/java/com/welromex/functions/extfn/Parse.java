/*
 * Parses a string argument as an XML document and returns the root of the tree built from it. An
 * optional options map is validated and turned into parse options. Those options can set the base
 * URI and whitespace handling. Without a strip-space option, the rules of the enclosing stylesheet
 * package apply, or otherwise only ignorable whitespace is stripped. Subclasses can alter the
 * final parse options through setXMLReader before parsing begins.
 */
package com.welromex.functions.extfn;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.Builder;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.Doc_2;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.IgnorableSpaceStrippingRule;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.style.StylesheetPackage;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.value.AtomicValue;

/**
 * This class implements the saxon:parse() extension function
 */

public class Parse extends SystemFunction {

    /**
     * Call method to invoke the function
     */

    public NodeInfo call(XPathContext context, Sequence[] arguments) throws XPathException {
        Controller controller = context.getController();
        Configuration config = controller.getConfiguration();
        AtomicValue content = (AtomicValue) arguments[0].head();
        StringReader reader = new StringReader(content.getStringValue());
        // The system ID starts as the static base URI and is set again below once the options are
        // known.
        Source source = new StreamSource(reader, getStaticBaseUriString());

        Map<String, GroundedValue> checkedOptions;
        ParseOptions parseOptions;
        // With a single argument, an empty option map is used, so the lookups below return null
        // and the defaults apply.
        if (arguments.length == 1) {
            checkedOptions = new HashMap<>();
            parseOptions = new ParseOptions();
        } else {
            // The supplied map is checked against this function's option details and then
            // converted to ParseOptions by the shared helper also used by doc().
            checkedOptions = getDetails().optionDetails
                    .processSuppliedOptions((MapItem) arguments[1].head(), context);
            parseOptions = Doc_2.setParseOptions(getRetainedStaticContext(), checkedOptions, context);
        }
        Sequence suppliedBaseUriVal = checkedOptions.get("base-uri");
        // A missing base-uri option and one given as an empty sequence both fall back to the
        // static base URI.
        if (suppliedBaseUriVal == null || suppliedBaseUriVal.head() == null) {
            source.setSystemId(getStaticBaseUriString());
        } else {
            source.setSystemId(suppliedBaseUriVal.head().getStringValue());
        }

        Builder builder = controller.makeBuilder();
        // Tree statistics can only be attached when the builder is a TinyBuilder, and other
        // builders are used as they are.
        if (builder instanceof TinyBuilder) {
            ((TinyBuilder) builder).setStatistics(
                    config.getTreeStatistics().FN_PARSE_STATISTICS);
        }
        // Events go to this receiver, which is either the builder itself or an annotation stripper
        // placed in front of it.
        Receiver receiver = builder;
        PackageData pd = getRetainedStaticContext().getPackageData();
        // A caller-supplied strip-space option keeps the rule set from the options map. Otherwise
        // a stylesheet package supplies its own rule and may also strip type annotations, and
        // other contexts strip only ignorable whitespace.
        if (checkedOptions.get("strip-space") == null) {
            if (pd instanceof StylesheetPackage) {
                parseOptions = parseOptions.withSpaceStrippingRule(
                        ((StylesheetPackage) pd).getSpaceStrippingRule());
                if (((StylesheetPackage) pd).isStripsTypeAnnotations()) {
                    receiver = config.getAnnotationStripper(receiver);
                }
            } else {
                parseOptions = parseOptions.withSpaceStrippingRule(IgnorableSpaceStrippingRule.getInstance());
            }
        }
        parseOptions = parseOptions.withErrorReporter(context.getController().getErrorReporter());
        // The hook runs after every other option is set, so an override sees the full set.
        parseOptions = setXMLReader(config, parseOptions);
        // The receiver may be a wrapper, so it is given the builder's pipeline configuration
        // explicitly before events are sent.
        receiver.setPipelineConfiguration(builder.getPipelineConfiguration());
        Sender.send(source, receiver, parseOptions);
        NodeInfo node = builder.getCurrentRoot();
        // The builder is reset only after the root has been taken from it.
        builder.reset();
        return node;
    }

    /**
     * Provide a method to tailor the configuration of the XML parser to be used. Subclasses
     * may override this to supply a specially tailored XML parser
     *
     * @param config         the Saxon configuration
     * @param parseOptions   the parse options for the XML parser
     * @return the parse options to be used. In this implementation the value originally supplied, unchanged
     */

    protected ParseOptions setXMLReader(Configuration config, ParseOptions parseOptions) throws XPathException {
        return parseOptions;
    }

}
