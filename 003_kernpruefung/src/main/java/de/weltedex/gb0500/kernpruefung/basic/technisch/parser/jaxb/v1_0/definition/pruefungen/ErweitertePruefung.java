package de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.v1_0.definition.pruefungen;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for ErweitertePruefung complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ErweitertePruefung"&gt;
 *   &lt;complexContent&gt;
 *     &lt;extension base="{pruefungen.definition.kernpruefung}Pruefung"&gt;
 *       &lt;sequence&gt;
 *         &lt;element ref="{pruefungen.definition.kernpruefung}Parameter" maxOccurs="unbounded" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *       &lt;attribute name="pruefungId" use="required" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *       &lt;attribute name="version" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *       &lt;attribute name="componentId" use="required" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *     &lt;/extension&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ErweitertePruefung", propOrder = {
    "parameter"
})
public class ErweitertePruefung
    extends Pruefung
{

    // Entries keep their JAXBElement wrapper so that Parameter subtypes keep their element names.
    // Order follows the document.
    @XmlElementRef(name = "Parameter", namespace = "pruefungen.definition.kernpruefung", type = JAXBElement.class, required = false)
    protected List<JAXBElement<? extends Parameter>> parameter;
    @XmlAttribute(name = "pruefungId", required = true)
    protected String pruefungId;
    @XmlAttribute(name = "version")
    protected String version;
    // pruefungId and componentId are both required by the schema. Without validation they can
    // still be null here.
    @XmlAttribute(name = "componentId", required = true)
    protected String componentId;

    /**
     * Gets the value of the parameter property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the parameter property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getParameter().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link JAXBElement }{@code <}{@link Parameter }{@code >}
     * 
     * 
     */
    public List<JAXBElement<? extends Parameter>> getParameter() {
        // Created lazily, so this getter never returns null. Changes to the returned list change
        // this object directly.
        if (parameter == null) {
            parameter = new ArrayList<JAXBElement<? extends Parameter>>();
        }
        return this.parameter;
    }

    /**
     * Gets the value of the pruefungId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    @Override
    public String getPruefungId() {
        return pruefungId;
    }

    /**
     * Sets the value of the pruefungId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPruefungId(String value) {
        this.pruefungId = value;
    }

    /**
     * Gets the value of the version property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    @Override
    public String getVersion() {
        // A missing version reads as "1.0.0". The field stays null, so marshalling omits the
        // attribute.
        if (version == null) {
            return "1.0.0";
        }
        return version;
    }

    /**
     * Sets the value of the version property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setVersion(String value) {
        this.version = value;
    }

    /**
     * Gets the value of the componentId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    @Override
    public String getComponentId() {
        return componentId;
    }

    /**
     * Sets the value of the componentId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setComponentId(String value) {
        this.componentId = value;
    }

}
