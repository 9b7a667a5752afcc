/*
 * Holds three counters for one profile id and renders them as a JSONObject; the fields are
 * package-visible and the counts start at 0.
 */
package org.renbelio.im;

import org.json.JSONObject;

public class ProfileTotals {
Long id;
int totalItems;
int totalOutreached;
int totalAssigned;

/**
 * A null id leaves out the id key, as org.json's put drops null values, while the three counts are
 * always written; any exception yields null.
 */
public JSONObject toJSON() {
    try {
        JSONObject lvJSON = new JSONObject();
        lvJSON.put("id",id);
        
        lvJSON.put("totalItems",totalItems);
        lvJSON.put("totalOutreached",totalOutreached);
        lvJSON.put("totalAssigned",totalAssigned);
        return lvJSON;
    }
    catch (Exception e) {
        return null;
    }
}
public Long getId() {
    return id;
}
public void setId(Long id) {
    this.id = id;
}

public int getTotalItems() {
    return totalItems;
}
public void setTotalItems(int totalItems) {
    this.totalItems = totalItems;
}
public int getTotalOutreached() {
    return totalOutreached;
}
public void setTotalOutreached(int totalOutreached) {
    this.totalOutreached = totalOutreached;
}
public int getTotalAssigned() {
    return totalAssigned;
}
public void setTotalAssigned(int totalAssigned) {
    this.totalAssigned = totalAssigned;
}
}
