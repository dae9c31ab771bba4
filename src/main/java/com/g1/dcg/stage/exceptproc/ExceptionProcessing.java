package com.g1.dcg.stage.exceptproc;

/**
 * Commonly used constants and values for the BSM "stages"
 */
public interface ExceptionProcessing {

	/**
	 * Feature code shared by the stages that use this interface.
	 */
	public static final String FEATURE_CODE = "BSM";
}
