/*
 * Keeps per-user approval counts, keyed by user, dataflow, stage and job, in the user-counts
 * store, and keeps them in line with the exception records. Reset methods either rebuild counts
 * from the approval totals that the exception persistence manager reports, or add supplied deltas
 * to stored values. Read methods mostly pass through to the user-counts store, and
 * getAllUserCounts adds a permission-filtered summary. A count whose approved plus not-approved
 * total is zero is removed rather than stored. All three collaborators arrive through setters and
 * must be set before any method is called.
 */
package com.g1.dcg.stage.exceptproc.service.impl;

import com.g1.dcg.stage.exceptproc.service.ExceptionSecurityManager;
import com.g1.dcg.stage.exceptproc.service.QuerySettings;
import com.g1.dcg.stage.exceptproc.service.StatusCounts;
import com.g1.dcg.stage.exceptproc.service.UserCountsManager;
import com.g1.dcg.stage.exceptproc.service.UserCountsSelection;
import com.g1.dcg.stage.exceptproc.service.UserCountsValuesMap;
import com.g1.dcg.stage.exceptproc.service.UsersStatusCounts;
import com.g1.dcg.stage.exceptproc.service.repo.ExceptionPersistenceManager;
import com.g1.dcg.stage.exceptproc.service.repo.PersistentUserCounts;
import com.g1.dcg.stage.exceptproc.service.repo.UserCountsKey;
import com.g1.dcg.stage.exceptproc.service.repo.UserCountsPersistenceManager;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserCountsManagerImpl implements UserCountsManager {

    private static final Log log = LogFactory.getLog(ExceptionManagerImpl.class);

    private UserCountsPersistenceManager userCountsPersistenceManager;
    private ExceptionSecurityManager securityManager;
    private ExceptionPersistenceManager persistenceManager;

    public void setUserCountsPersistenceManager(UserCountsPersistenceManager userCountsPersistenceManager) {
        this.userCountsPersistenceManager = userCountsPersistenceManager;
    }

    public void setSecurityManager(ExceptionSecurityManager securityManager) {
        this.securityManager = securityManager;
    }

    public void setPersistenceManager(ExceptionPersistenceManager persistenceManager) {
        this.persistenceManager = persistenceManager;
    }

    /**
     * Applies each key's delta through the private two-argument overload, so every entry is added
     * to what is already stored rather than recomputed.
     */
    @Override
    public void resetUserCounts(UserCountsValuesMap userCountsValuesMap) {
        for (UserCountsKey userCountsKey : userCountsValuesMap.keySet()) { //update the counts
            resetUserCounts(userCountsKey, userCountsValuesMap.get(userCountsKey));
        }
    }

    /**
     * Picks its scope from which arguments are non-empty. With a username and both dataflow and
     * job, it rebuilds that job in every stage of the dataflow. With only a job, it first looks
     * the dataflow up. With only a dataflow, it rebuilds every job of every stage. With neither,
     * it clears and rebuilds per dataflow. With no username, it repeats the call for each known
     * user.
     */
    @Override
    public void resetUserCounts(String username, String dataflow, String jobId) {
        if (!isStringNullOrEmpty(username)) {
            boolean checkdelete = false;
            // Collects every key rebuilt in this call so the cleanup below can tell stale records
            // from current ones.
            Set<UserCountsKey> userCountsKeys = new HashSet<>();
            if (!isStringNullOrEmpty(dataflow) && !isStringNullOrEmpty(jobId)) { // reset user jobs
                List<String> stages = persistenceManager.getUserDataflowStages(username, dataflow);
                for (String stage : stages) {
                    UserCountsKey userCountsKey = new UserCountsKey(username, dataflow, stage, jobId);
                    userCountsKeys.add(userCountsKey);
                    resetUserCounts(userCountsKey);
                }
            } else if (!isStringNullOrEmpty(jobId)) {
                // A job whose dataflow cannot be found leaves the user's counts unchanged.
                dataflow = persistenceManager.getDataflowNameForJob(jobId);
                if (dataflow != null) {
                    List<String> stages = persistenceManager.getUserDataflowStages(username, dataflow);
                    for (String stage : stages) {
                        UserCountsKey userCountsKey = new UserCountsKey(username, dataflow, stage, jobId);
                        userCountsKeys.add(userCountsKey);
                        resetUserCounts(userCountsKey);
                    }
                }
            } else if (!isStringNullOrEmpty(dataflow)) {
                // Only this branch prunes, and jobId is empty here, so the job filter in the
                // cleanup matches every job of the dataflow.
                checkdelete = true;
                List<String> stages = persistenceManager.getUserDataflowStages(username, dataflow);
                for (String stage : stages) {
                    List<String> userJobs = persistenceManager.getUserJobs(username, dataflow, stage);
                    for (String userJob : userJobs) {
                        UserCountsKey userCountsKey = new UserCountsKey(username, dataflow, stage, userJob);
                        userCountsKeys.add(userCountsKey);
                        resetUserCounts(userCountsKey);
                    }
                }
            } else { // remove all of the user's counts, then rebuild them per dataflow
                // Removes every job-count record the user has, then calls back with each dataflow
                // and the empty jobId, which lands in the dataflow-only branch and rebuilds those
                // records.
                List<String> dataflows = persistenceManager.getUserDataflows(username);
                List<PersistentUserCounts> userCountsList = userCountsPersistenceManager.getUserJobCount(username);
                for (PersistentUserCounts userCounts : userCountsList) {
                    if (!dataflows.contains(userCounts.dataflowName)) {
                    }
                    userCountsPersistenceManager.remove(userCounts.key);
                }

                for (String dataflowName : dataflows) {
                    resetUserCounts(username, dataflowName, jobId);
                }
            }
            // Deletes stored records for this user and dataflow that were not rebuilt above, for
            // example jobs that no longer have exception records.
            if (checkdelete) {// remove any records that do not match approved
                List<PersistentUserCounts> allUserCounts = getAllPersistentUserCounts();
                for (PersistentUserCounts persistentUserCounts : allUserCounts) {
                    UserCountsKey userCountsKey = persistentUserCounts.key;
                    if (userCountsKey.username.equals(username) &&
                            (isStringNullOrEmpty(dataflow) || userCountsKey.dataflowName.equals(dataflow)) &&
                            (isStringNullOrEmpty(jobId) || userCountsKey.jobId.equals(jobId))) {
                        if (!userCountsKeys.contains(userCountsKey)) {
                            userCountsPersistenceManager.remove(userCountsKey);
                        }
                    }
                }
            }

        } else { // reset all users
            // Merges users that have exception records with users that already have stored counts,
            // so stale counts for users without records are also reached.
            Set<String> users = persistenceManager.getUsersForResetCounts();
            users.addAll(userCountsPersistenceManager.getAllUsersWithCounts());
            for (String user : users) {
                resetUserCounts(user, dataflow, jobId);
            }
        }
    }

    // resets the count for the userCountsKey regardless of existing value in user counts
    private void resetUserCounts(UserCountsKey userCountsKey) {
        log.info("resetUserCounts: " + userCountsKey.toString());

        PersistentUserCounts persistentUserCounts = persistenceManager.getExceptionApprovalCounts(userCountsKey);
        if (persistentUserCounts.approved + persistentUserCounts.notApproved > 0) {
            userCountsPersistenceManager.persist(
                    userCountsKey,
                    persistentUserCounts.approved,
                    persistentUserCounts.notApproved);
        } else {
            userCountsPersistenceManager.remove(userCountsKey);
        }
    }

    @Override
    public List<PersistentUserCounts> getAllPersistentUserCounts() {
        return userCountsPersistenceManager.getAllUserCounts();
    }

    @Override
    public List<PersistentUserCounts> getAllJobCount() {
        return userCountsPersistenceManager.getAllJobCount();
    }

    @Override
    public UsersStatusCounts getAllUserCounts() {
        List<PersistentUserCounts> allPersistentUserCounts = userCountsPersistenceManager.getAllUserCounts();
        UsersStatusCounts allUserCounts = new UsersStatusCounts();

        // Stays true only if no record was filtered out, since the remainder below is meaningful
        // only against the full total.
        boolean canSeeAllExceptions = true;
        for (PersistentUserCounts persistentUserCounts : allPersistentUserCounts) {
            String username = persistentUserCounts.username;
            Boolean hasPermission = username.equals(securityManager.getUserName()) ||
                    securityManager.getExceptionSecurity().hasWrite(
                            persistentUserCounts.dataflowName,
                            persistentUserCounts.stageLabel);
            if (hasPermission) {
                addToAllUserCounts(persistentUserCounts, allUserCounts);
            } else {
                canSeeAllExceptions = false;
            }
        }

        if (canSeeAllExceptions) {
            long totalRecords = persistenceManager.getTotalExceptionRecordCount();
            // Records beyond those counted are reported as group non-exceptions. For example, 120
            // total records against 100 counted gives 20; a smaller or equal total leaves the
            // field untouched.
            if (totalRecords > allUserCounts.getTotal()) {
                allUserCounts.groupNonExceptions = totalRecords - allUserCounts.getTotal();
            }
        }

        return allUserCounts;
    }

    @Override
    public List<PersistentUserCounts> getUserCounts(UserCountsSelection selection) {
        return userCountsPersistenceManager.getUserCounts(selection);
    }

    @Override
    public List<PersistentUserCounts> getUserCounts(QuerySettings querySettings) {
        return userCountsPersistenceManager.getUserCounts(querySettings);
    }

    @Override
    public List<PersistentUserCounts> getUserJobCount(String username) {
        return userCountsPersistenceManager.getUserJobCount(username);
    }

    @Override
    public void addUserCounts(Map<UserCountsKey, Map<String, Long>> userCounts) {
        for (UserCountsKey userCountsKey : userCounts.keySet()) {
            Map<String, Long> counts = userCounts.get(userCountsKey);
            long approved = counts.get("approved");
            long notApproved = counts.get("notApproved");
            userCountsPersistenceManager.update(userCountsKey, approved, notApproved);
        }
    }

    @Override
    public PersistentUserCounts get(UserCountsKey key) {
        return userCountsPersistenceManager.get(key);
    }

    /**
     * Adds one record to its user's entry and to the grand total. The put is needed so that a
     * newly created StatusCounts reaches the detail map.
     */
    private void addToAllUserCounts(PersistentUserCounts persistentUserCounts, UsersStatusCounts allUserCounts) {
        String username = persistentUserCounts.username;
        StatusCounts userCounts;
        if (allUserCounts.detail.keySet().contains(username)) {
            userCounts = allUserCounts.detail.get(username);
        } else {
            userCounts = new StatusCounts();
        }
        userCounts.incrementCounts(persistentUserCounts.approved, persistentUserCounts.notApproved);

        allUserCounts.incrementCounts(persistentUserCounts.approved, persistentUserCounts.notApproved);
        allUserCounts.detail.put(username, userCounts);
    }

    /**
     * Adds the delta to any stored value. For example, stored 5/2 plus a delta of -5/-2 gives 0,
     * so the key is removed. With no stored record, the delta values are persisted as given.
     */
    private void resetUserCounts(UserCountsKey userCountsKey, UserCountsValuesMap.UserCountValues userCountValues) {
        PersistentUserCounts persistentUserCounts = userCountsPersistenceManager.get(userCountsKey);
        if (persistentUserCounts != null) {
            long approved = persistentUserCounts.approved + userCountValues.approved.get();
            long notApproved = persistentUserCounts.notApproved + userCountValues.notApproved.get();
            if (approved + notApproved > 0) {
                userCountsPersistenceManager.persist(
                        userCountsKey,
                        approved,
                        notApproved);
            } else {
                userCountsPersistenceManager.remove(userCountsKey);
            }

        } else {
            userCountsPersistenceManager.persist(
                    userCountsKey,
                    userCountValues.approved.get(),
                    userCountValues.notApproved.get());
        }
    }

    private boolean isStringNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
