/*
 * Stage settings parsed from XML with JAXB; DTDs and external entities are turned off. They hold
 * the kept, read-only and hidden field lists, the writeAllFields flag and a name-to-lookup map.
 * The sink uses them to project rows, build the DataTypes map and register stage metadata. When a
 * field list is configured, ExceptionMetadata and DataTypes are appended to it so projection keeps
 * the entries the dispatcher needs. Getters for the lists and the lookup map return the live
 * collections.
 */
package com.g1.dcg.stage.exceptproc.sink;

import com.g1.dcg.stage.Settings;
import com.g1.dcg.stage.StageException;
import com.g1.dcg.stage.ValidationResults;
import com.g1.dcg.stage.exceptproc.jaxb.ExceptionSinkSettingsXML;
import com.g1.dcg.stage.exceptproc.jaxb.Field;
import com.g1.dcg.stage.exceptproc.jaxb.FieldType;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

public class ExceptionSinkSettings implements Settings {
	private boolean writeAllFields = false;
	
	private List<Field> fields = new ArrayList<Field>();
	private List<Field> readOnlyFields = new ArrayList<Field>();
	private List<Field> hiddenFields = new ArrayList<Field>();
	
	private Map<String, String> lookups = new HashMap<String, String>();
	
	public ExceptionSinkSettings() {
	}

	@Override
	public ValidationResults initialize(String inputSettings) throws StageException {
    	ValidationResults results = new ValidationResults();
    	
    	ExceptionSinkSettingsXML sinkXML = null;
		try {
	        if (inputSettings != null) {

	            JAXBContext context = JAXBContext.newInstance(ExceptionSinkSettingsXML.class);
	            Unmarshaller um = context.createUnmarshaller();
	            // no DTDs or external entities in settings XML
	            XMLInputFactory xif = XMLInputFactory.newInstance();
	            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
	            xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
	            XMLStreamReader xsr = xif.createXMLStreamReader(new StringReader(inputSettings));
	            sinkXML = (ExceptionSinkSettingsXML) um.unmarshal(xsr);

	            // Checked only when assertions are enabled.
	            assert sinkXML != null;
	        }

	        initialize(sinkXML);
		} catch (Exception e) {
        	results.addError(e.toString());
		}

        return results;
    }
	
	private void initialize(ExceptionSinkSettingsXML sinkXML) {

		if (sinkXML != null) {
			writeAllFields = sinkXML.getWriteAllFields();
			
			// Example: XML fields A and B give the list A, B, ExceptionMetadata, DataTypes. With
			// no field list, nothing is appended.
			if (sinkXML.getFields() !=null ) {
				fields.addAll(sinkXML.getFields());
				fields.add(new Field("ExceptionMetadata"));
				fields.add(new Field("DataTypes"));
			}
			if (sinkXML.getReadOnlyFields() != null) {
				readOnlyFields.addAll(sinkXML.getReadOnlyFields());
			}

			if (sinkXML.getHiddenFields() != null) {
				hiddenFields.addAll(sinkXML.getHiddenFields());
			}
			
			// Only fields with a non-empty lookup get an entry in the map, keyed by field name.
			for (Field field : this.fields) {
				String lookup = field.getLookup();

				if (lookup != null && !lookup.isEmpty()) {
					lookups.put(field.getName(), field.getLookup());
				}
			}
		}
	}
	
	public boolean getWriteAllFields() {
		return this.writeAllFields;
    }
  
	public List<Field> getFields() {
		return this.fields;
    }
	
	public List<Field> getReadOnlyFields() {
		return this.readOnlyFields;
    }
	
	/**
	 * readOnlyFields is never null here, so this returns a list, which is empty when no read-only
	 * fields are configured.
	 */
	public List<String> getReadOnlyFieldNames() {
		List<String> fieldNames = null;
		
		if (this.readOnlyFields != null) {
			fieldNames = new ArrayList<>();
			
			for (Field field : this.readOnlyFields) {
				fieldNames.add(field.getName());
			}
		}
		
		return fieldNames;
    }
	
	/**
	 * Fields without a type are skipped. If two fields share a name, the later one's type wins.
	 */
	public Map<String,String> getDataTypes() {
		Map<String,String> dataTypes = new HashMap<>();
		
		getFields().stream().filter(field -> field.getType() != null).forEach(field -> dataTypes.put(field.getName(), field.getType()));

		return dataTypes;
    }
	
	/**
	 * The same filter as getDataTypes, but it maps each name to the field's FieldType value.
	 */
	public Map<String,FieldType> getFieldDataTypes() {
		Map<String,FieldType> dataTypes = new HashMap<>();
		
		getFields().stream().filter(field -> field.getType() != null).forEach(field -> dataTypes.put(field.getName(), field.getFieldType()));

		return dataTypes;
    }
	
	/**
	 * The two appended names are included, so the stage metadata sent by the sink lists them too.
	 */
	public List<String> getFieldNames() {
		List<String> fieldnames = new ArrayList<>();
		
		for (Field field : this.getFields()) {
			fieldnames.add(field.getName());
		}
		
		return fieldnames;
    }
	
	public List<Field> getHiddenFields() {
		return this.hiddenFields;
    }
	
	public List<String> getHiddenFieldNames() {
		List<String> fieldnames = new ArrayList<>();
		
		for (Field field : this.getHiddenFields()) {
			fieldnames.add(field.getName());
		}
		
		return fieldnames;
    }
	
	public Map<String, String> getColumnLookups() {
		return this.lookups;
    }
}
