/*
 * Running approved and not-approved totals that start at zero. incrementCounts adds both deltas
 * and recomputes total from the new sums, so total always equals approved plus notApproved.
 */
package com.g1.dcg.stage.exceptproc.service;

public class StatusCounts {
    private long approved, notApproved, total;
 
    public void incrementCounts(long approved, long notApproved) {
        this.approved = getApproved() + approved;
        this.notApproved = getNotApproved() + notApproved;
        this.total =  getApproved() + getNotApproved();
    }
    
    public long getTotal() {
        return this.total;
    }

    public long getApproved() {
        return this.approved;
    }
        
    public long getNotApproved() {
        return this.notApproved;
    }
}
