/*
 * Runs tasks registered against a job id once that job completes successfully. registerTask adds
 * to a per-job list in a concurrent map. jobCompleted removes the job's list when a JobCompleted
 * message arrives and runs its tasks only if the status reports success. initialize must be called
 * first, since it creates the map.
 */
package com.g1.dcg.stage.exceptproc.service;

import com.pb.spectrum.api.messages.JobCompleted;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Exception Management job completion listener 
 */
public class JobCompletionListener
{
    private static final Log log = LogFactory.getLog( JobCompletionListener.class );
    private static final String SUCCEEDED = "succeeded";
    private ConcurrentMap<Object, List<Runnable>> jobCompletionTasks;
    
    public void initialize()
    {
        jobCompletionTasks = new ConcurrentHashMap<>();
    }

    /**
     * putIfAbsent keeps a single list per job id even when threads register at once; a thread that
     * loses the race drops its new list and adds to the existing one.
     */
    public void registerTask( Object jobId, Runnable task )
    {
        List<Runnable> tasks = new ArrayList<>();
        List<Runnable> existingTasks = jobCompletionTasks.putIfAbsent( jobId, tasks );
        if( existingTasks != null )
        {
            tasks = existingTasks;
        }
        
        synchronized( tasks )
        {
            tasks.add( task );
        }
    }

    public void jobCompleted( Object job )
    {
        log.debug( job );
        if( job instanceof com.pb.spectrum.api.messages.JobCompleted )
        {
            com.pb.spectrum.api.messages.JobCompleted completedJob = (com.pb.spectrum.api.messages.JobCompleted)job;
            // Removing the list makes each task run at most once, and a failed job's tasks are
            // dropped without running.
            List<Runnable> tasks = jobCompletionTasks.remove( completedJob.getId() );
            if( tasks != null )
            {
                if (jobSucceeded(completedJob))
                {
                    runTasks(tasks);
                }
            }
        }
    }

    private boolean jobSucceeded(JobCompleted completedJob)
    {
        String status = completedJob.getStatus();
        // Case-insensitive substring test, so "Succeeded" or "SUCCEEDED" counts as success; a null
        // status counts as failure.
        return status != null && status.toLowerCase().contains(SUCCEEDED);
    }

    private void runTasks(List<Runnable> tasks)
    {
        // Iterates under the lock that registerTask adds with.
        synchronized( tasks )
        {
            for( Runnable task : tasks )
            {
                task.run();
            }
        }
    }
}
