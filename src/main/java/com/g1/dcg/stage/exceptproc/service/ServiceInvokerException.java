package com.g1.dcg.stage.exceptproc.service;

/**
 * Checked exception for failures in calling a revalidation service, with or without a cause.
 */
@SuppressWarnings("serial")
public class ServiceInvokerException extends Exception
{
	public ServiceInvokerException(String message)
	{
		super(message);
	}
	
	/**
	 * Keeps the cause, so its stack trace is printed with this one.
	 */
	public ServiceInvokerException(String message, Throwable cause)
	{
		super(message, cause);
	}

}
