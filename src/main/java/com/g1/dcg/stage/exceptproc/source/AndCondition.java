package com.g1.dcg.stage.exceptproc.source;

/**
 * <code>AndCondition</code> specifies that two sub-conditions will be logically ANDed 
 * together to form a second-level condition.
 * 
 */
public class AndCondition extends GroupCondition {
	public static final String SYMBOL = "AND";
	
	/**
	 * Package-private, so instances come from this package or from JAXB; SYMBOL becomes the
	 * group's delimiter.
	 */
	AndCondition() { 
		super(SYMBOL); 
	}
	
}
