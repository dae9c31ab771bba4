/*
 * Wraps the list of exception records for a response; the list is stored and returned as given.
 */
package com.g1.dcg.stage.exceptproc.service;

import java.util.List;

/**
 * Exception response object
 *
 */
public class ExceptionsResponse
{
    private List<ExceptionRecord> exceptions;

    public ExceptionsResponse( List<ExceptionRecord> exceptions )
    {
        this.exceptions = exceptions;
    }

    public List<ExceptionRecord> getExceptions()
    {
        return exceptions;
    }

}
