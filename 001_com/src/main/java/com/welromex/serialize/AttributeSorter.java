/*
 * Reorders attributes on their way to the next receiver: setOutputProperties turns the
 * attribute-order property into a rank per expanded name, and startElement sorts each element's
 * attributes by rank, then namespace URI, then local name, before passing the element on. The
 * ranks must be set before elements arrive, or every attribute gets the same rank.
 */
package com.welromex.serialize;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.lib.SaxonOutputKeys;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

/**
 * Puts the attributes of each element in the order given by the attribute-order serialization
 * property: listed names first in list order, unlisted ones at the position of "*" (or after the
 * listed ones), unlisted names sorted by namespace URI and local name.
 */
public class AttributeSorter extends ProxyReceiver {

    /**
     * Rank of any unlisted attribute; listed names before "*" get small positions below it and
     * names after "*" get positions above it.
     */
    private static final int MIDDLE_GROUND = 10000000;
    private final Map<String, Integer> knownNames = new HashMap<>();

    public AttributeSorter(Receiver next) {
        super(next);
    }

    /**
     * Example: "id * class" gives id rank 0 and class rank 10000002, since "*" moves the position
     * from 1 to 10000002; an unlisted attribute ranks 10000000 and so falls between them.
     */
    public void setOutputProperties(Properties props) {
        knownNames.clear();
        String order = props.getProperty(SaxonOutputKeys.ATTRIBUTE_ORDER);
        if (order == null) {
            return;
        }
        int pos = 0;
        for (StringTokenizer st = new StringTokenizer(order, " \t\n\r"); st.hasMoreTokens(); ) {
            String name = st.nextToken();
            if (name.equals("*")) {
                pos += MIDDLE_GROUND + 1;
            } else if (name.startsWith("Q{")) {
                knownNames.put(name, pos++);
            } else if (name.startsWith("{")) {
                knownNames.put("Q" + name, pos++);
            } else {
                knownNames.put("Q{}" + name, pos++);
            }
        }
    }

    private static String key(NodeName name) {
        return "Q{" + name.getNamespaceUri() + "}" + name.getLocalPart();
    }

    private int rank(AttributeInfo att) {
        return knownNames.getOrDefault(key(att.getNodeName()), MIDDLE_GROUND);
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        List<AttributeInfo> list = new ArrayList<>();
        for (AttributeInfo att : attributes) {
            list.add(att);
        }
        // Zero or one attribute needs no sort, and the element's original map is passed on
        // unchanged.
        if (list.size() > 1) {
            list.sort(Comparator.comparingInt(this::rank)
                    .thenComparing(a -> a.getNodeName().getNamespaceUri().toString())
                    .thenComparing(a -> a.getNodeName().getLocalPart()));
            attributes = AttributeMap.fromList(list);
        }
        nextReceiver.startElement(elemName, type, attributes, namespaces, location, properties);
    }
}
