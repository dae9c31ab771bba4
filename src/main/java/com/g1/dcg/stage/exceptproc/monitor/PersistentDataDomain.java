/*
 * Stored BSM_DataDomain entity keyed by domain name, holding the domain's ConditionNotification
 * settings; it is Serializable.
 */
package com.g1.dcg.stage.exceptproc.monitor;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;

import java.io.Serializable;

@NodeEntity(name = "BSM_DataDomain")
public class PersistentDataDomain implements Serializable {
	@Id
	public String name;

	@Property
	public ConditionNotification notification;

	public PersistentDataDomain() {
	}

	public PersistentDataDomain(String name, ConditionNotification notification) {
		this.name = name;
		this.notification = notification;
	}
}
