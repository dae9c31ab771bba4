/*
 * Stores, fetches, deletes and lists ConditionXML definitions keyed by name; saving returns a
 * ConditionXML.
 */
package com.g1.dcg.stage.exceptproc.service;

import com.g1.dcg.stage.exceptproc.jaxb.ConditionXML;

import java.util.List;

public interface AdministrationManager
{
	public ConditionXML saveCondition(String name, ConditionXML condition);
	public ConditionXML getCondition(String name);
    public void deleteCondition(String name);
    public List<String> getSavedConditionNames();
}
