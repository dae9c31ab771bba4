// Stand-in for the host platform; the class comment says what it replaces.
package com.pb.spectrum.api.product.service;

/**
 * Stand-in for the host platform's services: a service that could not be run.
 */
public class ProductServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    public ProductServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
