/*
 * Reads the stage settings from an XML string with JAXB and copies them into plain fields. Parsing
 * and mapping errors are added to the returned ValidationResults, not thrown. Conditions are kept
 * in XML order, and a revalidation action is set only when exactly one action is given.
 */
package com.g1.dcg.stage.exceptproc.monitor;

import com.g1.dcg.stage.Settings;
import com.g1.dcg.stage.StageException;
import com.g1.dcg.stage.ValidationResults;
import com.g1.dcg.stage.exceptproc.jaxb.ConditionCollection;
import com.g1.dcg.stage.exceptproc.jaxb.ExceptionMonitorSettingsXML;
import com.g1.dcg.stage.exceptproc.jaxb.Field;
import com.g1.dcg.stage.exceptproc.jaxb.RevalidateServiceXML;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

public class ExceptionMonitorSettings implements Settings {
	private boolean enabled;
	private int maxAllowedExceptions;
	private boolean stopAfterHitFirstCondition;
	private boolean reportOnly;
	private String groupFieldName;
	/**
	 * Starts empty but is replaced by whatever list mappingSettings passes to setMatchingFields.
	 */
	private List<Field> matchingFields = new ArrayList<Field>();
	private List<Condition> conditions;
	private String assignTo;
	private RevalidateAction revalidateAction;

	/**
	 * Any exception, whether from JAXB or the StageException from mappingSettings, becomes an
	 * error message; fields already set before the failure keep their new values.
	 */
	public ValidationResults initialize(String inputSettings) throws StageException {
		ValidationResults results = new ValidationResults();

		try {

			JAXBContext jaxbContext = JAXBContext.newInstance(ExceptionMonitorSettingsXML.class);
			Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
			StringReader reader = new StringReader(inputSettings);
			ExceptionMonitorSettingsXML settingsXML = (ExceptionMonitorSettingsXML) unmarshaller.unmarshal(reader);

			// This is checked only when assertions are enabled; otherwise a null result fails in
			// mappingSettings and is caught as an error.
			assert (settingsXML != null);

			mappingSettings(settingsXML);
		}
		catch (Exception e) {
			results.addError(e.getMessage());
		}

		return results;
	}
		
	private void mappingSettings(ExceptionMonitorSettingsXML settingsXML)
			throws StageException {
		setAssignTo(settingsXML.getAssignTo());
		setEnabled(settingsXML.isEnabled());
		setMaxAllowedExceptions(settingsXML.getMaxAllowedExceptions().intValue());
		setStopAfterHitFirstCondition(settingsXML.isStopAfterHitFirstConditon());
		setReportOnly(settingsXML.isReportOnly());
		setGroupFieldName(settingsXML.getGroupFieldName());
		setMatchingFields(settingsXML.getMatchingFields());

		// The at-least-one-condition rule applies only when the monitor is enabled, so a disabled
		// monitor may have no conditions.
		if (settingsXML.isEnabled() && settingsXML.getConditions().getCondition().size() == 0) {
			throw new StageException("At least one condition is required for the Exception Monitor stage.");
		}

		// Conditions are appended to the existing list, which is never cleared, so calling
		// initialize twice on the same object keeps the earlier conditions too.
		for (ConditionCollection.Condition conditionXML : settingsXML.getConditions().getCondition()) {
			Condition condition = new Condition(conditionXML);
			getConditions().add(condition);
		}

		RevalidateServiceXML revalidateServiceXML = settingsXML.getRevalidationService();
		if ( revalidateServiceXML != null ) {
			List<String> actions = revalidateServiceXML.getActions();
			// With zero or several actions the field stays as it was, which is null unless an
			// earlier call set it.
			if ( actions.size() == 1 ) {				
				RevalidateAction revalidateAction = new RevalidateAction();
				revalidateAction.serviceName = revalidateServiceXML.getServiceName();
				revalidateAction.revalidateOption = actions.get(0);		
				this.revalidateAction = revalidateAction;
			}				
		}		
	}

	public String getAssignTo() {
		return assignTo;
	}

	public void setAssignTo(String assignTo) {
		this.assignTo = assignTo;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getMaxAllowedExceptions() {
		return maxAllowedExceptions;
	}

	public void setMaxAllowedExceptions(int maxAllowedExceptions) {
		this.maxAllowedExceptions = maxAllowedExceptions;
	}

	public boolean isStopAfterHitFirstCondition() {
		return stopAfterHitFirstCondition;
	}

	public void setStopAfterHitFirstCondition(boolean stopAfterHitFirstCondition) {
		this.stopAfterHitFirstCondition = stopAfterHitFirstCondition;
	}

	public boolean isReportOnly() {
		return reportOnly;
	}

	public void setReportOnly(boolean reportonly) {
		this.reportOnly = reportonly;
	}

	/**
	 * The list is created on first use, so this never returns null and mappingSettings can append
	 * to it.
	 */
	public List<Condition> getConditions() {
		if (conditions == null) {
			conditions = new ArrayList<Condition>();
		}
		return conditions;
	}

	/**
	 * Null unless the XML had a revalidation service with exactly one action.
	 */
	public RevalidateAction getRevalidateAction() {
		return revalidateAction;
	}

	public String getGroupFieldName() {
		return groupFieldName;
	}

	public void setGroupFieldName(String groupFieldName) {
		this.groupFieldName = groupFieldName;
	}

	public List<Field> getMatchingFields() {
		return matchingFields;
	}

	/**
	 * Stores the given list itself, without copying it.
	 */
	public void setMatchingFields(List<Field> newFieldList) {
		this.matchingFields = newFieldList;
	}


}
