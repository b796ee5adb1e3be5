/*
 * Answers, through one shared instance, whether an attribute on a given element is in a small
 * fixed table, keyed by attribute name with the allowed element names as values.
 */
package com.valtevik.tokenmarker.xhtml;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EscapeableAttributesRecognizer {

	private static EscapeableAttributesRecognizer instance = null;
	
	public static EscapeableAttributesRecognizer getInstance() {
		if (instance == null) {
			instance = new EscapeableAttributesRecognizer();
		}
		return instance;
	}
	
	private Map<String, List<String>> attrsMap = new HashMap<String, List<String>>();
	
	private EscapeableAttributesRecognizer() {
		// <input type="text" value="some text">
		attrsMap.put("value", Arrays.asList("input"));
		// <img src="smiley.gif" alt="Smiley face" height="42" width="42">
		attrsMap.put("alt", Arrays.asList("img"));
	}
	
	/**
	 * Looks up the attribute, then matches the element or a "*" wildcard; ("input","value") gives
	 * true, ("img","value") false, and an unknown attribute false.
	 */
	public boolean isSpecialAttribute(String elementName, String attributeName) {
		List<String> elements = attrsMap.get(attributeName);
		if (elements != null) {
			return elements.contains(elementName) || elements.contains("*");
		}
		return false;
	}
	
}
