/*
 * ProgressData built from a maximum period count and a period type, tagged with its username.
 */
package com.g1.dcg.stage.exceptproc.service;

public class UserProgressData extends ProgressData {

    public String username;

    public UserProgressData(String username, int maxPeriods, String periodType){
        super(maxPeriods, periodType);
        this.username = username;

    }
}
