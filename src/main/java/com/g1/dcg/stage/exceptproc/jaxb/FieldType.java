package com.g1.dcg.stage.exceptproc.jaxb;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The type of a field, named by its name attribute: a simple type, a list of a type, or a schema
 * of fields (the subclasses). Field access is inherited by the subclasses, whose JAXB bindings
 * sit on their private fields.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FieldType")
public abstract class FieldType implements com.g1.dcg.stage.metadata.FieldType, Serializable {

	@XmlAttribute
	private String name;

	/**
	 * No-argument constructor for JAXB when it unmarshals a subclass.
	 */
	public FieldType() {
	}

	public FieldType(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Equivalent when the other type is present and has the same name; subclasses add their own
	 * checks.
	 */
	public boolean checkEquivalent(FieldType fieldType) {
		// Null-safe on both names, so two unnamed types are equivalent. Only the name is compared
		// at this level.
		return fieldType != null && (name == null ? fieldType.getName() == null : name.equals(fieldType.getName()));
	}
}
