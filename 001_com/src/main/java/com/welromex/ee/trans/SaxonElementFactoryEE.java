/*
 * Maps the local name of an extension element to a new instance of the class that implements it,
 * returning a fresh object on every call. Names it does not recognise are passed on to
 * SaxonElementFactory.FACTORY, which handles the general extension elements.
 */
package com.welromex.ee.trans;

import com.welromex.ee.xtupdate.SaxonChange;
import com.welromex.ee.xtupdate.SaxonDelete;
import com.welromex.ee.xtupdate.SaxonInsert;
import com.welromex.ee.xtupdate.SaxonRename;
import com.welromex.ee.xtupdate.SaxonReplace;
import com.welromex.ee.xtupdate.SaxonUpdate;
import com.welromex.trans.XSLArray;
import com.welromex.trans.XSLArrayMember;
import com.welromex.xsltextn.ExtensionElementCreator;
import com.welromex.xsltextn.style.SaxonAssign;
import com.welromex.xsltextn.style.SaxonDeepUpdate;
import com.welromex.xsltextn.style.SaxonDo;
import com.welromex.xsltextn.style.SaxonDoctype;
import com.welromex.xsltextn.style.SaxonElementFactory;
import com.welromex.xsltextn.style.SaxonEntityRef;
import com.welromex.xsltextn.style.SaxonImportQuery;
import com.welromex.xsltextn.style.SaxonTabulateMaps;
import com.welromex.xsltextn.style.SaxonWhile;

import net.sf.saxon.style.XSLItemType;

/**
 * This class contains a factory method that understands the SaxonEE extension elements
 */
public abstract class SaxonElementFactoryEE {

    /**
     * This object may be used to provide a factory for creating instances of SaxonEE XSLT extension instructions.
     */

    public static final ExtensionElementCreator FACTORY = localname -> {
        // Names are matched exactly and case-sensitively with String.equals. A null local name
        // throws NullPointerException here, before any fallback is tried.
        if (localname.equals("array")) {
            return new XSLArray();
        } else if (localname.equals("array-member")) {
            return new XSLArrayMember();
        } else if (localname.equals("assign")) {
            return new SaxonAssign();
        } else if (localname.equals("change")) {
            // The change, delete, insert, rename, replace and update elements are all built from
            // classes in the xtupdate package.
            return new SaxonChange();
        } else if (localname.equals("deep-update")) {
            return new SaxonDeepUpdate();
        } else if (localname.equals("delete")) {
            return new SaxonDelete();
        } else if (localname.equals("do")) {
            return new SaxonDo();
        } else if (localname.equals("doctype")) {
            return new SaxonDoctype();
        } else if (localname.equals("entity-ref")) {
            return new SaxonEntityRef();
        } else if (localname.equals("import-query")) {
            return new SaxonImportQuery();
        } else if (localname.equals("insert")) {
            return new SaxonInsert();
        } else if (localname.equals("item-type")) {
            // "item-type" yields an XSLItemType. PrincipalStylesheetModuleEE.importSchemata later
            // finds these declarations by type and indexes their type aliases.
            return new XSLItemType();
        } else if (localname.equals("rename")) {
            return new SaxonRename();
        } else if (localname.equals("replace")) {
            return new SaxonReplace();
        } else if (localname.equals("tabulate-maps")) {
            return new SaxonTabulateMaps();
        } else if (localname.equals("update")) {
            return new SaxonUpdate();
        } else if (localname.equals("while")) {
            return new SaxonWhile();
        } else {
            // Fall back to the general Saxon extension element factory
            return SaxonElementFactory.FACTORY.createExtensionElement(localname);
        }
    };
}
