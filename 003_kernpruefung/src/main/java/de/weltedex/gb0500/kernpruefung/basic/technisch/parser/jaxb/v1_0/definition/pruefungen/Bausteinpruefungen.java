package de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.v1_0.definition.pruefungen;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for Bausteinpruefungen complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="Bausteinpruefungen"&gt;
 *   &lt;complexContent&gt;
 *     &lt;extension base="{pruefungen.definition.kernpruefung}AbstractBausteinpruefungen"&gt;
 *       &lt;sequence&gt;
 *         &lt;element ref="{pruefungen.definition.kernpruefung}AbstractFeldpruefung" maxOccurs="unbounded" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/extension&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Bausteinpruefungen", propOrder = {
    "abstractFeldpruefung"
})
public class Bausteinpruefungen
    extends AbstractBausteinpruefungen
{

    // XmlElementRef keeps each entry wrapped in a JAXBElement, so the element name is preserved
    // along with the value. Elements in the substitution group of AbstractFeldpruefung, such as
    // Feldpruefung, end up in this one list, in document order.
    @XmlElementRef(name = "AbstractFeldpruefung", namespace = "pruefungen.definition.kernpruefung", type = JAXBElement.class, required = false)
    protected List<JAXBElement<? extends AbstractFeldpruefung>> abstractFeldpruefung;

    /**
     * Gets the value of the abstractFeldpruefung property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the abstractFeldpruefung property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAbstractFeldpruefung().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link JAXBElement }{@code <}{@link Feldpruefung }{@code >}
     * {@link JAXBElement }{@code <}{@link AbstractFeldpruefung }{@code >}
     * 
     * 
     */
    public List<JAXBElement<? extends AbstractFeldpruefung>> getAbstractFeldpruefung() {
        // The list is created on first access, so this getter never returns null. An absent
        // element therefore reads as an empty list, and callers add entries through the returned
        // live list.
        if (abstractFeldpruefung == null) {
            abstractFeldpruefung = new ArrayList<JAXBElement<? extends AbstractFeldpruefung>>();
        }
        return this.abstractFeldpruefung;
    }

}
