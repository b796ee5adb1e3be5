/*
 * Maps XML element local names to the attribute names whose values hold XPath expressions, with
 * one map each for XML Schema, XSLT, XSpec and Schematron. The four maps start empty. Each public
 * getter fills its own map through the matching private init method the first time it finds that
 * map empty. After that, every call returns that same static map object. Keys are unprefixed names
 * such as "template", so callers match on local names.
 */
package com.valtevik.tokenmarker.activation;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XPathAttributesUtil {

  /**
   * XPath elements and attributes to expressions in XML Schema
   */
  private static final Map<String, List<String>> XSD_XPATH_ATTRS = new HashMap<>();
  /**
   * XPath elements and attributes to expressions in XSLTs
   */
  private static final Map<String, List<String>> XSLT_XPATH_ATTRS = new HashMap<>();
  /**
   * XPath elements and attributes to expressions in XSpec
   */
  private static final Map<String, List<String>> XSPEC_XPATH_ATTRS = new HashMap<>();
  
  /**
   * Elements and attributes to XPath expressions in Schematron schemas
   */
  private static final Map<String, List<String>> SCH_XPATH_ATTRS = new HashMap<>();

  /**
   * Shared attribute-name constants keep identical spellings across the four maps and their lists.
   */
  private static final String USE_WHEN = "use-when";
  private static final String MATCH = "match";
  private static final String SELECT = "select";
  private static final String TEST = "test";
  private static final String XPATH = "xpath";
  /**
   * Used as a key in the XSLT, Schematron and XSpec maps, with a different attribute list in each.
   */
  private static final String PARAM = "param";
  /**
   * Keys the XSLT, XSD and Schematron maps, each with its own attributes, so the same element name
   * resolves differently per map.
   */
  private static final String ASSERT = "assert";

  private XPathAttributesUtil() {
    // not to be instantiated
  }
  
  /**
   * Populate XPaths map
   */
  private static void initXSLTMap() {
    // Arrays.asList gives fixed-size lists, so set works on them but add or remove throws
    // UnsupportedOperationException.
    XSLT_XPATH_ATTRS.put("accumulator", Arrays.asList("applies-to", "initial-value", USE_WHEN));
    XSLT_XPATH_ATTRS.put("accumulator-rule", Arrays.asList(MATCH, SELECT, USE_WHEN));
    XSLT_XPATH_ATTRS.put("analyze-string", Arrays.asList(SELECT, USE_WHEN));
    XSLT_XPATH_ATTRS.put("apply-templates", Arrays.asList(SELECT, USE_WHEN));
    XSLT_XPATH_ATTRS.put(ASSERT, Arrays.asList(SELECT, TEST, USE_WHEN));
    XSLT_XPATH_ATTRS.put("attribute", Arrays.asList(SELECT, USE_WHEN));
    XSLT_XPATH_ATTRS.put("break", Arrays.asList(SELECT, USE_WHEN));
    XSLT_XPATH_ATTRS.put("catch", Arrays.asList(SELECT, USE_WHEN));
    XSLT_XPATH_ATTRS.put("comment", Arrays.asList(SELECT, USE_WHEN));
    XSLT_XPATH_ATTRS.put("copy", Arrays.asList(SELECT, "on-empty", USE_WHEN));
    XSLT_XPATH_ATTRS.put("copy-of", Arrays.asList(SELECT, USE_WHEN));
    XSLT_XPATH_ATTRS.put("element", Arrays.asList("on-empty", USE_WHEN));
    XSLT_XPATH_ATTRS.put("evaluate", Arrays.asList(XPATH, "with-params", "context-item", "namespace-context", USE_WHEN));
    XSLT_XPATH_ATTRS.put("for-each", Arrays.asList(SELECT, USE_WHEN));
    XSLT_XPATH_ATTRS.put("for-each-group", Arrays.asList(SELECT, "group-by", "group-adjacent", "group-starting-with",
        "group-ending-with", USE_WHEN));
    XSLT_XPATH_ATTRS.put("if", Arrays.asList(TEST, USE_WHEN));
    XSLT_XPATH_ATTRS.put("iterate", Arrays.asList(SELECT, USE_WHEN));
    // "key" is an element key here, mapped to match and use, and separately an attribute name
    // inside the map-entry list below.
    XSLT_XPATH_ATTRS.put("key", Arrays.asList(MATCH, "use", USE_WHEN));
    XSLT_XPATH_ATTRS.put("map-entry", Arrays.asList("key", SELECT, USE_WHEN));
    XSLT_XPATH_ATTRS.put("merge-key", Arrays.asList(SELECT, USE_WHEN));
    XSLT_XPATH_ATTRS.put("merge-source", Arrays.asList(SELECT, "for-each-item", "for-each-stream", USE_WHEN));
    XSLT_XPATH_ATTRS.put("message", Arrays.asList(SELECT, USE_WHEN));
    XSLT_XPATH_ATTRS.put("namespace", Arrays.asList(SELECT, USE_WHEN));
    XSLT_XPATH_ATTRS.put("number", Arrays.asList(SELECT, "value", "count", "from", USE_WHEN));
    XSLT_XPATH_ATTRS.put("on-completion", Arrays.asList(SELECT, USE_WHEN));
    XSLT_XPATH_ATTRS.put("on-empty", Arrays.asList(SELECT, USE_WHEN));
    XSLT_XPATH_ATTRS.put("on-non-empty", Arrays.asList(SELECT, USE_WHEN));
    XSLT_XPATH_ATTRS.put("package", Arrays.asList(USE_WHEN));
    XSLT_XPATH_ATTRS.put(PARAM, Arrays.asList(SELECT, USE_WHEN));
    XSLT_XPATH_ATTRS.put("perform-sort", Arrays.asList(SELECT, USE_WHEN));
    XSLT_XPATH_ATTRS.put("processing-instruction", Arrays.asList(SELECT, USE_WHEN));
    XSLT_XPATH_ATTRS.put("sequence", Arrays.asList(SELECT, USE_WHEN));
    XSLT_XPATH_ATTRS.put("sort", Arrays.asList(SELECT, USE_WHEN));
    XSLT_XPATH_ATTRS.put("stylesheet", Arrays.asList(USE_WHEN));
    XSLT_XPATH_ATTRS.put("value-of", Arrays.asList(SELECT, USE_WHEN));
    XSLT_XPATH_ATTRS.put("variable", Arrays.asList(SELECT, USE_WHEN));
    XSLT_XPATH_ATTRS.put("when", Arrays.asList(TEST, USE_WHEN));
    XSLT_XPATH_ATTRS.put("with-param", Arrays.asList(SELECT, USE_WHEN));
    XSLT_XPATH_ATTRS.put("template", Arrays.asList(MATCH, USE_WHEN));
    XSLT_XPATH_ATTRS.put("transform", Arrays.asList(USE_WHEN));

    XSLT_XPATH_ATTRS.put("try", Arrays.asList(SELECT, USE_WHEN));
    // This entry and the four after it list no use-when, so that attribute is not reported for
    // these elements.
    XSLT_XPATH_ATTRS.put("set-attribute", Arrays.asList(SELECT));
    XSLT_XPATH_ATTRS.put("set-property", Arrays.asList("object", SELECT));
    XSLT_XPATH_ATTRS.put("assign", Arrays.asList(SELECT));
    XSLT_XPATH_ATTRS.put("return", Arrays.asList(SELECT));
    XSLT_XPATH_ATTRS.put("while", Arrays.asList(TEST));
    
  }

  /**
   * Populate XSchema (XSD) Map
   */
  private static void initXSDMap() {
    // XSD (XML Schema)
    XSD_XPATH_ATTRS.put("alternative", Arrays.asList(TEST));
    // Only four XSD elements are mapped; alternative and assert use test, while field and selector
    // use xpath.
    XSD_XPATH_ATTRS.put(ASSERT, Arrays.asList(TEST));
    XSD_XPATH_ATTRS.put("field", Arrays.asList(XPATH));
    XSD_XPATH_ATTRS.put("selector", Arrays.asList(XPATH));
  }

  /**
   * Populate the map of Schematron elements to attributes eligible for XPath
   * validation highlight
   */
  private static void initSchematronMap() {
    SCH_XPATH_ATTRS.put("rule", Arrays.asList("context"));
    SCH_XPATH_ATTRS.put("let", Arrays.asList("value"));
    SCH_XPATH_ATTRS.put("name", Arrays.asList("path"));
    SCH_XPATH_ATTRS.put("value-of", Arrays.asList(SELECT));
    // Assert and report share the same pair of attributes, test and subject.
    SCH_XPATH_ATTRS.put(ASSERT, Arrays.asList(TEST, "subject"));
    SCH_XPATH_ATTRS.put("report", Arrays.asList(TEST, "subject"));
    
    // Pattern element has a documents attribute that can contain XPath expressions
    SCH_XPATH_ATTRS.put("pattern", Arrays.asList("documents"));
    
    // These four elements mostly carry match with select and use-when; delete lists only match and
    // use-when.
    SCH_XPATH_ATTRS.put("add", Arrays.asList(MATCH, SELECT, USE_WHEN));
    SCH_XPATH_ATTRS.put("delete", Arrays.asList(MATCH, USE_WHEN));
    SCH_XPATH_ATTRS.put("replace", Arrays.asList(MATCH, SELECT, USE_WHEN));
    SCH_XPATH_ATTRS.put("stringReplace", Arrays.asList(MATCH, SELECT, USE_WHEN));
    SCH_XPATH_ATTRS.put("keep", Arrays.asList(SELECT));
    
    // Fix lists use-when and use-for-each but no match, unlike the elements just above.
    SCH_XPATH_ATTRS.put("fix", Arrays.asList(USE_WHEN, "use-for-each"));
    
    SCH_XPATH_ATTRS.put("group", Arrays.asList(USE_WHEN));
    
    // Parameters and user-entry elements also contain XPath
    // expressions in their attributes
    SCH_XPATH_ATTRS.put(PARAM, Arrays.asList("default"));
    SCH_XPATH_ATTRS.put("with-param", Arrays.asList(SELECT));
    SCH_XPATH_ATTRS.put("user-entry", Arrays.asList("default"));
  }
  
  /**
   * 
   * @return A map of Schematron elements to attributes eligible for XPath
   * validation highlight
   */
  public static Map<String, List<String>> getSchematronElementsToXPathAttributesMap() {
    // Filling is triggered by emptiness, not by a flag, so if a caller clears the returned map,
    // the next call refills it.
    if (SCH_XPATH_ATTRS.isEmpty()) {
      initSchematronMap();
    }
    return SCH_XPATH_ATTRS;
  }
  
  /**
   * 
   * @return XSD (XML Schema) XPath elements and attributes map
   */
  public static Map<String, List<String>> getSchemaElementsToXPathAttributesMap() {
    // Same lazy fill as the other getters; the first call runs initXSDMap and later calls return
    // the filled map.
    if (XSD_XPATH_ATTRS.isEmpty()) {
      initXSDMap();
    } 
    return XSD_XPATH_ATTRS;
  }
  
  /**
   * 
   * @return XSLT access to XPath elements and attributes map
   */
  public static Map<String, List<String>> getStylesheetElementsToXPathAttributesMap() {
    // The XSLT map is the largest, so deferring it until this first call keeps its entries out of
    // memory until XSLT lookup is needed.
    if (XSLT_XPATH_ATTRS.isEmpty()) {
      initXSLTMap();
    }
    return XSLT_XPATH_ATTRS;
  }
  
  /**
   * 
   * @return XSPEC access to XPath elements and attributes map
   */
  public static Map<String, List<String>> getXSPECElementsToXPathAttributesMap() {
    // Returns the shared XSpec map, filled on first use with context, expect and param.
    if (XSPEC_XPATH_ATTRS.isEmpty()) {
      initXSPECMap();
    }
    return XSPEC_XPATH_ATTRS;
  }

  /**
   * Init XSPEC XPath elements/attributes map
   */
  private static void initXSPECMap() {
    // Expect is the only XSpec element with two attributes, select and test.
    XSPEC_XPATH_ATTRS.put("context", Arrays.asList(SELECT));
    XSPEC_XPATH_ATTRS.put("expect", Arrays.asList(SELECT, TEST));
    XSPEC_XPATH_ATTRS.put(PARAM, Arrays.asList(SELECT));
  }
 
}
