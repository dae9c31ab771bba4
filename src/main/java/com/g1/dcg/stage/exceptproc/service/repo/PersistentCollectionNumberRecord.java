/*
 * Persisted long counter stored under a string id as node type BSM_collectionNumber_record, with
 * bean accessors for both fields and a public string constant COLLECTION_NUMBER_ID.
 */
package com.g1.dcg.stage.exceptproc.service.repo;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;

import java.io.Serializable;

@NodeEntity(name = "BSM_collectionNumber_record")
public class PersistentCollectionNumberRecord implements Serializable {
	

	/**
	 * The field is named Id, the same as the annotation type, and getId and setId read and write
	 * it.
	 */
	@Id
	private String Id;
	
	@Property
	private long collectionNumber;
	
	public static final String COLLECTION_NUMBER_ID = "CollectionNumber";
	
	/**
	 * Leaves the id null and the counter 0 until the setters are called.
	 */
	public PersistentCollectionNumberRecord() {
	}
	
	public PersistentCollectionNumberRecord(String id) {
		this.Id = id;
	}

	public String getId() {
		return this.Id;
	}
	
	public void setId(String id) {
		this.Id = id;
	}
	
	public long getCollectionNumber() {
		return this.collectionNumber;
	}
	
	public void setCollectionNumber(long value) {
		this.collectionNumber=value;	
	}
	
 
}
