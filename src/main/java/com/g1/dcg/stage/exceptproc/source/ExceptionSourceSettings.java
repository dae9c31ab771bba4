package com.g1.dcg.stage.exceptproc.source;

import com.g1.dcg.stage.Settings;
import com.g1.dcg.stage.StageException;
import com.g1.dcg.stage.ValidationResults;
import com.g1.dcg.stage.exceptproc.service.SortField;

import java.io.StringReader;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

/**
 * Fields are bound directly by JAXB, in the order of propOrder.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "filters", "fieldNames", "sortFields", "startsWith", "maxRecords" })
@XmlRootElement(name="ExceptionSourceSettings")
public class ExceptionSourceSettings implements Settings {

	// Offset of the first record to read.
	private long startsWith;
	// Zero or a negative value means no limit.
	private long maxRecords;
	@XmlElementWrapper 
	@XmlElement(name="sortField")
	private List<SortField> sortFields;
	@XmlElementWrapper 
	@XmlElement(name="name")
	private List<String> fieldNames;
	@XmlElementWrapper 
	@XmlElement(name="condition")
	private List<Condition> filters;
	
	/**
	 * Parses the settings to initialize the settings for the stage (typically defined by the user
	 * in the UI).  Subclasses of <code>Settings</code> should override this 
	 * method and parse the string describing the settings in order to define 
	 * the settings to a useable form.
	 * @param xmlSettings The string describing the settings.
	 * @return The validation results.
	 */
	public ValidationResults initialize(String xmlSettings) throws StageException {
		// Errors are returned in the results, never thrown.
		ValidationResults results = null;
		try {						
			// Parses into a new instance and copies the fields across, because JAXB cannot fill
			// this existing object.
			JAXBContext context = JAXBContext.newInstance(ExceptionSourceSettings.class);
    		Unmarshaller um = context.createUnmarshaller();
    		// DTDs and external entities are disabled when reading the settings
    		XMLInputFactory inputFactory = XMLInputFactory.newInstance();
    		inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    		XMLStreamReader reader = inputFactory.createXMLStreamReader(new StringReader(xmlSettings));
    		ExceptionSourceSettings unmarshalledSettings = (ExceptionSourceSettings)um.unmarshal(reader); 
    		this.filters = unmarshalledSettings.filters;
    		this.sortFields = unmarshalledSettings.sortFields;  
    		this.fieldNames = unmarshalledSettings.fieldNames;
    		this.startsWith = unmarshalledSettings.startsWith;
    		this.maxRecords = unmarshalledSettings.maxRecords;
    		
			// Runs only when parsing succeeded; a parse error returns only that error.
			results = validate();
		} catch (Exception e) {
			results = new ValidationResults();
			results.addError(e.toString());
		}
		
		return results;
	}
	
	private ValidationResults validate(){
		
		ValidationResults results = new ValidationResults();
		// At least one field name is required, since only requested fields are written out.
		if(this.fieldNames == null || this.fieldNames.size() == 0){
			results.addError("Must select at least one field to return");			
		}
		
		return results;
	}


	/**
	 * @return Returns the filters.
	 */
	public List<Condition> getFilters() {
		return filters;
	}

	/**
	 * @param filters The filters to set.
	 */
	public void setFilters(List<Condition> filters) {
		this.filters = filters;
	}

	public List<SortField> getSortFields() {
		return sortFields;
	}

	/**
	 * @param sortFields The sortFields to set.
	 */
	public void setSortFields(List<SortField> sortFields) {
		this.sortFields = sortFields;
	}

	/**
	 * @return Returns the fieldsNames.
	 */
	public List<String> getFieldNames() {
		return fieldNames;
	}

	/**
	 * @param fieldsNames The fieldsNames to set.
	 */
	public void setFieldNames(List<String> fieldsNames) {
		this.fieldNames = fieldsNames;
	}

	/**
	 * @return Returns the startsWith.
	 */
	public long getStartsWith() {
		return startsWith;
	}

	/**
	 * @param startsWith The startsWith to set.
	 */
	public void setStartsWith(long startsWith) {
		this.startsWith = startsWith;
	}

	/**
	 * @return Returns the maxRecords.
	 */
	public long getMaxRecords() {
		return maxRecords;
	}

	/**
	 * @param maxRecords The maxRecords to set.
	 */
	public void setMaxRecords(long maxRecords) {
		this.maxRecords = maxRecords;
	}
}
