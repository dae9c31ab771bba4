// Stand-in for the host platform; the class comment says what it replaces.
package com.pb.spectrum.api.product.service;

import java.util.List;

import com.g1.dcg.stage.DataMap;

/**
 * Stand-in for the host platform's services: runs a service by name on input records.
 */
public interface ProductServiceManager {
    ProductServiceResponse invokeService(String serviceName, List<DataMap> input) throws ProductServiceException;
}
