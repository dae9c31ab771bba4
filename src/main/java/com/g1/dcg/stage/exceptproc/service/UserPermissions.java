/*
 * Pairs a username with an integer permissions bit mask.
 */
package com.g1.dcg.stage.exceptproc.service;

public class UserPermissions {
    public String username;
    public int permissionsMask;
}
