/*
 * Compiles one XSLT stylesheet, loaded as a platform resource, when the object is constructed, and
 * applies it to schema documents on request. transform builds the result with a linked tree
 * builder whose node factory is a SchemaNodeFactory, so the output elements are SchemaElement
 * subclasses tied to the given compiler and referrer. Each call creates its own controller and
 * factory, so one instance can run many transforms, and ID uniqueness is checked only within a
 * single output tree. Any compile or transform failure comes back as a SchemaException.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.SchemaCompiler;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.Version;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.TreeReceiver;
import net.sf.saxon.expr.instruct.GlobalParameterSet;
import net.sf.saxon.om.Durability;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.trans.CompilerInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XsltController;
import net.sf.saxon.tree.linked.LinkedTreeBuilder;
import net.sf.saxon.type.SchemaException;

/**
* Class representing stylesheet to convert source schema documents to compiled form
*/

public class SchemaDocumentTransformer {

    /**
     * Set once by the constructor and shared by every transform call.
     */
    private PreparedStylesheet pss;

    public SchemaDocumentTransformer(Configuration config, String filename) throws SchemaException {
        compileStylesheet(config, filename);
    }

    private void compileStylesheet(Configuration config, String filename) throws SchemaException {
        try {
            InputStream in = Version.platform.locateResource(filename, new ArrayList<>());
            // The file name becomes the system ID, so relative references inside the stylesheet
            // resolve against it.
            StreamSource ss = new StreamSource(in, filename);
            CompilerInfo info = config.getDefaultXsltCompilerInfo();
            pss = Compilation.compileSingletonPackage(config, info, ss);
        } catch (XPathException e) {
            throw new SchemaException(e);
        }
    }

    public TreeInfo transform(SchemaCompiler compiler, PipelineConfiguration pipe, SchemaElement referrer, NodeInfo input, GlobalParameterSet params)
            throws SchemaException {
        try {

            XsltController transformer = pss.newController();
            // A fresh controller per call keeps parameters and state from leaking between
            // transforms.
            transformer.initializeController(params);
            LinkedTreeBuilder builder = new LinkedTreeBuilder(pipe, Durability.LASTING);
            // A new factory per call gives each output tree its own id table, so an id repeated
            // across separate documents is not flagged.
            builder.setNodeFactory(new SchemaNodeFactory(compiler, pipe, referrer));

            // Relative URIs in the output resolve against the source document's location.
            transformer.setBaseOutputURI(input.getSystemId());
            transformer.setGlobalContextItem(input);
            // The input is both the global context item and the node where template matching
            // starts.
            transformer.applyTemplates(input, new TreeReceiver(builder));
            return builder.getCurrentRoot().getTreeInfo();

        } catch (TransformerException e) {
            throw new SchemaException(e);
        }
    }

}
