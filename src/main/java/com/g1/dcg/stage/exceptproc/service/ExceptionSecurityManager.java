/*
 * Gives the current user's name and the ExceptionSecurity used for permission checks.
 */
package com.g1.dcg.stage.exceptproc.service;

/**
 * 
 * Exception Security manager interface
 * 
 *
 */
public interface ExceptionSecurityManager
{
    public String getUserName();
    public ExceptionSecurity getExceptionSecurity();
}
