package com.g1.dcg.stage.exceptproc.service;

import com.g1.dcg.stage.exceptproc.service.repo.UserPerformanceCounts;

import java.util.List;

/**
 * Performance reporting methods
 *
 */
public interface PerformanceCountsManager
{
    List<UserPerformanceCounts> getUserPerformanceCounts();
    
    ProgressData getProgressData(String dateType, int duration);
    List<ProgressData> getUsersProgressData(String dateType, int duration);
    List<ProgressData> getUsersProgressData(String userName, String dateType, int duration);
    List<ProgressData> getUserDataflowsProgressData(String userName, String dateType, int duration);
    
    /**
     * Removes performance data older than the given number of months.
     */
    void deleteUserPerformanceData(int months);

    /**
     * insideTransaction is true when the caller already has a transaction open; otherwise the save
     * runs in a transaction of its own.
     */
    void savePerformanceData(String userName, String dataflowName, String stageLabel, String jobId, long count,
            boolean insideTransaction);
}
