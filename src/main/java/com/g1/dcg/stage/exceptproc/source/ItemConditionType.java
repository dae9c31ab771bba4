package com.g1.dcg.stage.exceptproc.source;

/**
 * The comparison of an <code>ItemCondition</code>, bound in XML by constant name.
 */
public enum ItemConditionType {
	/**
	 * Renaming a constant changes the XML value it reads and writes.
	 */
	EQUAL,
	LESS_THAN,
	LESS_THAN_OR_EQUAL,
	GREATER_THAN,
	GREATER_THAN_OR_EQUAL
}
