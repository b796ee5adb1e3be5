package de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.v1_0.definition.pruefungen;

import de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.extension.FehlernummerMap;
import de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.extension.FehlernummerMapAdapter;
import de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.extension.FehlernummerMapMitIndex;
import de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.extension.FehlernummerMapMitIndexAdapter;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for Feldpruefung complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="Feldpruefung"&gt;
 *   &lt;complexContent&gt;
 *     &lt;extension base="{pruefungen.definition.kernpruefung}AbstractFeldpruefung"&gt;
 *       &lt;sequence&gt;
 *         &lt;element ref="{pruefungen.definition.kernpruefung}Pruefungsdefinition" minOccurs="0"/&gt;
 *         &lt;element ref="{pruefungen.definition.kernpruefung}XIncludeVariablen" minOccurs="0"/&gt;
 *         &lt;element ref="{pruefungen.definition.kernpruefung}XInclude" maxOccurs="unbounded" minOccurs="0"/&gt;
 *         &lt;element ref="{pruefungen.definition.kernpruefung}Pruefungsanpassungen" minOccurs="0"/&gt;
 *         &lt;element ref="{pruefungen.definition.kernpruefung}Pruefungsfehlernummern" minOccurs="0"/&gt;
 *         &lt;element ref="{pruefungen.definition.kernpruefung}PruefungsfehlernummernMitIndex" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/extension&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Feldpruefung", propOrder = {
    "pruefungsdefinition",
    "xIncludeVariablen",
    "xInclude",
    "pruefungsanpassungen",
    "pruefungsfehlernummern",
    "pruefungsfehlernummernMitIndex"
})
@XmlRootElement
public class Feldpruefung
    extends AbstractFeldpruefung
{

    // The field order must match the sequence in propOrder. Changing it alters the element order
    // on marshal and breaks validation against the schema.
    @XmlElement(name = "Pruefungsdefinition")
    protected Pruefungsdefinition pruefungsdefinition;
    @XmlElement(name = "XIncludeVariablen")
    protected XIncludeVariablen xIncludeVariablen;
    @XmlElement(name = "XInclude")
    protected List<XInclude> xInclude;
    @XmlElement(name = "Pruefungsanpassungen")
    protected Pruefungsanpassungen pruefungsanpassungen;
    // The element is read as Pruefungsfehlernummern and turned into a FehlernummerMap by
    // FehlernummerMapAdapter. The declared type tells JAXB which XML-side class to bind before the
    // adapter runs.
    @XmlElement(name = "Pruefungsfehlernummern", type = Pruefungsfehlernummern.class)
    @XmlJavaTypeAdapter(FehlernummerMapAdapter.class)
    protected FehlernummerMap pruefungsfehlernummern;
    // This works the same way as the field above, using the indexed variant and its own adapter.
    @XmlElement(name = "PruefungsfehlernummernMitIndex", type = PruefungsfehlernummernMitIndex.class)
    @XmlJavaTypeAdapter(FehlernummerMapMitIndexAdapter.class)
    protected FehlernummerMapMitIndex pruefungsfehlernummernMitIndex;


    /**
     * Gets the value of the pruefungsdefinition property.
     * 
     * @return
     *     possible object is
     *     {@link Pruefungsdefinition }
     *     
     */
    @Override
    public Pruefungsdefinition getPruefungsdefinition() {
        return pruefungsdefinition;
    }

    /**
     * Sets the value of the pruefungsdefinition property.
     * 
     * @param value
     *     allowed object is
     *     {@link Pruefungsdefinition }
     *     
     */
    public void setPruefungsdefinition(Pruefungsdefinition value) {
        this.pruefungsdefinition = value;
    }

    /**
     * Gets the value of the xIncludeVariablen property.
     * 
     * @return
     *     possible object is
     *     {@link XIncludeVariablen }
     *     
     */
    @Override
    public XIncludeVariablen getXIncludeVariablen() {
        return xIncludeVariablen;
    }

    /**
     * Sets the value of the xIncludeVariablen property.
     * 
     * @param value
     *     allowed object is
     *     {@link XIncludeVariablen }
     *     
     */
    public void setXIncludeVariablen(XIncludeVariablen value) {
        this.xIncludeVariablen = value;
    }

    /**
     * Gets the value of the xInclude property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the xInclude property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getXInclude().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link XInclude }
     * 
     * 
     */
    public List<XInclude> getXInclude() {
        // Created on first access, so this getter never returns null. The list is live and has no
        // setter.
        if (xInclude == null) {
            xInclude = new ArrayList<XInclude>();
        }
        return this.xInclude;
    }

    /**
     * Gets the value of the pruefungsanpassungen property.
     * 
     * @return
     *     possible object is
     *     {@link Pruefungsanpassungen }
     *     
     */
    @Override
    public Pruefungsanpassungen getPruefungsanpassungen() {
        return pruefungsanpassungen;
    }

    /**
     * Sets the value of the pruefungsanpassungen property.
     * 
     * @param value
     *     allowed object is
     *     {@link Pruefungsanpassungen }
     *     
     */
    public void setPruefungsanpassungen(Pruefungsanpassungen value) {
        this.pruefungsanpassungen = value;
    }

    // Returns the adapted map, or null when the element was absent. The getter creates no empty
    // default.
    @Override
    public FehlernummerMap getPruefungsfehlernummern() {
        return pruefungsfehlernummern;
    }

    public void setPruefungsfehlernummern(FehlernummerMap value) {
        this.pruefungsfehlernummern = value;
    }

    @Override
    public FehlernummerMapMitIndex getPruefungsfehlernummernMitIndex() {
        return pruefungsfehlernummernMitIndex;
    }

    public void setPruefungsfehlernummernMitIndex(FehlernummerMapMitIndex pruefungsfehlernummernMitIndex) {
        this.pruefungsfehlernummernMitIndex = pruefungsfehlernummernMitIndex;
    }
}
