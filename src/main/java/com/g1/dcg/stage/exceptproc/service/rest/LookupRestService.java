/*
 * Serves named lookup lists over REST under /lookup: listing the names, reading one list's values,
 * saving a list and deleting one. Each endpoint forwards straight to the injected
 * LookupPersistenceManager. The two reads wrap the manager's result with the inherited asResponse.
 * The manager must be set through the setter before any request, since every method dereferences
 * it. Runtime failures are logged, with the lookup name where the path supplies one, and then
 * rethrown unchanged.
 */
package com.g1.dcg.stage.exceptproc.service.rest;

import com.g1.dcg.manager.Manager;
import com.g1.dcg.stage.exceptproc.service.repo.LookupPersistenceManager;
import com.g1.dcg.stage.exceptproc.service.repo.LookupValue;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Path("/lookup")
@Manager
public class LookupRestService extends AbstractRestService{

    private static final Log log = LogFactory.getLog(LookupRestService.class);

    private LookupPersistenceManager lookupMgr;

    public void setLookupPersistenceManager (LookupPersistenceManager lookupMgr) {
        this.lookupMgr = lookupMgr;
    }

    @GET
    @Path("/names")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLookupNames() {
        try {
            List<String> names = lookupMgr.getLookupNames();
            return asResponse(names);
        } catch (RuntimeException e) {
            log.warn("Exception getting list of lookups", e);
            throw e;
        }

    }

    @GET
    @Path("/values/{name}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLookupValues (@PathParam("name") String name) {
        try {
            List<LookupValue> values = lookupMgr.getLookupValues(name);
            return asResponse(values);
        } catch (RuntimeException e) {
            log.warn("Exception getting lookup values for lookup "+name, e);
            throw e;
        }
    }

    @POST
    @Path("/{name}")
    @Consumes(MediaType.APPLICATION_JSON)
    public void saveLookup(@PathParam("name") String name, List<LookupValue> values) {
        try {
            lookupMgr.persist(name, values);
        } catch (RuntimeException e) {
            log.warn("Exception saving lookup "+name, e);
            throw e;
        }
    }

    @DELETE
    @Path("/{name}")
    public void deleteLookup(@PathParam("name") String name) {
        try {
            lookupMgr.delete(name);
        } catch (RuntimeException e) {
            log.warn("Exception deleting lookup "+name, e);
            throw e;
        }
    }
}
