/*
 * Stored BSM_Condition entity that pairs a condition's name, used as its key, with its
 * ConditionXML definition.
 */
package com.g1.dcg.stage.exceptproc.monitor;

import com.g1.dcg.stage.exceptproc.jaxb.ConditionXML;
import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;

@NodeEntity(name = "BSM_Condition")
public class PersistentCondition {
	@Id
	public String name;

	@Property
	public ConditionXML condition;

	/**
	 * Leaves both fields null.
	 */
	public PersistentCondition() {
	}

	public PersistentCondition(String name, ConditionXML condition) {
		this.name = name;
		this.condition = condition;
	}
}
