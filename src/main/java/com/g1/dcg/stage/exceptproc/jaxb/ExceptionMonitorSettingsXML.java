package com.g1.dcg.stage.exceptproc.jaxb;

import java.math.BigInteger;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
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
 *       &lt;sequence>
 *         &lt;element ref="{}assignTo" minOccurs="0"/>
 *         &lt;element ref="{}enabled" minOccurs="0"/>
 *         &lt;element ref="{}maxAllowedExceptions"/>
 *         &lt;element ref="{}stopAfterHitFirstConditon" minOccurs="0"/>
 *         &lt;element ref="{}reportOnly" minOccurs="0"/>
 *         &lt;element ref="{}groupFieldName"/>
 *         &lt;element ref="{}conditions"/>
 *         &lt;element ref="{}matchingFields" minOccurs="0"/>
 *         &lt;element ref="{}revalidationService" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "assignTo", "enabled", "maxAllowedExceptions", "stopAfterHitFirstConditon", "reportOnly", "groupFieldName", "conditions", "matchingFields", "revalidationService" })
@XmlRootElement(name = "ExceptionMonitorSettingsXML")
public class ExceptionMonitorSettingsXML {

	// Optional elements. The primitive flags default to false when their elements are absent, and
	// assignTo stays null.
	protected String assignTo;
	protected boolean enabled;
	// A required BigInteger, so it has no fixed upper bound, and a caller converting it to an int
	// or long must handle overflow.
	@XmlElement(required = true)
	protected BigInteger maxAllowedExceptions;
	// The "Conditon" spelling is part of the element name and the accessor names, so correcting it
	// would change the XML format.
	protected boolean stopAfterHitFirstConditon;
	
	/**
	 * True if the monitor service should not take any action upon detecting an exception record.
	 * 
	 * For example, the exception record should not be assigned to anyone nor should the record be
	 * removed.
	 * 
	 * False if the monitor should assign the exception to the user or group provided
	 * in the configuration file.
	 */
	private boolean reportOnly;
	
	// Required by the schema, but JAXB does not enforce this when unmarshalling, so it may still
	// be null.
	@XmlElement(required = true)
	protected String groupFieldName;
	@XmlElement(required = true)
	protected ConditionCollection conditions;

	// Serialized as a matchingFields wrapper holding repeated field elements. It stays null when
	// the wrapper is absent and may be empty when the wrapper has no entries.
	@XmlElement(name = "field")
	@XmlElementWrapper(name = "matchingFields")
	protected List<Field> matchingFields;

	// Optional, and null when the settings do not configure revalidation.
	@XmlElement(required = false)
	protected RevalidateServiceXML revalidationService;

	/**
	 * Gets the value of the assignTo property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getAssignTo() {
		return assignTo;
	}

	/**
	 * Sets the value of the assignTo property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setAssignTo(String value) {
		this.assignTo = value;
	}

	/**
	 * Gets the value of the enabled property.
	 * 
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Sets the value of the enabled property.
	 * 
	 */
	public void setEnabled(boolean value) {
		this.enabled = value;
	}

	/**
	 * Gets the value of the maxAllowedExceptions property.
	 * 
	 * @return possible object is {@link BigInteger }
	 * 
	 */
	public BigInteger getMaxAllowedExceptions() {
		return maxAllowedExceptions;
	}

	/**
	 * Sets the value of the maxAllowedExceptions property.
	 * 
	 * @param value
	 *            allowed object is {@link BigInteger }
	 * 
	 */
	public void setMaxAllowedExceptions(BigInteger value) {
		this.maxAllowedExceptions = value;
	}

	/**
	 * Gets the value of the stopAfterHitFirstConditon property.
	 * 
	 */
	public boolean isStopAfterHitFirstConditon() {
		return stopAfterHitFirstConditon;
	}
	
	public void setReportOnly(boolean value) {
		this.reportOnly = value;
	}
	
	public boolean isReportOnly() {
		return reportOnly;
	}

	/**
	 * Sets the value of the stopAfterHitFirstConditon property.
	 * 
	 */
	public void setStopAfterHitFirstConditon(boolean value) {
		this.stopAfterHitFirstConditon = value;
	}

	/**
	 * Gets the value of the groupFieldName property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getGroupFieldName() {
		return groupFieldName;
	}

	/**
	 * Sets the value of the groupFieldName property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setGroupFieldName(String value) {
		this.groupFieldName = value;
	}

	/**
	 * Gets the value of the list of fields used to find matching exceptions.
	 * 
	 * @return possible object is {@link List<Field>}
	 * 
	 */

	public List<Field> getMatchingFields() {
		return matchingFields;
	}

	public void setMatchingFields(List<Field> newFieldList) {
		matchingFields = newFieldList;
	}

	/**
	 * Gets the value of the conditions property.
	 * 
	 * @return possible object is {@link ConditionCollection }
	 * 
	 */
	public ConditionCollection getConditions() {
		return conditions;
	}

	/**
	 * Sets the value of the conditions property.
	 * 
	 * @param value
	 *            allowed object is {@link ConditionCollection }
	 * 
	 */
	public void setConditions(ConditionCollection value) {
		this.conditions = value;
	}

	public RevalidateServiceXML getRevalidationService() {
		return revalidationService;
	}

	public void setRevalidationService(RevalidateServiceXML value) {
		this.revalidationService = value;
	}

}
