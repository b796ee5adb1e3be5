/*
 * Decides whether an attribute on an element holds JavaScript event code, from a fixed table built
 * once in the shared instance. Each key is an event attribute name and its list names the elements
 * it applies to, with "*" for any element. JSAttrActivationRule asks it with the tag name taken
 * after '<' and an attribute name, to decide whether to start watching for the value.
 */
package com.valtevik.tokenmarker.xhtml;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JSAttributesRecognizer {
	
	/**
	 * Created on the first getInstance call and kept for every later one.
	 */
	private static JSAttributesRecognizer instance = null;
	
	public static JSAttributesRecognizer getInstance() {
		if (instance == null) {
			instance = new JSAttributesRecognizer();
		}
		return instance;
	}
	
	/**
	 * Keys are attribute names compared exactly, so "onClick" finds no entry; each list is
	 * fixed-size from Arrays.asList.
	 */
	private Map<String, List<String>> jsAttrsMap = new HashMap<String, List<String>>();
	
	/**
	 * Each put adds a distinct key; a repeated put of the same name would replace the earlier list
	 * rather than merge with it.
	 */
	private JSAttributesRecognizer() {
		jsAttrsMap.put("onabort", Arrays.asList("*"));
		// Entries listing only "body" apply to that element alone, so ("body","onafterprint") is
		// true and ("div","onafterprint") is false.
		jsAttrsMap.put("onafterprint", Arrays.asList("body"));
		jsAttrsMap.put("onbeforeprint", Arrays.asList("body"));
		jsAttrsMap.put("onbeforeunload", Arrays.asList("body"));
		jsAttrsMap.put("onblur", Arrays.asList("*"));
		jsAttrsMap.put("oncancel", Arrays.asList("*"));
		jsAttrsMap.put("oncanplay", Arrays.asList("*"));
		jsAttrsMap.put("oncanplaythrough", Arrays.asList("*"));
		jsAttrsMap.put("onchange", Arrays.asList("*"));
	
		jsAttrsMap.put("onclick", Arrays.asList("*"));
		jsAttrsMap.put("onclose", Arrays.asList("*"));
		jsAttrsMap.put("oncontextmenu", Arrays.asList("*"));
		jsAttrsMap.put("oncopy", Arrays.asList("*"));
		
		jsAttrsMap.put("oncuechange", Arrays.asList("*"));
		jsAttrsMap.put("oncut", Arrays.asList("*"));
		jsAttrsMap.put("ondblclick", Arrays.asList("*"));
		
		jsAttrsMap.put("ondrag", Arrays.asList("*"));
		jsAttrsMap.put("ondragend", Arrays.asList("*"));
		jsAttrsMap.put("ondragenter", Arrays.asList("*"));
		jsAttrsMap.put("ondragexit", Arrays.asList("*"));
		jsAttrsMap.put("ondragleave", Arrays.asList("*"));
		jsAttrsMap.put("ondragover", Arrays.asList("*"));
		jsAttrsMap.put("ondragstart", Arrays.asList("*"));
		jsAttrsMap.put("ondrop", Arrays.asList("*"));
		
		jsAttrsMap.put("ondurationchange", Arrays.asList("*"));
		jsAttrsMap.put("onemptied", Arrays.asList("*"));
		jsAttrsMap.put("onended", Arrays.asList("*"));
		jsAttrsMap.put("onerror", Arrays.asList("*"));
		jsAttrsMap.put("onfocus", Arrays.asList("*"));
		// onhashchange is one of the body-only events placed among wildcard entries; its position
		// in the sequence has no effect, since the map keeps no order.
		jsAttrsMap.put("onhashchange", Arrays.asList("body"));
		jsAttrsMap.put("oninput", Arrays.asList("*"));
		jsAttrsMap.put("oninvalid", Arrays.asList("*"));
		jsAttrsMap.put("onkeydown", Arrays.asList("*"));
		jsAttrsMap.put("onkeypress", Arrays.asList("*"));
		jsAttrsMap.put("onkeyup", Arrays.asList("*"));
		jsAttrsMap.put("onlanguagechange", Arrays.asList("body"));
		jsAttrsMap.put("onload", Arrays.asList("*"));
		jsAttrsMap.put("onloadeddata", Arrays.asList("*"));
		jsAttrsMap.put("onloadedmetadata", Arrays.asList("*"));
		jsAttrsMap.put("onloadstart", Arrays.asList("*"));
		jsAttrsMap.put("onmessage", Arrays.asList("body"));
		jsAttrsMap.put("onmousedown", Arrays.asList("*"));
		jsAttrsMap.put("onmouseenter", Arrays.asList("*"));
		jsAttrsMap.put("onmouseleave", Arrays.asList("*"));
		jsAttrsMap.put("onmousemove", Arrays.asList("*"));
		jsAttrsMap.put("onmouseout", Arrays.asList("*"));
		jsAttrsMap.put("onmouseover", Arrays.asList("*"));
		jsAttrsMap.put("onmouseup", Arrays.asList("*"));
		jsAttrsMap.put("onmousewheel", Arrays.asList("*"));
		jsAttrsMap.put("onwheel", Arrays.asList("*"));
		jsAttrsMap.put("onoffline", Arrays.asList("body"));
		jsAttrsMap.put("ononline", Arrays.asList("body"));
		jsAttrsMap.put("onpagehide", Arrays.asList("body"));
		jsAttrsMap.put("onpageshow", Arrays.asList("body"));
		jsAttrsMap.put("onpaste", Arrays.asList("*"));
		jsAttrsMap.put("onpause", Arrays.asList("*"));
		jsAttrsMap.put("onplay", Arrays.asList("*"));
		jsAttrsMap.put("onplaying", Arrays.asList("*"));
		jsAttrsMap.put("onpopstate", Arrays.asList("body"));
		jsAttrsMap.put("onprogress", Arrays.asList("*"));
		jsAttrsMap.put("onratechange", Arrays.asList("*"));
		jsAttrsMap.put("onreset", Arrays.asList("*"));
		jsAttrsMap.put("onresize", Arrays.asList("*"));
		jsAttrsMap.put("onscroll", Arrays.asList("*"));
		jsAttrsMap.put("onseeked", Arrays.asList("*"));
		jsAttrsMap.put("onseeking", Arrays.asList("*"));
		jsAttrsMap.put("onselect", Arrays.asList("*"));
		jsAttrsMap.put("onstalled", Arrays.asList("*"));
		jsAttrsMap.put("onstorage", Arrays.asList("body"));
		jsAttrsMap.put("onsubmit", Arrays.asList("*"));
		jsAttrsMap.put("onsuspend", Arrays.asList("*"));
		jsAttrsMap.put("ontimeupdate", Arrays.asList("*"));
		jsAttrsMap.put("ontoggle", Arrays.asList("*"));
		jsAttrsMap.put("onunload", Arrays.asList("body"));
		jsAttrsMap.put("onvolumechange", Arrays.asList("*"));
		jsAttrsMap.put("onwaiting", Arrays.asList("*"));
		
	}
	
	/**
	 * Returns false when the attribute has no entry; otherwise true if the list holds the element
	 * name or "*". For ("div","onclick") the list is ["*"], so true; element names also match
	 * exactly, so ("BODY","onunload") is false.
	 */
	public boolean isJSAttribute(String elementName, String attributeName) {
		List<String> elements = jsAttrsMap.get(attributeName);
		if (elements != null) {
			// A null element name still passes for "*" entries, since contains accepts null on
			// these lists.
			return elements.contains(elementName) || elements.contains("*");
		}
		return false;
	}
	
}
