/*
 * Accumulates approved and not-approved adjustments for each user counts key. Each key holds a
 * pair of AtomicLong counters that start at zero and are created the first time the key is added.
 */
package com.g1.dcg.stage.exceptproc.service;

import com.g1.dcg.stage.exceptproc.service.repo.UserCountsKey;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class UserCountsValuesMap {
    private Map<UserCountsKey, UserCountValues> userCountValuesMap;

    public UserCountsValuesMap() {
        this.userCountValuesMap = new HashMap<UserCountsKey, UserCountValues>();
    }

    public Set<UserCountsKey> keySet() { return this.userCountValuesMap.keySet();}

    public UserCountValues get(UserCountsKey key) { return this.userCountValuesMap.get(key);}

    public void addGroupValuesKey(UserCountsKey userCountsKey, boolean approveGroup, boolean notApproveGroup, boolean approveRest, boolean notApproveRest) {
        UserCountValues userCountValues = null;

        if(!userCountValuesMap.containsKey(userCountsKey)) {
            userCountValues = new UserCountValues();
            userCountValuesMap.put(userCountsKey, userCountValues);
        } else {
            userCountValues = userCountValuesMap.get(userCountsKey);
        }

        // Group flags win over rest flags: approveGroup adds one, otherwise approveRest subtracts
        // one, and with neither set the counter is unchanged. For example, true, false, true, true
        // raises approved by 1 and lowers notApproved by 1.
        if (approveGroup) userCountValues.approved.incrementAndGet();
        else if (approveRest) userCountValues.approved.decrementAndGet();

        if (notApproveGroup) userCountValues.notApproved.incrementAndGet();
        else if (notApproveRest) userCountValues.notApproved.decrementAndGet();
    }

    public class UserCountValues {
        public AtomicLong approved = new AtomicLong(0L);
        public AtomicLong notApproved = new AtomicLong(0L);
    }
}
