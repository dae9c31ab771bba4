package com.g1.dcg.stage.exceptproc.monitor;

import com.pb.spectrum.api.scheduling.ProductScheduleManager;
import com.pb.spectrum.api.scheduling.ScheduleCondition;
import com.pb.spectrum.api.scheduling.ScheduleException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manager for stale record notification requests.
 * 
 */
public class StaleRecordNotificationManager {

	private static final Log log = LogFactory
			.getLog(StaleRecordNotificationManager.class);

	private ProductScheduleManager productScheduleManager;
	private StaleNotificationTaskPersistenceProvider staleNotificationTaskPersistenceProvider;

	private Map<StaleNotificationContext, String> contextTaskIdMap = Collections.synchronizedMap(new HashMap<StaleNotificationContext, String>());
	private List<String> tasksToStop = Collections.synchronizedList(new ArrayList<String>());

	public void setProductScheduleManager(
			ProductScheduleManager productScheduleManager) {
		this.productScheduleManager = productScheduleManager;
	}

	public void setStaleNotificationTaskPersistenceProvider(
			StaleNotificationTaskPersistenceProvider staleNotificationTaskPersistenceProvider) {
		this.staleNotificationTaskPersistenceProvider = staleNotificationTaskPersistenceProvider;
	}

	/**
	 * Reschedules the persisted tasks, moving each start date past the next minute.
	 * 
	 * @throws ScheduleException
	 */
	public void start() throws ScheduleException
	{
		List<PersistentStaleNotificationTask> tasks = staleNotificationTaskPersistenceProvider
				.getAllTasks();
		for (PersistentStaleNotificationTask task : tasks) {
			// The stored row is removed before rescheduling because addNotificationCallback
			// persists a new row under the new schedule id.
			staleNotificationTaskPersistenceProvider.remove(task.taskId);
			Date startDate = task.startDate;
			// The context interval is in seconds and this converts it to milliseconds. A
			// 300-second interval gives 300000 ms.
			long interval = task.context.getInterval() * 1000L;
			// Steps the stored start date forward one interval at a time until it is at least one
			// minute past now. A start ten minutes ago with a 300-second interval moves forward
			// three steps, to five minutes ahead. A task without an interval keeps its start date.
			while (interval > 0 && startDate.compareTo(new Date(new Date().getTime() + 60000)) < 0) {
				startDate = new Date(startDate.getTime() + interval);
			}
			addNotificationCallback(task.context, startDate);
		}

	}

	/**
	 * 
	 * @param staleNotificationContext
	 * @param startDate
	 * @throws ScheduleException
	 */
	public void addNotificationCallback(
			StaleNotificationContext staleNotificationContext, Date startDate)
			throws ScheduleException {
		ScheduleCondition schedule = new ScheduleCondition();
		schedule.setStartDate(startDate);
		schedule.setInterval(staleNotificationContext.getInterval());
		schedule.setRepeatCount(staleNotificationContext.getRepeatCount());
		productScheduleManager
				.getScheduleCallback("ExceptionWorkflow_notificationScheduleCallback");
		String id = productScheduleManager.scheduleCallback(
				"ExceptionWorkflow_notificationScheduleCallback", schedule,
				staleNotificationContext);
		// Re-adding the same context overwrites the earlier id here, so stopTask can no longer
		// find the earlier schedule.
		contextTaskIdMap.put(staleNotificationContext, id);

		PersistentStaleNotificationTask persistentStaleNotificationTask = new PersistentStaleNotificationTask();
		persistentStaleNotificationTask.taskId = id;
		persistentStaleNotificationTask.context = staleNotificationContext;
		persistentStaleNotificationTask.startDate = startDate;
		staleNotificationTaskPersistenceProvider
				.persist(persistentStaleNotificationTask);
		// Deletes schedules queued by stopTask. Deletion is deferred to the next add rather than
		// done inside stopTask, which the schedule callback itself calls.
		clearOldTasks();
	}

	/**
	 * 
	 * @param staleNotificationContext
	 */
	public void stopTask(StaleNotificationContext staleNotificationContext) {
		// Only contexts scheduled by this instance since it started are found; an unknown context
		// does nothing.
		String id = contextTaskIdMap.get(staleNotificationContext);
		if (id != null) {
			staleNotificationTaskPersistenceProvider.remove(id);
			contextTaskIdMap.remove(staleNotificationContext);
			addToTasksToStop(id);
		}
	}

	/**
	 * 
	 * @param id
	 */
	private void addToTasksToStop(String id) {
		log.debug("addToTasksToStop: " + id);
		getTasksToStop().add(id);
	}

	/**
	 * The list is synchronized itself, so add, remove and the copy in clearOldTasks each hold its
	 * lock.
	 */
	private synchronized List<String> getTasksToStop() {
		return tasksToStop;
	}

	/**
	 * 
	 * @param id
	 */
	private void removeFromTasksToStop(String id) {
		log.debug("removeFromTasksToStop: " + id);
		getTasksToStop().remove(id);
	}

	/**
	 * 
	 * @throws ScheduleException
	 */
	private void clearOldTasks() throws ScheduleException {
		// Copies the queue first so that removeFromTasksToStop does not change the list being
		// iterated.
		List<String> ids = new ArrayList<String>();
		ids.addAll(getTasksToStop());
		for (String id : ids) {
			log.debug("clearOldTask: " + id);
			productScheduleManager.deleteScheduledCallback(id);
			removeFromTasksToStop(id);
			log.debug("clearOldTask: " + id + " done");
		}
	}
}
