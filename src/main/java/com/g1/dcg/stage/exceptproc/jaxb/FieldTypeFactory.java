/*
 * Copies a FieldType by concrete subtype: a simple type gets a fresh instance carrying only its
 * name, list and schema types use their copy constructors, null returns null, and any other
 * subtype throws IllegalArgumentException.
 */
package com.g1.dcg.stage.exceptproc.jaxb;

import javax.xml.bind.annotation.XmlTransient;

@XmlTransient
public class FieldTypeFactory {

	public static FieldType copy(FieldType fieldType) {
		if (fieldType == null) {
			return null;
		} else if (fieldType instanceof SimpleFieldType) {
			return new SimpleFieldType(fieldType.getName());
		} else if (fieldType instanceof ListFieldType) {
			return new ListFieldType((ListFieldType) fieldType);
		} else if (fieldType instanceof SchemaFieldType) {
			return new SchemaFieldType((SchemaFieldType) fieldType);
		} else {
			throw new IllegalArgumentException("Unsupported field type: " + fieldType);
		}
	}
}
