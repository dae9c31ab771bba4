/*
 * Cache entity holding only the random id of a background job, which serves as the key of its
 * cache entry.
 */
package com.g1.dcg.stage.exceptproc.service.rest;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;

import java.io.Serializable;

@NodeEntity(name="AsyncTask")
public class AsyncTask implements Serializable {

	@Id
	public String id;
}
