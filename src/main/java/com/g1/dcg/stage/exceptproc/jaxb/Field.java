package com.g1.dcg.stage.exceptproc.jaxb;

import java.io.Serializable;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * One field of a stage's settings: its name, its data type name, the lookup that supplies its
 * values, and its structured type. Fields are equal and ordered by name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Field")
public class Field implements Comparable<Field>, Serializable {

	@XmlAttribute
	private String name;

	@XmlAttribute
	private String type;

	@XmlAttribute
	private String lookup;

	/**
	 * The child element name chooses the subclass on unmarshal, as in ListFieldType.
	 */
	@XmlElements({ @XmlElement(name = "simpleFieldType", type = SimpleFieldType.class),
			@XmlElement(name = "listFieldType", type = ListFieldType.class),
			@XmlElement(name = "schemaFieldType", type = SchemaFieldType.class) })
	private FieldType fieldType;

	/**
	 * No-argument constructor needed by JAXB.
	 */
	public Field() {
	}

	public Field(String name) {
		this.name = name;
	}

	/**
	 * Deep copy: the field type is copied too, so it is not shared with the source.
	 */
	public Field(Field field) {
		this.name = field.name;
		this.type = field.type;
		this.lookup = field.lookup;
		this.fieldType = FieldTypeFactory.copy(field.fieldType);
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getLookup() {
		return lookup;
	}

	public FieldType getFieldType() {
		return fieldType;
	}

	public void setFieldType(FieldType fieldType) {
		this.fieldType = fieldType;
	}

	/**
	 * Equivalent when the names are equal and the field types are equivalent (or both absent).
	 */
	public boolean checkEquivalent(Field field) {
		if (field == null || !Objects.equals(name, field.name)) {
			return false;
		}
		// A missing type on this side is equivalent only to a missing type. Otherwise the type's
		// own check decides, and the base check returns false for a null argument.
		return fieldType == null ? field.fieldType == null : fieldType.checkEquivalent(field.fieldType);
	}

	@Override
	public int compareTo(Field field) {
		// Both names must be non-null, or String.compareTo throws NullPointerException, whereas
		// equals and hashCode accept null names.
		return name.compareTo(field.name);
	}

	@Override
	public int hashCode() {
		// Name only, matching equals. Two fields with the same name but different types are equal
		// here, so use checkEquivalent when types matter.
		return Objects.hashCode(name);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// getClass rather than instanceof, so a Field never equals an instance of a subclass and
		// equality stays symmetric.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		return Objects.equals(name, ((Field) obj).name);
	}
}
