// Stand-in for the host platform; the class comment says what it replaces.
package com.pb.spectrum.api.product.service;

import java.util.List;

import com.g1.dcg.stage.DataMap;

/**
 * Stand-in for the host platform's services: a service's output records, or its error.
 */
public class ProductServiceResponse {
    private final List<DataMap> dataMaps;
    private final String error;

    public ProductServiceResponse(List<DataMap> dataMaps, String error) {
        this.dataMaps = dataMaps;
        this.error = error;
    }

    public String getError() {
        return error;
    }

    public List<DataMap> getDataMaps() {
        return dataMaps;
    }
}
