/*
 * Builds chart data of processed counts per period from stored user performance records, either
 * summed across all rows, split per user or split per dataflow, and passes saves and purges of
 * those records on to the persistence manager. Each progress method defaults the period type to
 * days and the period count to 5. It then walks the query rows, adding each row's processed count
 * to the ProgressLineData that its ProgressData returns for the row's date, and stops at the first
 * row whose date yields no line. The per-user and per-dataflow views skip rows the current user
 * neither owns nor may write. They then align day-based series to the same most recent days and
 * drop entries that have neither progress nor a permitted count record (per user only when no user
 * name is given). The three collaborators arrive through setters and must be set before any method
 * that uses them.
 */
package com.g1.dcg.stage.exceptproc.service.impl;

import com.g1.cdq.util.StringUtil;
import com.g1.dcg.stage.exceptproc.service.DataflowProgressData;
import com.g1.dcg.stage.exceptproc.service.ExceptionSecurityManager;
import com.g1.dcg.stage.exceptproc.service.PerformanceCountsManager;
import com.g1.dcg.stage.exceptproc.service.ProgressData;
import com.g1.dcg.stage.exceptproc.service.ProgressLineData;
import com.g1.dcg.stage.exceptproc.service.UserCountsManager;
import com.g1.dcg.stage.exceptproc.service.UserProgressData;
import com.g1.dcg.stage.exceptproc.service.UsersStatusCounts;
import com.g1.dcg.stage.exceptproc.service.repo.PersistentUserCounts;
import com.g1.dcg.stage.exceptproc.service.repo.UserPerformanceCounts;
import com.g1.dcg.stage.exceptproc.service.repo.UserPerformanceCountsPersistenceManager;
import com.pb.spectrum.api.persistence.Query;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PerformanceCountsManagerImpl implements PerformanceCountsManager {

    /**
     * Source of the rows that all three progress views iterate; also receives saves and purges of
     * performance data.
     */
    private UserPerformanceCountsPersistenceManager userPerformanceCountsPersistenceManager;
    /**
     * Supplies the user counts that decide which users stay in the unfiltered per-user view, and
     * the job counts that decide which dataflows stay in the per-dataflow view.
     */
    private UserCountsManager userCountsManager;
    /**
     * Gives the current user name and the write checks; a row passes when it belongs to that user
     * or when its dataflow and stage are writable.
     */
    private ExceptionSecurityManager securityManager;

    public void setUserPerformanceCountsPersistenceManager(
            UserPerformanceCountsPersistenceManager userPerformanceCountsPersistenceManager) {
        this.userPerformanceCountsPersistenceManager = userPerformanceCountsPersistenceManager;
    }

    public void setUserCountsManager(UserCountsManager userCountsManager) {
        this.userCountsManager = userCountsManager;
    }

    public void setSecurityManager(ExceptionSecurityManager securityManager) {
        this.securityManager = securityManager;
    }

    @Override
    public List<UserPerformanceCounts> getUserPerformanceCounts() {
        return userPerformanceCountsPersistenceManager.getUserPerformanceCounts();
    }

    @Override
    public ProgressData getProgressData(String periodType, int periods) {
        // A blank period type falls back to days and a period count of exactly 0 falls back to 5,
        // so a call with (null, 0) charts five day periods.
        if (StringUtil.isBlank(periodType))
            periodType = ProgressLineData.PERIOD_TYPE_DAY;
        if (periods == 0)
            periods = 5;

        ProgressData progressData = new ProgressData(periods, periodType);

        // try-with-resources closes the query even on the early return below; with both arguments
        // null, every user's rows are summed into the single ProgressData.
        try (Query<UserPerformanceCounts> query = userPerformanceCountsPersistenceManager
                .getUserPerformanceCountsQuery(null, null)) {
            Date currentDate = null;
            ProgressLineData progressLineData = null;
            for (UserPerformanceCounts count : query.execute()) {
                // The line is looked up again only when the row's Date object differs from the
                // previous row's, so consecutive rows sharing that object reuse the same line.
                if (count.processedDate != currentDate) {
                    progressLineData = progressData.getProgressLineData(count.processedDate);
                    currentDate = count.processedDate;
                }
                if (progressLineData != null) {
                    progressLineData.setCount(progressLineData.getCount() + count.processed);
                } else {
                    return progressData;
                }
            }
        }

        return progressData;
    }

    @Override
    public List<ProgressData> getUsersProgressData(String periodType, int periods) {
        // A null user name selects every user and turns on the filtering step at the end of the
        // full method.
        return getUsersProgressData(null, periodType, periods);
    }

    @Override
    public List<ProgressData> getUsersProgressData(String userName, String periodType, int periods) {
        List<ProgressData> progressDataList = new ArrayList<>();

        if (StringUtil.isBlank(periodType))
            periodType = ProgressLineData.PERIOD_TYPE_DAY;
        if (periods == 0)
            periods = 5;

        // Starts empty so the first permitted row with a non-empty name counts as a new user; the
        // ProgressData created here is only replaced on that row.
        String currentUsername = "";
        ProgressData progressData = new ProgressData(periods, periodType);
        try (Query<UserPerformanceCounts> query = userPerformanceCountsPersistenceManager
                .getUserPerformanceCountsQuery(userName, "username")) {
            Date currentDate = null;
            ProgressLineData progressLineData = null;
            String username;
            Boolean hasPermission;
            for (UserPerformanceCounts count : query.execute()) {
                username = count.username;
                // Rows the current user owns always count; other rows count only with write access
                // to the row's dataflow and stage. Rejected rows leave the current user and date
                // untouched.
                hasPermission = (username.equals(this.securityManager.getUserName())
                        || this.securityManager.getExceptionSecurity().hasWrite(
                                count.dataflowName,
                                count.stageLabel));
                if (hasPermission) {
                    // On a change of user the entry is fetched or created by name, so a user whose
                    // rows are not contiguous still adds into one entry instead of getting a
                    // duplicate.
                    if (!username.equals(currentUsername)) {
                        progressData = getOrCreateUserProgressData(progressDataList, count.username, periods, periodType);
                        progressLineData = progressData.getProgressLineData(count.processedDate);
                        currentDate = count.processedDate;
                        currentUsername = count.username;
                    } else {
                        if (count.processedDate != currentDate) {
                            progressLineData = progressData.getProgressLineData(count.processedDate);
                            currentDate = count.processedDate;
                        }
                    }
                    if (progressLineData != null) {
                        progressLineData.setCount(progressLineData.getCount() + count.processed);
                    } else {
                        // A row whose date yields no line stops the whole scan, not just the
                        // current user, so users reached later get no further counts.
                        break;
                    }
                }
            }
        }

        // Runs before filtering, so every entry, including ones dropped below, contributes its
        // dates to the shared day set.
        correctForMissingDays(progressDataList, periodType, periods);

        // Only the all-users view is filtered: a user is kept when the user-count detail map has
        // them as a key or their series shows any progress; a named-user request returns its
        // entries unfiltered.
        if (userName == null) {
            UsersStatusCounts userCounts = getAllUserCounts();

            List<ProgressData> progressDataListChecked = new ArrayList<>();
            String user;
            for (ProgressData userProgressData : progressDataList) {
                user = ((UserProgressData) userProgressData).username;
                if (userCounts.detail.keySet().contains(user) || userProgressData.hasAnyProgress()) {
                    progressDataListChecked.add(userProgressData);
                }
            }
            return progressDataListChecked;
        }
        else {
            return progressDataList;
        }
    }

    private UsersStatusCounts getAllUserCounts() {
        return userCountsManager.getAllUserCounts();
    }

    @Override
    public List<ProgressData> getUserDataflowsProgressData(String userName,
            String periodType, int periods) {
        List<ProgressData> progressDataList = new ArrayList<>();

        if (StringUtil.isBlank(periodType))
            periodType = ProgressLineData.PERIOD_TYPE_DAY;
        if (periods == 0)
            periods = 5;

        String currentDataflowName = "";
        ProgressData progressData = new ProgressData(periods, periodType);
        try (Query<UserPerformanceCounts> query = userPerformanceCountsPersistenceManager
                .getUserPerformanceCountsQuery(userName, "dataflowName")) {
            Date currentDate = null;
            ProgressLineData progressLineData = null;
            String username, dataflowName;
            Boolean hasPermission;
            for (UserPerformanceCounts count : query.execute()) {
                username = count.username;
                hasPermission = (username.equals(this.securityManager.getUserName())
                        || this.securityManager.getExceptionSecurity().hasWrite(
                                count.dataflowName,
                                count.stageLabel));
                dataflowName = count.dataflowName;
                if (hasPermission) {
                    // Entries are fetched or created by dataflow name, so a dataflow whose rows
                    // are not contiguous still adds into one entry.
                    if (!dataflowName.equals(currentDataflowName)) {
                        progressData = getOrCreateDataflowProgressData(progressDataList, count.dataflowName, periods, periodType);
                        progressLineData = progressData.getProgressLineData(count.processedDate);
                        currentDate = count.processedDate;
                        currentDataflowName = count.dataflowName;
                    } else {
                        if (count.processedDate != currentDate) {
                            progressLineData = progressData.getProgressLineData(count.processedDate);
                            currentDate = count.processedDate;
                        }
                    }
                    if (progressLineData != null) {
                        progressLineData.setCount(progressLineData.getCount() + count.processed);
                    } else {
                        break;
                    }
                }
            }
        }

        correctForMissingDays(progressDataList, periodType, periods);

        // Unlike the per-user view, this filter always runs: a dataflow survives when a permitted
        // job-count record names it or its series shows any progress.
        Map<String, Map<String, Long>> dataflowCounts = getAllDataflowCounts();
        List<ProgressData> progressDataListChecked = new ArrayList<>();
        String dataflow;
        for (ProgressData dataflowProgressData : progressDataList) {
            dataflow = ((DataflowProgressData) dataflowProgressData).dataflowName;
            if (dataflowCounts.keySet().contains(dataflow) || dataflowProgressData.hasAnyProgress()) {
                progressDataListChecked.add(dataflowProgressData);
            }
        }
        return progressDataListChecked;
    }

    private Map<String, Map<String, Long>> getAllDataflowCounts() {
        // Job counts from the user-count service are summed per dataflow after the same
        // owner-or-write check.
        List<PersistentUserCounts> persistentUserCountsList = userCountsManager.getAllJobCount();
        return getDataflowCounts(persistentUserCountsList);
    }

    /**
     * Builds a map from dataflow name to {approved, notApproved, total}; records the current user
     * may not see are skipped, so a dataflow with no visible record is absent from the map.
     */
    private Map<String, Map<String, Long>> getDataflowCounts(List<PersistentUserCounts> persistentUserCountsList) {
        Map<String, Map<String, Long>> allDataflowCounts = new HashMap<>();
        Boolean hasPermission;
        for (PersistentUserCounts persistentUserCounts : persistentUserCountsList) {
            hasPermission = (persistentUserCounts.username.equals(this.securityManager.getUserName())
                    || this.securityManager.getExceptionSecurity().hasWrite(
                            persistentUserCounts.dataflowName,
                            persistentUserCounts.stageLabel));
            if (hasPermission) {
                addToDataflowCounts(persistentUserCounts, allDataflowCounts);
            }
        }
        return allDataflowCounts;
    }

    // NOTE: Use of Map here is not very elegant, a better solution may be to create a Counts object
    // not linked to users to contain info for dataflows page, users page and use that.

    private void addToDataflowCounts(PersistentUserCounts persistentUserCounts, Map<String, Map<String, Long>> allDataflowCounts) {
        // Adds one record to its dataflow's running totals, with total recomputed from the new
        // sums each time. Example: records (approved 3, notApproved 1) then (2, 4) for the same
        // dataflow give approved 5, notApproved 5, total 10.
        String dataflow = persistentUserCounts.dataflowName;
        Map<String, Long> dataflowCounts;
        long approved = 0;
        long notApproved = 0;
        if (allDataflowCounts.keySet().contains(dataflow)) {
            dataflowCounts = allDataflowCounts.get(dataflow);
            // Maps that already exist always hold both keys, because the puts below write them
            // together, so this unboxing never meets a missing key.
            approved = dataflowCounts.get("approved");
            notApproved = dataflowCounts.get("notApproved");
        } else {
            dataflowCounts = new HashMap<>();
        }
        approved = approved + persistentUserCounts.approved;
        notApproved = notApproved + persistentUserCounts.notApproved;
        dataflowCounts.put("approved", approved);
        dataflowCounts.put("notApproved", notApproved);
        dataflowCounts.put("total", approved + notApproved);

        allDataflowCounts.put(dataflow, dataflowCounts);
    }

    @Override
    public void deleteUserPerformanceData(int months) {
        // The month count is passed straight through; the persistence manager decides which rows
        // are removed.
        this.userPerformanceCountsPersistenceManager.deleteUserPerformanceData(months);
    }

    @Override
    public void savePerformanceData(String username, String dataflowName, String stageLabel, String jobId, long count, boolean insideTransaction) {
        // The flag picks between persist and persistTransaction on the persistence manager.
        if (insideTransaction)
            this.userPerformanceCountsPersistenceManager.persist(username, dataflowName, stageLabel, jobId, count);
        else
            this.userPerformanceCountsPersistenceManager.persistTransaction(username, dataflowName, stageLabel, jobId, count);
    }

    /**
     * Get or create the entry for the named dataflow
     *
     * @param progressDataList List of progresses objects
     * @param dataflowName The name of the dataflow to get for
     * @param periods The number of periods to be displayed
     * @param periodType The type of periods
     * @return progressData The progress data for the dataflow in question
     */
    private DataflowProgressData getOrCreateDataflowProgressData(List<ProgressData> progressDataList, String dataflowName, int periods,
            String periodType) {
        DataflowProgressData progressData;
        // Linear search by name; every element is cast to DataflowProgressData, so the list must
        // hold only that type.
        for (ProgressData existingProgressData : progressDataList) {
            if (((DataflowProgressData) existingProgressData).dataflowName.equals(dataflowName)) {
                return (DataflowProgressData) existingProgressData;
            }
        }
        // New entries are appended, so the list keeps the order in which dataflows are first seen.
        progressData = new DataflowProgressData(dataflowName, periods, periodType);
        progressDataList.add(progressData);
        return progressData;
    }

    /**
     * Get or create the entry for the named user
     *
     * @param progressDataList List of progresses objects
     * @param username The username to get for
     * @param periods The number of periods to be displayed
     * @param periodType The type of periods
     * @return progressData The progress data for the user in question
     */
    private UserProgressData getOrCreateUserProgressData(List<ProgressData> progressDataList, String username, int periods,
            String periodType) {
        UserProgressData progressData;
        // Linear search by username; every element is cast to UserProgressData, so the list must
        // hold only that type.
        for (ProgressData existingProgressData : progressDataList) {
            if (((UserProgressData) existingProgressData).username.equals(username)) {
                return (UserProgressData) existingProgressData;
            }
        }
        // New entries are appended, so the list keeps the order in which users are first seen.
        progressData = new UserProgressData(username, periods, periodType);
        progressDataList.add(progressData);
        return progressData;
    }

    private void correctForMissingDays(List<ProgressData> progressDataList, String periodType, int periods) {
        // Only day-based series are adjusted; other period types are left as built, and so is any
        // case with no more distinct days than periods.
        if (ProgressLineData.PERIOD_TYPE_DAY.equals(periodType)) {
            // Collects the distinct fromDate values across all entries, deduplicated with
            // Date.equals.
            List<Date> dates = new ArrayList<>();
            for (ProgressData progressData : progressDataList) {
                for (ProgressLineData progressLineData : progressData.getData()) {
                    Date date = progressLineData.getFromDate();
                    if (!dates.contains(date)) {
                        dates.add(progressLineData.getFromDate());
                    }
                }
            }
            // More distinct days than requested periods: keep only the most recent ones
            if (dates.size() > periods) {
                // Sort date
                dates.sort(Date::compareTo);

                // Keeps the latest "periods" dates. Example: periods 5 and distinct days d1..d6
                // keep d2..d6, and every entry is then aligned to those five days.
                dates = dates.subList(dates.size() - periods, dates.size());
                for (ProgressData progressData : progressDataList) {
                    updateProgressDateForMissing(progressData, dates, periodType);
                }
            }
        }
    }

    /**
     * Aligns one entry to the shared dates. Example: shared [d2..d6] and lines [d1,d3,d4,d5,d6]
     * give missing index 0; removing one front line leaves [d3..d6], and inserting d2 at index 0
     * yields [d2..d6].
     */
    private void updateProgressDateForMissing(ProgressData progressData, List<Date> dates, String periodType) {
        List<ProgressLineData> lineDataList = progressData.getData();

        List<Integer> missingIndexes = new ArrayList<>();

        int index = 0;
        for (Iterator iterator = dates.iterator(); iterator.hasNext();) {
            Date date = (Date) iterator.next();
            boolean found = false;
            for (ProgressLineData progressLineData : lineDataList) {
                if (date.equals(progressLineData.getFromDate())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                // Indexes are recorded in ascending order, which lets the inserts below put each
                // new line straight into its final position.
                missingIndexes.add(index);
            }
            index++;
        }

        // Drop the oldest entries to make room for the missing dates
        lineDataList.subList(0, missingIndexes.size()).clear();

        // Removing k lines before inserting k keeps the entry's length unchanged; the subList call
        // needs the entry to hold at least as many lines as there are missing dates.
        for (Integer missingIndex : missingIndexes) {
            // Truncates to midnight in the default time zone so the inserted line starts at the
            // beginning of its day.
            Calendar missingDay = Calendar.getInstance();
            missingDay.setTime(dates.get(missingIndex));
            missingDay.set(Calendar.HOUR_OF_DAY, 0);
            missingDay.clear(Calendar.MINUTE);
            missingDay.clear(Calendar.SECOND);
            missingDay.clear(Calendar.MILLISECOND);

            ProgressLineData lineData = new ProgressLineData(
                    missingDay.getTime(), periodType);
            lineDataList.add(missingIndex, lineData);
        }
    }
}
