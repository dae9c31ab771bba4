package com.g1.dcg.stage.exceptproc.service;

/**
 * Checked exception for failures in the exception manager, with or without a cause.
 */
@SuppressWarnings("serial")
public class ExceptionManagerException extends Exception
{
	public ExceptionManagerException()
	{
		super();
	}
	
	
	public ExceptionManagerException(String string)
	{
		super(string);
	}
	
	public ExceptionManagerException(Throwable thr)
	{
		super(thr);
	}
	
	public ExceptionManagerException(String string, Throwable thr)
	{
		super(string, thr);
	}

}
