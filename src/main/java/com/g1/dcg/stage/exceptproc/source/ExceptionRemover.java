package com.g1.dcg.stage.exceptproc.source;

import com.g1.dcg.stage.exceptproc.service.ExceptionProvider;
import com.g1.dcg.stage.exceptproc.service.ExceptionRecord;

import java.util.List;

/**
 * <code>ExceptionRemover</code> removes a list of expcetions from the exceptioin manager.
 * An instance is created and then registered as a task with the job completion listener.
 * When run, it deletes the exceptions.
 *
 */
public class ExceptionRemover implements Runnable {

	private ExceptionProvider		exceptionProvider;
	private List<ExceptionRecord>	exceptionRecords;

	/**
	 * Keeps the caller's list as given, so records added to it after construction are deleted too.
	 */
	ExceptionRemover(ExceptionProvider mgr, List<ExceptionRecord> exceptionRecords) {
		this.exceptionProvider = mgr;
		this.exceptionRecords = exceptionRecords;
	}

	@Override
	public void run() {
		// A null list deletes nothing; an empty list is still passed to the provider.
		if (exceptionRecords != null) {
			exceptionProvider.deleteExceptions(exceptionRecords);
		}
	}

}
