package com.g1.dcg.stage.exceptproc.service.repo;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;

import java.io.Serializable;

/**
 * One stored module setting, keyed by its name; the value is kept as text together with the name
 * of its data type ("boolean", "integer").
 */
@NodeEntity(name = "BSM_settings")
public class PersistentSetting implements Serializable {
	@Id
	public String key;
	/**
	 * Text whatever the type; dataType tells how to read it, as in "true" with "boolean" or "250"
	 * with "integer".
	 */
	@Property
	public String value;
	@Property
	public String dataType;

	public PersistentSetting() {
	}

	public PersistentSetting(String key, String value, String dataType) {
		this.key = key;
		this.value = value;
		this.dataType = dataType;
	}
}
