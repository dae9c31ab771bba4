/*
 * Persisted lookup, stored as node type BSM_lookup: a list of value/label pairs kept under a
 * unique lookup name.
 */
package com.g1.dcg.stage.exceptproc.service.repo;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;

import java.util.List;

@NodeEntity(name = "BSM_lookup")
public class Lookup {
	@Id
	public String lookupName;
	@Property
	public List<LookupValue> lookupValues;
}
