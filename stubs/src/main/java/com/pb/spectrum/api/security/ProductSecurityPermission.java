// Stand-in for the host platform; the class comment says what it replaces.
package com.pb.spectrum.api.security;

/**
 * Stand-in for the host platform's security service: a permission and its bit.
 */
public enum ProductSecurityPermission {
    READ(1), WRITE(2), DELETE(4);

    private final int mask;

    ProductSecurityPermission(int mask) {
        this.mask = mask;
    }

    public int getMask() {
        return mask;
    }
}
