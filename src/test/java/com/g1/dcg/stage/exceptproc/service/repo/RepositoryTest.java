/*
 * Checks two repository behaviours through the module's own persistence managers, each given a
 * fresh MemoryRepository before start is called. Counts persisted for the same user, dataflow,
 * stage and job add up in one row, and a per-user query returns that user's rows in a set order.
 * The stored-record total counts a record that is persisted twice only once.
 */
package com.g1.dcg.stage.exceptproc.service.repo;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.g1.dcg.stage.exceptproc.ExceptionMetadata;
import com.g1.dcg.stage.exceptproc.service.ExceptionRecord;
import com.pb.spectrum.api.persistence.Query;

import standin.MemoryRepository;

/**
 * The repository behaviour the module rests on, through the module's own persistence managers.
 */
public class RepositoryTest {

    @Test
    public void boundParametersFindTheDaysRowAndQueriesOrderNewestFirstThenByField() {
        UserPerformanceCountsPersistenceManager counts = new UserPerformanceCountsPersistenceManager();
        counts.setEntityManager(new MemoryRepository());
        counts.start();
        // Both persists share user, dataflow, stage and job, so they end in one row holding 2 + 3
        // = 5 processed.
        counts.persist("ann", "Orders", "Check", "7", 2);
        counts.persist("ann", "Orders", "Check", "7", 3);
        counts.persist("ann", "Billing", "Check", "8", 1);
        counts.persist("bob", "Orders", "Check", "7", 4);

        List<UserPerformanceCounts> rows = new ArrayList<>();
        try (Query<UserPerformanceCounts> query = counts.getUserPerformanceCountsQuery("ann", "dataflowName")) {
            query.execute().forEach(rows::add);
        }
        // ann has two rows, Billing and Orders; bob's row is not returned.
        assertEquals(2, rows.size());
        // Billing, the row written last, comes first.
        assertEquals("Billing", rows.get(0).dataflowName);
        assertEquals(5, rows.get(1).processed);
    }

    @Test
    public void anAggregateCountsTheStoredRecords() {
        ExceptionPersistenceManager exceptions = new ExceptionPersistenceManager();
        exceptions.setEntityManager(new MemoryRepository());
        exceptions.start();
        // An empty store counts 0.
        assertEquals(0, exceptions.getTotalExceptionRecordCount());
        for (int i = 0; i < 3; i++) {
            ExceptionRecord record = new ExceptionRecord();
            record.setId("r" + i);
            ExceptionMetadata metadata = new ExceptionMetadata();
            metadata.setRecordtype("exception");
            record.setMetadata(metadata);
            record.setData(Map.of("Name", "n" + i));
            exceptions.persist(record);
        }
        // Persisting a record read back by its id replaces it, so the total stays 3 rather than 4.
        exceptions.persist(exceptions.getExceptionRecord("r1"));
        assertEquals(3, exceptions.getTotalExceptionRecordCount());
    }
}
