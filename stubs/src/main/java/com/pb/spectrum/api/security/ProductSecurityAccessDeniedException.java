// Stand-in for the host platform; the class comment says what it replaces.
package com.pb.spectrum.api.security;

/**
 * Stand-in for the host platform's security service: a permission the current user lacks.
 */
public class ProductSecurityAccessDeniedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ProductSecurityAccessDeniedException(String message) {
        super(message);
    }
}
