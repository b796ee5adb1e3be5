package com.welromex.ee.extfn;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceCollector;
import net.sf.saxon.event.Sink;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.DummyNamespaceResolver;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.Invalidity;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.StandardInvalidityHandler;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.ma.map.DictionaryMap;
import net.sf.saxon.ma.map.KeyValuePair;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.AbsolutePath;
import net.sf.saxon.om.CopyOptions;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.type.ValidationParams;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

/**
 * Implement the saxon:validate() extension function. This is similar to the XPath 3.1
 * validate() function except that offers more options to control the error-handling
 *
 * The first argument to this function is a node (document, element, or attribute) to be
 * validated. The result is returned as a map containing the following keys (only keys
 * for which a value is available are set):
 *
 * * node - the validated node; omitted if buildTree is false, and omitted on failure unless
 *   buildTree was explicitly set to true.
 * * valid - true() if the node is valid, false() otherwise
 * * errors - present only on failure; a sequence of maps, one per error, as follows:
 *     "code": qname?,
 *     "message": string,
 *     "specPart": int?,
 *     "constraint": string?,
 *     "clause": string?,
 *     "line": int?,
 *     "column": int?,
 *     "systemId": string?,
 *     "publicId": string?,
 *     "node": node()?,
 *     "path": string?
 *
 * The second argument to the function is a map giving options as follows:
 * * buildTree - true() (default) or false() or (). If explicitly set to true, the validated node is
 *   returned even if validation fails.
 * * processContents - set to "strict" (default) or "lax"
 * * expandDefaults - true() (default) or false()
 * * type: the expected type of the node as a QName
 *
 * The third argument to the function is a map used to supply values to be used by customized validation
 * rules; its keys must be strings or QNames.
 */

public class ValidateFn extends SystemFunction {

    public ValidateFn() {
    }

    /**
     * Call the function. Must be overridden in a subclass unless makeOptimizedFunctionCall() is overridden
     *
     * @param context the XPath dynamic evaluation context
     * @param arguments the actual arguments to be supplied
     * @return the result of the function
     * @throws XPathException if a dynamic error occurs within the function
     */
    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        // Validation continues after errors, so every failure is collected here and reported
        // together in the result map.
        final List<Invalidity> errorList = new ArrayList<>(5);
        // Holds at most one node: the node most recently copied into the validator. The copy
        // informee sets it, and LocalInvalidityHandler reads it to attach location, path and node
        // to each error.
        final List<NodeInfo> currentErrorNode = new ArrayList<>(1);
        // Becomes true only when buildTree is explicitly set to true. This is what makes the tree
        // appear in the result even after a failure, while the default (buildTree absent) omits
        // it.
        boolean outputDocumentOnFailure = false;
        NodeInfo resultNode = null;
        Configuration config = context.getConfiguration();
        NodeInfo input = (NodeInfo) arguments[0].head();
        // An empty first argument returns the empty sequence, not a map.
        if (input == null) {
            return EmptySequence.getInstance();
        }
        SchemaType schemaType = null;
        int validation = Validation.STRICT;
        boolean expand = true;
        boolean buildTree = true;

        if (arguments.length >= 2) {
            MapItem options = (MapItem)arguments[1].head();
            Sequence val = options.get(StringValue.bmp("buildTree"));
            // An empty-sequence value for buildTree is treated like an absent key, so the default
            // of true applies.
            if (val != null && val.head() != null) {
                // The test is on the Sequence itself being a BooleanValue. A boolean wrapped in
                // another Sequence class would be rejected by this check.
                if (val instanceof BooleanValue) {
                    buildTree = ((BooleanValue)val).getBooleanValue();
                    outputDocumentOnFailure = buildTree;
                } else {
                    throw new XPathException("buildTree must be true() or false() or ()");
                }
            }

            val = options.get(StringValue.bmp("type"));
            if (val != null) {
                if (val instanceof QNameValue) {
                    schemaType = config.getSchemaType(((QNameValue) val).getStructuredQName());
                    // An unknown type name is an error, not a reason to skip the type constraint.
                    if (schemaType == null) {
                        throw new XPathException("Unknown type " + val, "XPTY0004");
                    }
                } else {
                    throw new XPathException("'type' option in second argument of saxon:validate() must be a QName", "XPTY0004");
                }
            }

            val = options.get(StringValue.bmp("processContents"));
            if (val != null) {
                if (val instanceof StringValue) {
                    String s = ((StringValue)val).getStringValue();
                    switch (s) {
                        case "strict":
                            // do nothing
                            break;
                        case "lax":
                            validation = Validation.LAX;
                            break;
                        default:
                            throw new XPathException("processContents must be 'strict' or 'lax'");
                    }
                } else {
                    throw new XPathException("'processContents' option in second argument of saxon:validate() must be a string", "XPTY0004");
                }
            }

            val = options.get(StringValue.bmp("expandDefaults"));
            if (val != null) {
                if (val instanceof BooleanValue) {
                    expand = ((BooleanValue)val).getBooleanValue();
                } else {
                    throw new XPathException("expandDefaults must be true() or false()");
                }
            }
        }

        ValidationParams params = new ValidationParams();

        // Keys may be strings or QNames. A string such as "limit" becomes a QName in no namespace
        // with local name "limit".
        if (arguments.length >= 3) {
            MapItem rawParams = (MapItem)arguments[2].head();
            for (KeyValuePair pair : rawParams.keyValuePairs()) {
                AtomicValue key = pair.key;
                QNameValue qKey;
                if (key instanceof QNameValue) {
                    qKey = (QNameValue)key;
                } else if (key instanceof StringValue) {
                    qKey = new QNameValue("", NamespaceUri.NULL, key.getStringValue());
                } else {
                    throw new XPathException("key value in third argument to saxon:validate must be a string or QName");
                }
                params.put(qKey.getStructuredQName(), pair.value);
            }
        } else {
            // This replaces the empty params already created above with another empty instance, so
            // the result is the same either way.
            params = new ValidationParams();
        }

        // withContinueAfterValidationErrors(true) makes the validator report every invalidity to
        // the handler instead of stopping at the first one.
        ParseOptions parseOptions = new ParseOptions()
                .withValidationParams(params)
                .withSchemaValidationMode(validation)
                .withTopLevelType(schemaType)
                .withExpandAttributeDefaults(expand)
                .withContinueAfterValidationErrors(true);

        PipelineConfiguration pipe = context.getController().makePipelineConfiguration();
        pipe.setParseOptions(parseOptions);
        pipe.setXPathContext(context);
        // Remember the node currently being copied, so that errors can be related to it
        pipe.setCopyInformee(element -> {
            currentErrorNode.clear();
            currentErrorNode.add(element);
            return null;
        });

        // The handler is added after the pipe was given the earlier parseOptions object. Only the
        // validators built below receive this copy that includes the handler.
        parseOptions = parseOptions.withInvalidityHandler(new LocalInvalidityHandler(
                config, currentErrorNode, errorList));

        final int kind = input.getNodeKind();
        final Receiver val;
        switch (kind) {
            case Type.DOCUMENT: {
                // When no tree is wanted, output goes to a Sink, so the nodes are validated and
                // then discarded.
                final Receiver out = buildTree ? new SequenceCollector(pipe) : new Sink(pipe);
                val = config.getDocumentValidator(out, input.getBaseURI(), parseOptions, null);
                val.setPipelineConfiguration(out.getPipelineConfiguration());
                val.setSystemId(input.getBaseURI());
                input.copy(val, CopyOptions.ALL_NAMESPACES, Loc.NONE);
                resultNode = buildTree ? (NodeInfo) ((SequenceCollector) out).getFirstItem() : null;
                break;
            }
            case Type.ELEMENT: {
                final Receiver out = buildTree ? new SequenceCollector(pipe) : new Sink(pipe);
                // The element's own name is used as the required top-level element, so validation
                // starts from its declaration.
                parseOptions = parseOptions.withTopLevelElement(NameOfNode.makeName(input).getStructuredQName());
                val = config.getElementValidator(out, parseOptions, Loc.NONE);
                val.setPipelineConfiguration(out.getPipelineConfiguration());
                val.setSystemId(input.getBaseURI());
                input.copy(val, CopyOptions.ALL_NAMESPACES, Loc.NONE);
                resultNode = buildTree ? (NodeInfo) ((SequenceCollector) out).getFirstItem() : null;
                break;
            }
            case Type.ATTRIBUTE: {
                // Stays as untypedAtomic only on paths that leave it unchanged. A strict or lax
                // attribute validation that fails in the catch below also keeps untypedAtomic as
                // the annotation.
                SimpleType simpleType = BuiltInAtomicType.UNTYPED_ATOMIC; // for the non-validating case;
                // When an explicit type is given, only the string value is checked against that
                // simple type, and processContents is ignored. A complex type given here falls
                // through to validation by attribute declaration instead.
                if (schemaType instanceof SimpleType) {
                    simpleType = (SimpleType) schemaType;
                    ValidationFailure err = simpleType.validateContent(
                            input.getUnicodeStringValue(),
                            DummyNamespaceResolver.getInstance(),
                            context.getConfiguration().getConversionRules());
                    if (err != null) {
                        ValidationFailure ve = new ValidationFailure(
                                "Attribute value " + Err.wrap(input.getUnicodeStringValue(), Err.VALUE) +
                                        " does not match the required type " + schemaType.getDescription() + ". " +
                                        err.getMessage());
                        // XTTE1540 is used so that attribute type failures carry an XSLT type
                        // error code.
                        ve.setErrorCode("XTTE1540");
                        ve.setSchemaType(schemaType);
                        ve.setPath(AbsolutePath.pathToNode(input));
                        errorList.add(ve);
                    }

                } else if (validation == Validation.STRICT || validation == Validation.LAX) {
                    try {
                        simpleType = config.validateAttribute(
                                NameOfNode.makeName(input).getStructuredQName(),
                                input.getUnicodeStringValue(),
                                validation);
                    } catch (ValidationException e) {
                        ValidationFailure vf = e.getValidationFailure();
                        vf.setInvalidNode(input);
                        errorList.add(vf);
                    }
                } else {
                    // This branch is reachable only if validation is neither strict nor lax. Since
                    // only those two modes can be set above, in practice it is never taken, and
                    // the input attribute would be returned unchanged.
                    resultNode = input;
                    break; // no validation; do nothing
                }
                if (buildTree) {
                    // The validated attribute is an orphan copy with the new type annotation,
                    // detached from the input's parent.
                    Orphan orphan = new Orphan(config);
                    orphan.setNodeKind(Type.ATTRIBUTE);
                    orphan.setNodeName(NameOfNode.makeName(input));
                    orphan.setStringValue(input.getUnicodeStringValue());
                    orphan.setTypeAnnotation(simpleType);
                    resultNode = orphan;
                } else {
                    resultNode = null;
                }
                break;
            }
            default:
                throw new XPathException("Input to saxon:validate must be a document, element, or attribute node", "XPTY0004");
        }

        DictionaryMap result = new DictionaryMap();
        // With no errors, the node is included whenever buildTree is true. After a failure it is
        // included only when buildTree was explicitly set to true.
        if (errorList.isEmpty()) {
            if (buildTree) {
                result.initialPut("node", resultNode);
            }
            result.initialPut("valid", BooleanValue.TRUE);
        } else {
            result.initialPut("valid", BooleanValue.FALSE);
            if (outputDocumentOnFailure) {
                result.initialPut("node", resultNode);
            }
            List<Item> errors = new ArrayList<>(errorList.size());
            for (Invalidity te : errorList) {
                // The cast assumes every recorded invalidity is a ValidationFailure, which holds
                // for the entries this method and its handler add.
                ValidationFailure v = (ValidationFailure) te;

                DictionaryMap im = new DictionaryMap();
                if (v.getErrorCodeQName() != null) {
                    im.initialPut("code", new QNameValue(v.getErrorCodeQName(), BuiltInAtomicType.QNAME));
                }
                im.initialPut("message", new StringValue(v.getMessage()));
                // -1 marks an unknown schema part, line or column, and such keys are left out of
                // the error map.
                if (v.getSchemaPart() != -1) {
                    im.initialPut("specPart", new Int64Value(v.getSchemaPart()));
                }
                if (v.getConstraintName() != null) {
                    im.initialPut("constraint", new StringValue(v.getConstraintName()));
                }
                if (v.getConstraintClauseNumber() != null) {
                    im.initialPut("clause", new StringValue(v.getConstraintClauseNumber()));
                }
                if (v.getLineNumber() != -1) {
                    im.initialPut("line", new Int64Value(v.getLineNumber()));
                }
                if (v.getColumnNumber() != -1) {
                    im.initialPut("column", new Int64Value(v.getColumnNumber()));
                }
                if (v.getSystemId() != null) {
                    im.initialPut("systemId", new StringValue(v.getSystemId()));
                }
                if (v.getPublicId() != null) {
                    im.initialPut("publicId", new StringValue(v.getPublicId()));
                }
                if (v.getInvalidNode() != null) {
                    im.initialPut("node", v.getInvalidNode());
                }
                if (v.getPath() != null) {
                    im.initialPut("path", new StringValue(v.getPath().getPathUsingUris()));
                }
                errors.add(im);
            }
            result.initialPut("errors", SequenceExtent.makeSequenceExtent(errors));
        }


        return result;
    }


    /**
     * Collects failures into a list instead of writing a report. Starting and ending a report are
     * deliberately left empty, and endReporting returns no summary.
     */
    private static class LocalInvalidityHandler extends StandardInvalidityHandler {
        List<NodeInfo> currentErrorNode;
        List<Invalidity> errorList;

        /**
         * Create an InvalidityHandler that adds each reported failure to a list
         *
         * @param config the Saxon Configuration
         * @param currentErrorNode a list which the application should maintain in which the error node appears, if any
         * @param errorList the list to which error information is to be added, in the form of ValidationFailure objects
         */
        public LocalInvalidityHandler(Configuration config, List<NodeInfo> currentErrorNode, List<Invalidity> errorList) {
            super(config);
            this.errorList = errorList;
            this.currentErrorNode = currentErrorNode;
        }

        @Override
        public void startReporting(String systemId) {

        }

        @Override
        public void reportInvalidity(Invalidity failure) {
            // When a copied element is known, the error's locator, path and invalid node are
            // replaced with that element's. Otherwise the failure is kept as it was reported.
            if (!currentErrorNode.isEmpty()) {
                ((ValidationFailure) failure).setSourceLocator(currentErrorNode.get(0));
                ((ValidationFailure) failure).setPath(AbsolutePath.pathToNode(currentErrorNode.get(0)));
                ((ValidationFailure) failure).setInvalidNode(currentErrorNode.get(0));
            }
            errorList.add(failure);
        }

        @Override
        public Sequence endReporting() {
            return null;
        }
    }

}
