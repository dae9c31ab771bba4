package com.g1.dcg.stage.exceptproc.jaxb;

import java.io.StringWriter;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for anonymous complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 * 	 	 &lt;sequence>		
 *         &lt;element ref="fields" minOccurs="0"/>
 *         &lt;element ref="readOnlyFields" minOccurs="0"/>
 *         &lt;element ref="hiddenFields" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType
@XmlRootElement(name = "ExceptionSinkSettingsXML")
public class ExceptionSinkSettingsXML {

	/**
	 * Written as an XML attribute rather than an element. It reads as false when the attribute is
	 * absent.
	 */
	@XmlAttribute
	protected boolean writeAllFields;

	/**
	 * Each list has its own wrapper element around repeated field elements. A list stays null when
	 * its wrapper is absent.
	 */
	@XmlElement(name = "field")
	@XmlElementWrapper(name = "fields")
	protected List<Field> fields;

	@XmlElement(name = "field")
	@XmlElementWrapper(name = "readOnlyFields")
	protected List<Field> readOnlyFields;

	@XmlElement(name = "field")
	@XmlElementWrapper(name = "hiddenFields")
	protected List<Field> hiddenFields;

	/**
	 * Gets the value of the writeAllFields property.
	 * 
	 * True if all fields should be written out. False if only those specified
	 * in the fields lists should be written out. Default is false.
	 */
	public boolean getWriteAllFields() {
		return writeAllFields;
	}

	/**
	 * Sets the value of the writeAllFields property.
	 * 
	 * @param writeAllFields
	 */
	public void setWriteAllFields(boolean writeAllFields) {
		this.writeAllFields = writeAllFields;
	}

	/**
	 * Gets the value of the list of writable fields
	 * 
	 * @return possible object is {@link List<Field>}
	 * 
	 */
	public List<Field> getFields() {
		return fields;
	}

	public void setFields(List<Field> newFieldList) {
		this.fields = newFieldList;
	}

	/**
	 * Gets the value of the list of readOnly fields
	 * 
	 * @return possible object is {@link List<Field>}
	 * 
	 */
	public List<Field> getReadOnlyFields() {
		return readOnlyFields;
	}

	public void setReadOnlyFields(List<Field> newFieldList) {
		this.readOnlyFields = newFieldList;
	}

	/**
	 * Gets the value of the list of hidden fields
	 * 
	 * @return possible object is {@link List<Field>}
	 * 
	 */

	public List<Field> getHiddenFields() {
		return hiddenFields;
	}

	public void setHiddenFields(List<Field> newFieldList) {
		this.hiddenFields = newFieldList;
	}

	/**
	 * Marshals the object into XML text. It builds a new JAXBContext on every call, which is
	 * costly if called in loops or in logging.
	 */
	public String toString() {
		String xmlstring = null;
		StringWriter sw = new StringWriter();
		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(ExceptionSinkSettingsXML.class);
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();

			// marshal the settings into an XML string
			jaxbMarshaller.marshal(this, sw);
			xmlstring = sw.toString();
			// Closing a StringWriter has no effect, so its content is still valid after this.
			sw.close();

		} catch (Exception ex) {
			// Any failure returns the exception text in place of XML, so toString never throws.
			xmlstring = ex.toString();
		}
		return xmlstring;
	}
}
