/*
 * Stores the versions of each exception, keyed by exception id, and reads them back oldest first.
 * While reading, it gives each version a major.minor label, and it removes the versions again one
 * at a time. start must run after setEntityManager so that the version entity is registered before
 * use.
 */
package com.g1.dcg.stage.exceptproc.service.repo;

import com.g1.dcg.stage.exceptproc.ExceptionMetadata;
import com.g1.dcg.stage.exceptproc.service.ExceptionVersion;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;

import java.util.ArrayList;
import java.util.List;

public class ExceptionVersionPersistenceManager {
    private EntityManager entityManager;

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public void start(){
        entityManager.registerEntity(PersistentExceptionVersion.class);
    }

    public PersistentExceptionVersion persist(String exceptionId, ExceptionVersion exceptionVersion,
                                              ExceptionMetadata exceptionMetadata){
        return entityManager.persist(new PersistentExceptionVersion(exceptionId,
                exceptionVersion, exceptionMetadata));
    }

    /**
     * Loads every version of the exception and removes them one by one by id, so a call makes one
     * remove per stored version.
     */
    public void remove(String exceptionId){
        List<PersistentExceptionVersion> versions = getPersistenceExceptionVersions(exceptionId);
        for (PersistentExceptionVersion version : versions) {
            entityManager.remove(PersistentExceptionVersion.class, version.id);
        }
    }

    /**
     * Labels are built while walking the versions in timestamp order. The count starts at 1.0, and
     * each version flagged as major raises the major number and resets the minor to 0. For
     * example, flags false, true, false give 1.0, 2.0, 2.1, and a first version flagged major gets
     * 2.0.
     */
    public List<ExceptionVersion> getExceptionVersions(String exceptionId){
        List<ExceptionVersion> versions = new ArrayList<>();
        int index = 0;
        int majorVersion = 1;
        List<PersistentExceptionVersion> persistentExceptionVersions = getPersistenceExceptionVersions(exceptionId);

        for (PersistentExceptionVersion persistentExceptionVersion : persistentExceptionVersions) {
            ExceptionVersion exceptionVersion = persistentExceptionVersion.getExceptionVersion();
            if(exceptionVersion.getMajorVersion()){
                majorVersion++;
                index = 0;
            }
            exceptionVersion.setVersion(String.valueOf(majorVersion)+"."+
                    String.valueOf(index));
            versions.add(exceptionVersion);
            index++;
        }
        return versions;
    }

    private List<PersistentExceptionVersion> getPersistenceExceptionVersions(String exceptionId){
        StatementBuilder builder = entityManager.createStatementBuilder();
        Select select = builder.select(PersistentExceptionVersion.class)
                .where(StatementBuilder.eq("exceptionId", StatementBuilder.bindMarker()));
        select.addParameter(exceptionId);
        // Sorts by timestamp, with the true argument, so that the version labels in
        // getExceptionVersions follow the order in which versions were stored.
        select.orderBy("timestamp", true);
        Query<PersistentExceptionVersion> query =
                entityManager.createQuery(select);
        return query.execute().asList();
    }
}
