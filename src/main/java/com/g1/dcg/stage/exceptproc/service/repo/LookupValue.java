/*
 * Value/label pair held in a lookup, bound to XML by JAXB; the no-argument constructor leaves both
 * fields null.
 */
package com.g1.dcg.stage.exceptproc.service.repo;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType
public class LookupValue {
	
	public String value;
	public String label;
	
	public LookupValue() {
	}
	
	public LookupValue(String value, String label) {
		this.value = value;
		this.label = label;
	}
}
