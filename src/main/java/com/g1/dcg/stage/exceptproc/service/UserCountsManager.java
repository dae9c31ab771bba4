/*
 * Declares operations on stored per-user counts. They reset counts for selected keys or for one
 * dataflow, stage class and label, and list them in full, per job, per user, or by selection or
 * query settings. They also add counts keyed by user and fetch one entry by key.
 */
package com.g1.dcg.stage.exceptproc.service;

import com.g1.dcg.stage.exceptproc.service.repo.PersistentUserCounts;
import com.g1.dcg.stage.exceptproc.service.repo.UserCountsKey;

import java.util.List;
import java.util.Map;

public interface UserCountsManager {
    void resetUserCounts(UserCountsValuesMap selectedForUpdate);

    void resetUserCounts(String dataflowName, String stageClassName, String stageLabel);
    
    List<PersistentUserCounts> getAllPersistentUserCounts();
    
    List<PersistentUserCounts> getAllJobCount();
    
    /** 
     * Sums all values
     * @return the summed counts
     */
    UsersStatusCounts getAllUserCounts();

    List<PersistentUserCounts> getUserCounts(UserCountsSelection userCountsSelection);

    List<PersistentUserCounts> getUserCounts(QuerySettings querySettings);

    List<PersistentUserCounts> getUserJobCount(String username);

    void addUserCounts(Map<UserCountsKey, Map<String, Long>> byUser);

    PersistentUserCounts get(UserCountsKey userCountsKey);
}
