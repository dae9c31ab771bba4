/*
 * Checked exception raised by the exception-manager operations, offering the four message and
 * cause constructors of Exception.
 */
package com.g1.dcg.stage.exceptproc.service;

@SuppressWarnings("serial")
public class ExceptionManagerException extends Exception
{
	public ExceptionManagerException()
	{
		super();
	}
	
	
	public ExceptionManagerException(String message)
	{
		super(message);
	}
	
	public ExceptionManagerException(Throwable cause)
	{
		super(cause);
	}
	
	public ExceptionManagerException(String message, Throwable cause)
	{
		super(message, cause);
	}

}
