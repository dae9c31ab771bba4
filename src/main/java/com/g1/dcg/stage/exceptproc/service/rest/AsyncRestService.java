/*
 * Runs long exception-manager operations on a pool of 16 worker threads and lets clients poll
 * until they end. Each endpoint builds a BaseAsyncJob, whose constructor gives it a random UUID
 * and puts it in the shared task cache. The endpoint then submits the job and returns the UUID at
 * once. When a worker finishes the job, whether it succeeded or failed, the cache entry is
 * removed, so /completed/{id} only checks whether the id is still cached. Runtime errors while
 * setting up a job are logged as warnings and rethrown.
 */
package com.g1.dcg.stage.exceptproc.service.rest;

import com.g1.dcg.manager.Manager;
import com.g1.dcg.stage.exceptproc.service.ExceptionManager;
import com.g1.dcg.stage.exceptproc.service.ExceptionManagerException;
import com.g1.dcg.stage.exceptproc.service.ExceptionSelection;
import com.pb.spectrum.api.cache.EntityCache;
import com.pb.spectrum.api.cache.EntityCacheFactory;
import com.pb.spectrum.api.security.SecuredRunnable;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Path("/async")
@Manager
public class AsyncRestService extends AbstractRestService {
	
	private static final Log log = LogFactory.getLog(AsyncRestService.class);

	private ExceptionManager exceptMgr;
	public void setExceptionManager(ExceptionManager em) {
		this.exceptMgr = em;
	}
	
	EntityCacheFactory entityCacheFactory;

	/**
	 * Register of jobs still running, keyed by task id; an entry exists from the job's
	 * construction until its call ends.
	 */
	EntityCache<String,AsyncTask> taskListCache;

	/**
	 * Must run before any endpoint is used, because every job's constructor writes to the cache
	 * obtained here.
	 */
	public void setEntityCacheFactory(EntityCacheFactory entityCacheFactory) {
		this.entityCacheFactory = entityCacheFactory;
		this.taskListCache = entityCacheFactory.getCache("BSM.AsyncTasks", AsyncTask.class);
	}

	
	static final int DEFAULT_POOL_SIZE = 16;
	/**
	 * Fixed at 16 threads, so at most 16 jobs run at once; further jobs wait in the executor's
	 * unbounded queue while their ids already read as running.
	 */
	final ExecutorService executorService = Executors.newFixedThreadPool(DEFAULT_POOL_SIZE);

	/**
	 * Stops new submissions without waiting; jobs already queued still run and remove their own
	 * cache entries.
	 */
	public void close() {
		executorService.shutdown();
	}
	
	/**
	 * Job that only sleeps, for trying out the polling flow; delay is in seconds, so 3 gives a
	 * 3000 ms sleep.
	 */
	@GET
	@Path("/test/{delay}")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response test(@PathParam("delay") final Integer delay) throws ExceptionManagerException {
		try{

			BaseAsyncJob task = new BaseAsyncJob() {

				@Override
				public void runJob() throws Exception {
					try {

						Thread.sleep(delay * 1000);

					} catch (Exception e) {
						e.printStackTrace();
						throw e;
					}
				}
			};

			// The constructor has already cached the job, so a poll that arrives before a worker
			// picks it up still reports it as running.
			executorService.submit(task);

			// Returns the new id before the job runs; the caller passes it to /completed/{id}.
			return asResponse(task.getId());
	
		} catch (RuntimeException e) {
			log.warn("Exception testing async calls", e);
			throw e;
		}
	}

	@GET
	@Path("/completed/{id}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.TEXT_PLAIN)
	public Response hasCompleted(@PathParam("id") final String id) throws ExceptionManagerException {
		try{
			// Only presence in the cache counts, so an id that never existed, or whose job failed,
			// also yields true; success and failure look the same here.
			Boolean running = taskListCache.get(id) != null;
			return asResponse(!running);
	
		} catch (RuntimeException e) {
			log.warn("Exception checking async completed status", e);
			throw e;
		}
	}

	/**
	 * maximum is a primitive query parameter, so when it is missing JAX-RS passes 0 through to
	 * assignExceptionRecords.
	 */
	@POST
	@Path("/reassign/{username}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.TEXT_PLAIN)
	public Response reassignExceptions(@PathParam("username") final String username, final ExceptionSelection selection, @QueryParam("maximum") final int maximum) 
		throws ExceptionManagerException {
		try{
			BaseAsyncJob task = new BaseAsyncJob() {

				@Override
				public void runJob() throws Exception {
					try {
						exceptMgr.assignExceptionRecords(selection, username, maximum);
					} catch (Exception e) {
						e.printStackTrace();
						throw e;
					}
				}
			};

			executorService.submit(task);

			return asResponse(task.getId());
	
		} catch (RuntimeException e) {
			log.warn("Exception re-validating exceptions", e);
			throw e;
		}
	}


	/**
	 * When excludeReportData is missing from the query it arrives as false.
	 */
	@DELETE
	@Path("/delete/{dataflowName}")
	@Produces(MediaType.TEXT_PLAIN)
	public Response deleteExceptions(@PathParam("dataflowName") final String dataflowName, @QueryParam("excludeReportData") final boolean excludeReportData) 
		throws ExceptionManagerException {
		try {
			
			BaseAsyncJob task = new BaseAsyncJob() {

				@Override
				public void runJob() throws Exception {
					try {
						// Passes null for the job id; the variant below passes the jobId path
						// segment instead.
						exceptMgr.deleteJobExceptions(dataflowName, null, excludeReportData);
					} catch (Exception e) {
						e.printStackTrace();
						throw e;
					}
				}
			};

			executorService.submit(task);

			return asResponse(task.getId());
	
		} catch (RuntimeException e) {
			log.warn("Exception deleting exceptions", e);
			throw e;
		}
	}

	@DELETE
	@Path("/delete/{dataflowName}/{jobId}")
	@Produces(MediaType.TEXT_PLAIN)
	public Response deleteExceptions(@PathParam("dataflowName") final String dataflowName, @PathParam("jobId") final String jobId, @QueryParam("excludeReportData") final boolean excludeReportData) 
		throws ExceptionManagerException {
		try {
			
			BaseAsyncJob task = new BaseAsyncJob() {

				@Override
				public void runJob() throws Exception {
					try {
						exceptMgr.deleteJobExceptions(dataflowName, jobId, excludeReportData);
					} catch (Exception e) {
						e.printStackTrace();
						throw e;
					}
				}
			};

			executorService.submit(task);

			return asResponse(task.getId());
	
		} catch (RuntimeException e) {
			log.warn("Exception deleting exceptions", e);
			throw e;
		}
	}

	/**
	 * Base of every job here: it adds itself to the cache when it is created and removes itself
	 * when call ends, whatever the outcome.
	 */
	@SecuredRunnable
	private abstract class BaseAsyncJob implements Callable {

		AsyncTask task = new AsyncTask();

		String getId() {
			return task.id;
		}
		
		/**
		 * Runs on the request thread, so the entry exists before submit and before the id reaches
		 * the client.
		 */
		BaseAsyncJob() {
			task.id = UUID.randomUUID().toString();
			taskListCache.put(task);
		}

		@Override
		public Object call() throws Exception {
			try {

				runJob();

			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				// Placed in finally so that a failing job is still removed and later polls report
				// it completed instead of running forever.
				taskListCache.remove(task.id);
			}
			
			// No result is produced; the futures returned by submit are never read, so exceptions
			// rethrown here stay inside them.
			return null;
		}

		abstract void runJob() throws Exception;
	}
	
}
