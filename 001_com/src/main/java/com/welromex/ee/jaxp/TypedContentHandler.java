package com.welromex.ee.jaxp;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.validation.TypeInfoProvider;

import net.sf.saxon.event.ContentHandlerProxy;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

import org.w3c.dom.TypeInfo;
import org.xml.sax.ContentHandler;

/**
 * A TypedContentHandler is the last stage of the pipeline behind a JAXP ValidatorHandler: it
 * passes the validated events to the user's ContentHandler, and while it does so it exposes the
 * type annotations of the current element and its attributes through a
 * {@link TypeInfoProvider}. The attributes are indexed in the order in which they are passed to
 * the ContentHandler.
 */

public class TypedContentHandler extends ContentHandlerProxy {

    /**
     * Attribute property bit marking an attribute that was added from a default in the schema
     */
    private static final int DEFAULTED_ATTRIBUTE = 8;

    private final Deque<SchemaType> elementTypes = new ArrayDeque<>();
    private AttributeMap currentAttributes;

    /**
     * Create a TypedContentHandler
     *
     * @param handler the ContentHandler to which events are passed
     */

    public TypedContentHandler(ContentHandler handler) {
        super(handler);
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes,
                             NamespaceMap namespaces, Location location, int properties)
            throws XPathException {
        // The type is pushed before the event is passed on, so the user's handler can already read
        // it from inside its own startElement callback.
        elementTypes.push(type);
        // Only the attributes of the latest startElement are kept; there is no stack of them, as
        // there is for types.
        currentAttributes = attributes;
        super.startElement(elemName, type, attributes, namespaces, location, properties);
    }

    @Override
    public void endElement() throws XPathException {
        // The type of the element stays available while its endElement is being notified.
        super.endElement();
        elementTypes.pop();
        // Once an element ends, no attributes are available until the next startElement, not even
        // those of the still-open parent.
        currentAttributes = null;
    }

    /**
     * Get a TypeInfoProvider giving the types of the element now being notified to the
     * ContentHandler and of its attributes
     *
     * @return the TypeInfoProvider
     */

    public TypeInfoProvider getTypeInfoProvider() {
        // Each provider reads this handler's live state, so it answers only for the event being
        // notified at the moment it is asked.
        return new TypeInfoProvider() {

            @Override
            public TypeInfo getElementTypeInfo() {
                if (elementTypes.isEmpty()) {
                    throw new IllegalStateException("No element is being notified");
                }
                // The innermost open element is at the head of the deque. Its type may be null;
                // SchemaTypeInfo then reports null names.
                return new SchemaTypeInfo(elementTypes.peek());
            }

            @Override
            public TypeInfo getAttributeTypeInfo(int index) {
                return new SchemaTypeInfo(getAttribute(index).getType());
            }

            @Override
            public boolean isIdAttribute(int index) {
                SimpleType type = getAttribute(index).getType();
                // An attribute with no type annotation is never an ID.
                return type != null && type.isIdType();
            }

            @Override
            public boolean isSpecified(int index) {
                // A clear bit means the attribute came from the instance document. For example,
                // properties 8 gives false.
                return (getAttribute(index).getProperties() & DEFAULTED_ATTRIBUTE) == 0;
            }
        };
    }

    private AttributeInfo getAttribute(int index) {
        if (currentAttributes == null) {
            throw new IllegalStateException("Attribute types are available only during startElement");
        }
        if (index < 0 || index >= currentAttributes.size()) {
            throw new IndexOutOfBoundsException("No attribute at index " + index);
        }
        return currentAttributes.itemAt(index);
    }

    /**
     * A DOM TypeInfo describing a schema type
     */

    private static class SchemaTypeInfo implements TypeInfo {

        private final SchemaType type;

        SchemaTypeInfo(SchemaType type) {
            this.type = type;
        }

        @Override
        public String getTypeName() {
            StructuredQName name = type == null ? null : type.getStructuredQName();
            return name == null ? null : name.getLocalPart();
        }

        @Override
        public String getTypeNamespace() {
            StructuredQName name = type == null ? null : type.getStructuredQName();
            return name == null ? null : name.getNamespaceUri().toString();
        }

        /**
         * The type is derived from another if that other type is the type itself or one of its
         * base types. The derivation method is not distinguished.
         */

        @Override
        public boolean isDerivedFrom(String typeNamespaceArg, String typeNameArg, int derivationMethod) {
            SchemaType t = type;
            while (t != null) {
                StructuredQName name = t.getStructuredQName();
                if (name != null && name.getLocalPart().equals(typeNameArg) &&
                        name.getNamespaceUri().toString().equals(typeNamespaceArg == null ? "" : typeNamespaceArg)) {
                    return true;
                }
                SchemaType base = t.getBaseType();
                // A type that is its own base ends the walk; without this check the loop would
                // never stop.
                if (base == t) {
                    break;
                }
                t = base;
            }
            return false;
        }
    }
}
