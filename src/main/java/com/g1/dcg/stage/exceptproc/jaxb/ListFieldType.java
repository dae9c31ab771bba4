/*
 * Describes a list field as a named FieldType wrapping the FieldType of its elements, which may
 * itself be a list.
 */
package com.g1.dcg.stage.exceptproc.jaxb;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ListFieldType")
public class ListFieldType extends FieldType {

	/**
	 * The element name chosen on marshalling records the concrete subtype, so unmarshalling
	 * rebuilds the right class.
	 */
	@XmlElements({ @XmlElement(name = "simpleFieldType", type = SimpleFieldType.class),
			@XmlElement(name = "listFieldType", type = ListFieldType.class),
			@XmlElement(name = "schemaFieldType", type = SchemaFieldType.class) })
	private FieldType fieldType;

	public ListFieldType() {
	}

	public ListFieldType(ListFieldType listFieldType) {
		this.setName(listFieldType.getName());
		// Deep copy: the element type goes through FieldTypeFactory, recursing into nested lists.
		this.fieldType = FieldTypeFactory.copy(listFieldType.fieldType);
	}

	public ListFieldType(String name, FieldType fieldType) {
		super(name);
		this.fieldType = fieldType;
	}

	public FieldType getFieldType() {
		return fieldType;
	}

	public void setFieldType(FieldType fieldType) {
		this.fieldType = fieldType;
	}

}
