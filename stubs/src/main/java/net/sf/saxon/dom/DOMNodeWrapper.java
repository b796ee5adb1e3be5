// Stand-in for the engine's DOM node wrapper.
package net.sf.saxon.dom;

public class DOMNodeWrapper {

    public static void expandStringValue(org.w3c.dom.NodeList list, net.sf.saxon.str.UnicodeBuilder sb) {
        for (int i = 0; i < list.getLength(); i++) {
            org.w3c.dom.Node child = list.item(i);
            switch (child.getNodeType()) {
                case org.w3c.dom.Node.ELEMENT_NODE:
                case org.w3c.dom.Node.ENTITY_REFERENCE_NODE:
                    expandStringValue(child.getChildNodes(), sb);
                    break;
                case org.w3c.dom.Node.TEXT_NODE:
                case org.w3c.dom.Node.CDATA_SECTION_NODE:
                    sb.append(child.getNodeValue());
                    break;
                default:
                    break;
            }
        }
    }
}
