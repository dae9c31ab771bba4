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
     * Removes performance data older than the given number of days.
     */
    void deleteUserPerformanceData(int days);

    /**
     * The commit flag decides whether the save is committed straight away.
     */
    void savePerformanceData(String userName, String dataflowName, String stageLabel, String exceptionVersion, long count,
            boolean commit);
}
