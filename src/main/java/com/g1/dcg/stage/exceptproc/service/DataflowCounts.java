/*
 * Status counts extended with a string-keyed map of further StatusCounts.
 */
package com.g1.dcg.stage.exceptproc.service;

import java.util.HashMap;
import java.util.Map;

public class DataflowCounts extends StatusCounts 
{
	public Map<String, StatusCounts> detail = new HashMap<String, StatusCounts>();
}
