package com.g1.dcg.stage.exceptproc.service.repo;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;

import java.io.Serializable;
import java.util.Objects;

/**
 * A saved search tool of the portal, stored under its name. Equality is on the name, so an
 * edited tool is the same tool.
 */
@NodeEntity(name = "BSM_search_tools")
public class PersistentSearchTool implements Serializable {
	@Id
	public String name;

	public PersistentSearchTool() {
	}

	@Override
	public int hashCode() {
		// Name only, as in equals. Renaming a tool held in a set or used as a map key loses it.
		return Objects.hashCode(name);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		return Objects.equals(name, ((PersistentSearchTool) obj).name);
	}
}
