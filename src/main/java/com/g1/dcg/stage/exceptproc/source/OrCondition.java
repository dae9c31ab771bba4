package com.g1.dcg.stage.exceptproc.source;

/**
 * <code>OrCondition</code> specifies that two sub-conditions will be logically ORed 
 * together to form a second-level condition.
 * 
 */
public class OrCondition extends GroupCondition {
	public static final String SYMBOL = "OR";
	
	/**
	 * Package-private; SYMBOL becomes the group's delimiter.
	 */
	OrCondition() { 		
		super(SYMBOL);
	}

}
