/*
 * Revalidation request naming a service and an option. It can be read as an XML root element with
 * both fields required, and it can be stored as a node entity; toString shows both fields.
 */
package com.g1.dcg.stage.exceptproc.monitor;

import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RevalidateAction")
@NodeEntity
public class RevalidateAction implements Serializable
{
	@XmlElement(required=true)
	@Property
	public String serviceName;
	
	@XmlElement(required=true)
	@Property
	public String revalidateOption;

	@Override
	public String toString() {
		return "RevalidateAction [serviceName=" + serviceName
				+ ", revalidateOption=" + revalidateOption + "]";
	}
	
	
}
