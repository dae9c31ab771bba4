/*
 * Adds a boxed grouped non-exceptions count, which is null until set, and a per-key StatusCounts
 * map that starts empty.
 */
package com.g1.dcg.stage.exceptproc.service;

import java.util.HashMap;
import java.util.Map;

public class UsersStatusCounts extends StatusCounts {
    public Long groupNonExceptions;     
    public Map<String, StatusCounts> detail;
    
    public UsersStatusCounts() {
        this.detail = new HashMap<String, StatusCounts>();
    }    
}
