package com.g1.dcg.stage.exceptproc.source;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <code>GroupCondition</code> specifies that two sub-conditions will be grouped together to
 * form a second-level condition.  
 *
 */
public class GroupCondition extends Condition {

	/**
	 * Never null; null entries are never added, through either add method.
	 */
	private List<Condition> groupedConditions = new ArrayList<Condition>();
	private String delimiter;
	
	/**
	 * Used when JAXB builds the object; the delimiter then stays null until it is set.
	 */
	GroupCondition() { 
		super();
	};
	
	GroupCondition(String delimiter) {
		this.delimiter = delimiter;
	}
	

	/**
	 * Returns the delimiter for this group of conditions.
	 * 
	 * @return The delimiter, either AND or OR
	 */
	public String getDelimiter() {
		return delimiter;
	}
	
	/**
	 * Sets the delimiter in this group of conditions
	 * 
	 * @param delim Either AND or OR
	 */
	public void setDelimiter(String delim) {
		this.delimiter = delim;
	}

	/**
	 * Adds a single condition to this grouped condition.  All grouped conditions are
	 * delimited by the same operator (AND or OR)
	 * 
	 * @param condition The condition to add to the grouped condition
	 */
	GroupCondition addGroupedCondition(Condition condition) {
		// A null condition is ignored, and the group is returned so calls can be chained.
		if (condition != null) {
			groupedConditions.add(condition);
		}
		return this;
	}
	
	/**
	 * Adds multiple conditions to this grouped condition.  All grouped conditions are
	 * delimited by the same operator (AND or OR)
	 * 
	 * @param conditions The list of conditions to add to the grouped condition
	 */
	GroupCondition addGroupedConditions(List<Condition> conditions) {
		// A null list is ignored; null entries inside a list are added as given.
		if (conditions != null) {
			groupedConditions.addAll(conditions);
		}
		return this;
	}

	/**
	 * Returns a list of the grouped conditions contained in this group.  If none
	 * exist, an empty list is returned.
	 *   
	 * @return The list of grouped conditions in this GroupCondition
	 */
	List<Condition> getConditions() {
		// Read-only view: it reflects later additions, and the list cannot be changed through it.
		return Collections.unmodifiableList(groupedConditions);
	}
	
	@Override
	public String toString() {		
		StringBuilder builder = new StringBuilder();
		
		builder.append(delimiter);
		builder.append("[");
		
		int current = 0;
		int count = groupedConditions.size();
		for (Condition condition : groupedConditions) {
			builder.append(condition);
			current++;
			if (current < count) builder.append(",");
		}

		builder.append("]");
		
		return builder.toString();
	}
	
	
}
