/*
 * JAXB field type identified only by its name, which is "string" when built with no arguments.
 */
package com.g1.dcg.stage.exceptproc.jaxb;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "SimpleFieldType")
public class SimpleFieldType extends FieldType {
	public static final String DEFAULT_TYPE = "string";
	
	public SimpleFieldType() {
		super(DEFAULT_TYPE);
	}

	public SimpleFieldType(String name) {
		super(name);
	}
}
