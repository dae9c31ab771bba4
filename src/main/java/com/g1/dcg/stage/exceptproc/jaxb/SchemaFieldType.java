/*
 * JAXB field type that holds a list of child Field entries, written as "field" elements inside a
 * "fields" wrapper. Besides the name inherited from FieldType, it offers a copy constructor that
 * duplicates each child Field. Its equivalence check first defers to the superclass, then compares
 * the child fields regardless of their order.
 */
package com.g1.dcg.stage.exceptproc.jaxb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "SchemaFieldType")
public class SchemaFieldType extends FieldType {
	@XmlElementWrapper(name = "fields")
	@XmlElement(name = "field")
	private ArrayList<Field> fields = new ArrayList<Field>();

	public SchemaFieldType() {
	}
	/**
	 * Each child is copied through new Field(field), so the copy does not share Field objects with
	 * the source.
	 */
	public SchemaFieldType(SchemaFieldType fieldType) {
		setName(fieldType.getName());
		fields = new ArrayList<Field>();
		for(Field field : fieldType.fields) {
			Field newField = new Field(field);
			fields.add(newField);
		}
	}
	public SchemaFieldType(String name, ArrayList<Field> fields) {
		super(name);
		this.fields = fields;
	}

	public SchemaFieldType(String name) {
		super(name);
	}

	public ArrayList<Field> getFields() {
		return this.fields;
	}

	/**
	 * Entries are copied into a fresh list, and a null argument yields an empty list.
	 */
	public void setFields(ArrayList<Field> fields) {
		this.fields = new ArrayList<Field>();
		if(fields!=null) {
			this.fields.addAll(fields);
		}
	}
	public SchemaFieldType addField(Field field) {
		fields.add(field);
		return this;
	}

	@Override
	public boolean checkEquivalent(FieldType fieldType) {
		boolean returnValue = true;

		if (!super.checkEquivalent(fieldType)) {
			returnValue = false;
		} else if (this.getClass() != fieldType.getClass()) {
			returnValue = false;
		} else {
			SchemaFieldType other = (SchemaFieldType) fieldType;

			// Lists of different sizes are never equivalent. Equal-sized lists are copied and
			// sorted by Field's natural order, then compared pairwise until one pair differs. For
			// example, [b, a] and [a, b] are compared as [a, b] against [a, b].
			if (this.fields.size() == other.fields.size()) {
				List<Field> sortedFields1 = new ArrayList<Field>(this.fields);
				List<Field> sortedFields2 = new ArrayList<Field>(other.getFields());

				Collections.sort(sortedFields1);
				Collections.sort(sortedFields2);
				for (int x = 0; x < sortedFields1.size() && returnValue; x++) {
					Field f1 = sortedFields1.get(x);
					Field f2 = sortedFields2.get(x);

					returnValue = f1.checkEquivalent(f2);
				}
			} else {
				returnValue = false;
			}
		}
		return returnValue;
	}
}
