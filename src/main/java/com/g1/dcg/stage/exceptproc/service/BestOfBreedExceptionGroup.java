package com.g1.dcg.stage.exceptproc.service;

import java.util.List;
import java.util.Map;

/**
 * Result of picking the best record per duplicate group, plus the copies to create and the ones to
 * delete.
 */
public class BestOfBreedExceptionGroup
{
    /** the records of the group selected to be the 'best of breed' for the group **/
    public List<ExceptionRecord> exceptions;
    
    /** for each record within the group, a uuid to the new version to be created (empty ones don't need to be created) **/
    public Map<String, ExceptionRecord> newCopyExceptions;
    
    /** the uuids for avro records to be deleted **/
    public List<String> exceptionCopiesToBeDeleted;
}
