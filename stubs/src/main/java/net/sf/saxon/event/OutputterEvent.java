// Stand-in for the engine's outputter event: one recorded outputter call that can be replayed.
package net.sf.saxon.event;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

public abstract class OutputterEvent {

    public abstract void replay(Outputter out) throws XPathException;

    public static class StartDocument extends OutputterEvent {
        final int properties;

        public StartDocument(int properties) {
            this.properties = properties;
        }

        @Override
        public void replay(Outputter out) throws XPathException {
            out.startDocument(properties);
        }
    }

    public static class EndDocument extends OutputterEvent {
        @Override
        public void replay(Outputter out) throws XPathException {
            out.endDocument();
        }
    }

    public static class StartElement extends OutputterEvent {
        final NodeName name;
        final SchemaType type;
        final AttributeMap attributes;
        final NamespaceMap namespaces;
        final Location location;
        final int properties;

        public StartElement(NodeName name, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                            Location location, int properties) {
            this.name = name;
            this.type = type;
            this.attributes = attributes;
            this.namespaces = namespaces;
            this.location = location;
            this.properties = properties;
        }

        @Override
        public void replay(Outputter out) throws XPathException {
            if (attributes == null && namespaces == null) {
                out.startElement(name, type, location, properties);
            } else {
                out.startElement(name, type, attributes, namespaces, location, properties);
            }
        }
    }

    public static class Namespace extends OutputterEvent {
        final String prefix;
        final NamespaceUri uri;
        final int properties;

        public Namespace(String prefix, NamespaceUri uri, int properties) {
            this.prefix = prefix;
            this.uri = uri;
            this.properties = properties;
        }

        @Override
        public void replay(Outputter out) throws XPathException {
            out.namespace(prefix, uri, properties);
        }
    }

    public static class Attribute extends OutputterEvent {
        final NodeName name;
        final SimpleType type;
        final String value;
        final Location location;
        final int properties;

        public Attribute(NodeName name, SimpleType type, String value, Location location, int properties) {
            this.name = name;
            this.type = type;
            this.value = value;
            this.location = location;
            this.properties = properties;
        }

        @Override
        public void replay(Outputter out) throws XPathException {
            out.attribute(name, type, value, location, properties);
        }
    }

    public static class StartContent extends OutputterEvent {
        @Override
        public void replay(Outputter out) throws XPathException {
            out.startContent();
        }
    }

    public static class EndElement extends OutputterEvent {
        @Override
        public void replay(Outputter out) throws XPathException {
            out.endElement();
        }
    }

    public static class Text extends OutputterEvent {
        final UnicodeString content;
        final Location location;
        final int properties;

        public Text(UnicodeString content, Location location, int properties) {
            this.content = content;
            this.location = location;
            this.properties = properties;
        }

        @Override
        public void replay(Outputter out) throws XPathException {
            out.characters(content, location, properties);
        }
    }

    public static class Comment extends OutputterEvent {
        final UnicodeString content;
        final Location location;
        final int properties;

        public Comment(UnicodeString content, Location location, int properties) {
            this.content = content;
            this.location = location;
            this.properties = properties;
        }

        @Override
        public void replay(Outputter out) throws XPathException {
            out.comment(content, location, properties);
        }
    }

    public static class ProcessingInstruction extends OutputterEvent {
        final String target;
        final UnicodeString content;
        final Location location;
        final int properties;

        public ProcessingInstruction(String target, UnicodeString content, Location location, int properties) {
            this.target = target;
            this.content = content;
            this.location = location;
            this.properties = properties;
        }

        @Override
        public void replay(Outputter out) throws XPathException {
            out.processingInstruction(target, content, location, properties);
        }
    }

    public static class Append extends OutputterEvent {
        final Item item;
        final Location location;
        final int properties;

        public Append(Item item, Location location, int properties) {
            this.item = item;
            this.location = location;
            this.properties = properties;
        }

        @Override
        public void replay(Outputter out) throws XPathException {
            out.append(item, location, properties);
        }
    }
}
