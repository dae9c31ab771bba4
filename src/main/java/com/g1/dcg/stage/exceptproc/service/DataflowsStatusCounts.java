/*
 * Overall status counts with string-keyed DataflowCounts and a separate groupNonExceptions total.
 */
package com.g1.dcg.stage.exceptproc.service;

import java.util.HashMap;
import java.util.Map;

public class DataflowsStatusCounts extends StatusCounts 
{
	public Map<String, DataflowCounts> detail = new HashMap<String, DataflowCounts>();
	public Long groupNonExceptions;
}
