package com.g1.dcg.stage.exceptproc.service;

import com.g1.dcg.stage.exceptproc.monitor.KpiConfiguration;
import com.g1.dcg.stage.exceptproc.monitor.KpiDefinitionOptions;

import java.util.List;

/**
 * KPI definitions and options; saveKPIs replaces the whole set rather than merging by UUID.
 */
public interface ConfigurationManager 
{
	public KpiDefinitionOptions getKpiDefinitionOptions();
	
	/** Save the list of KPIs.  It is a complete replacement
	 *  of the existing KPI data, as the snapshot time fields are set dependent
	 *  on the definition values and the state of the previous snapshot data
	 *  
	 *  @param kpis the list of KPIs to replace the existing to be saved (can't rely on UUID, because new entries will not
	 *  		have it)
	 *  @return list of KPIs which have unexpected time field values (usually an empty list)
	 * @throws ExceptionManagerException 
	 *  */
	public List<KpiConfiguration> saveKPIs(List<KpiConfiguration> kpis) throws ExceptionManagerException;
	
	/** Get the list of KPIs
	 * 
	 * @return the list of KPIs
	 */
	public List<KpiConfiguration> getKPIs();
}
