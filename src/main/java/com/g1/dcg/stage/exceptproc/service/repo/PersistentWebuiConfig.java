/*
 * Persisted web UI settings for one user, stored as node type BSM_webui_config: a string-to-string
 * property map keyed by user name.
 */
package com.g1.dcg.stage.exceptproc.service.repo;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;

import java.io.Serializable;
import java.util.Map;

@NodeEntity(name = "BSM_webui_config")
public class PersistentWebuiConfig implements Serializable {
	@Id
	public String userName;
	@Property
	public Map<String, String> properties;

	public PersistentWebuiConfig() {
	}

	public PersistentWebuiConfig(String userName, Map<String, String> properties) {
		this.userName = userName;
		this.properties = properties;
	}
}
