/*
 * Progress data over a count of periods of one type, tagged with a dataflow name.
 */
package com.g1.dcg.stage.exceptproc.service;

public class DataflowProgressData extends ProgressData 
{
	public String dataflowName;

	public  DataflowProgressData(String name, int periods, String periodType)
	{
		super(periods, periodType);
		this.dataflowName = name;
	}
	

}
