/*
 * Saves and returns the web UI configuration as string key-value pairs.
 */
package com.g1.dcg.stage.exceptproc.service;

import java.util.Map;

public interface ClientConfigManager
{
	public boolean saveWebuiConfig(Map<String,String> configMap);
	public Map<String,String> getWebuiConfig();
}
