package com.g1.dcg.stage.exceptproc.monitor;

import com.pb.spectrum.api.remoting.MessageType;
import com.pb.spectrum.api.remoting.NodeFilter;
import com.pb.spectrum.api.remoting.RemoteManager;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

/**
 * A persistence provider for the notifications
 * 
 */
@RemoteManager(beanName = "ExceptionWorkflow_staleNotificationTaskPersistenceManager", nodeType = NodeFilter.Configuration, destinationType = MessageType.PointToPoint, async = false)
public interface StaleNotificationTaskPersistenceProvider {

	/**
	 * 
	 * @param task
	 * @return Record persisted
	 */
	@Transactional
	public PersistentStaleNotificationTask persist(PersistentStaleNotificationTask task);

	/**
	 * 
	 * @param id
	 *            ID to remove
	 */
	@Transactional
	public void remove(String id);

	/**
	 * 
	 * @return All Stale Notification tasks
	 */
	public List<PersistentStaleNotificationTask> getAllTasks();
}
