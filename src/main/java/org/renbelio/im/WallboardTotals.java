/*
 * Aggregates counts for one named group or profile. The counts are split into chat, email and
 * social media totals, plus a count of logged-in agents. Each add method routes its amount to one
 * media bucket by media type code. Instances sort by name ignoring case and serialize to JSON with
 * all three buckets included.
 */
package org.renbelio.im;

import org.json.JSONObject;

public class WallboardTotals implements Comparable <WallboardTotals> {
    /**
     * The constructor takes a Long, so passing null throws NullPointerException when it is unboxed
     * into this field.
     */
    private long id;
    private String name;
    WallboardMediaTotals		chatTotals;
    WallboardMediaTotals		emailTotals;
    WallboardMediaTotals		socialTotals;
    /**
     * Overwritten, not accumulated, by addTotalActiveUsers.
     */
    private int totalAgentsLoggedIn = 0;
    
    public WallboardTotals (Long pId, String pName) {
    	
    	id = pId;
    	name = pName;
    	// All three buckets start at zero, so every add method always has a target.
    	chatTotals = new WallboardMediaTotals (0,0,0, 0,0,0, 0,0);
    	emailTotals = new WallboardMediaTotals (0,0,0, 0,0,0, 0,0);
    	socialTotals = new WallboardMediaTotals (0,0,0, 0,0,0, 0,0);
    	totalAgentsLoggedIn = 0;
    	
    }
    
    
    public JSONObject toJSON() {
    	JSONObject lvJSON = new JSONObject ();
    	try {
	    	lvJSON.put ("id", id);
	    	lvJSON.put ("name", name);
	    	
	    	//Media totals are stored even when empty
	    	lvJSON.put ("chatTotals", chatTotals.toJSON ());
	    	lvJSON.put ("emailTotals", emailTotals.toJSON ());
	    	lvJSON.put ("socialTotals", socialTotals.toJSON ());
	    	lvJSON.put ("totalAgentsLoggedIn", totalAgentsLoggedIn);
    	}
    	catch (Exception e) {
    		
    	}
    	
    	return lvJSON;
    }
    public void addInQueue (int mediatype, int total) {
    	
    	// Codes below 1000 go to social, 2000 to email and 1000 to chat. Any other code is
    	// ignored. For example, addInQueue(1010, 3) changes nothing.
    	if (mediatype < 1000) {
    		socialTotals.addInQueue (total);
    		return;
    	}
    		
    	if (mediatype == 2000) {
    		emailTotals.addInQueue (total);
    		return;
    	}
    	
    	if (mediatype == 1000) {
    		chatTotals.addInQueue (total);
    		return;
    	}
    }
    
    /**
     * Uses the same routing as addInQueue, so code 1010 is ignored here as well.
     */
    public void addAssigned (int mediatype, int total) {
    	
    	if (mediatype < 1000) {
    		socialTotals.addAssigned (total);
    		return;
    	}
    		
    	if (mediatype == 2000) {
    		emailTotals.addAssigned (total);
    		return;
    	}
    	
    	if (mediatype == 1000) {
    		chatTotals.addAssigned (total);
    		return;
    	}
    }
    
    /**
     * Uses the same routing as addInQueue, so code 1010 is ignored.
     */
    public void addClosed (int mediatype, int total) {
    	
    	
    	if (mediatype < 1000) {
    		socialTotals.addClosed (total);
    		return;
    	}
    		
    	if (mediatype == 2000) {
    		emailTotals.addClosed (total);
    		return;
    	}
    	
    	if (mediatype == 1000) {
    		chatTotals.addClosed (total);
    		return;
    	}
    }
    
    /**
     * Uses the same routing as addInQueue, so code 1010 is ignored.
     */
    public void addAbandoned (int mediatype, int total) {
    	
    	
    	if (mediatype < 1000) {
    		socialTotals.addAbandoned (total);
    		return;
    	}
    		
    	if (mediatype == 2000) {
    		emailTotals.addAbandoned (total);
    		return;
    	}
    	
    	if (mediatype == 1000) {
    		chatTotals.addAbandoned (total);
    		return;
    	}
    }
    
    public void addInProgress (int mediatype, int total) {
    	
    	
    	if (mediatype < 1000) {
    		socialTotals.addInProgress (total);
    		return;
    	}
    		
    	if (mediatype == 2000) {
    		emailTotals.addInProgress (total);
    		return;
    	}
    	
    	// Here code 1010 also counts as chat. For example, addInProgress(1010, 3) adds 3 to
    	// chatTotals.
    	if (mediatype == 1000 || mediatype == 1010) {
    		chatTotals.addInProgress (total);
    		return;
    	}
    }
    
    public void addNotReviewedSPAM (int mediatype, int total) {
    	
    	
    	if (mediatype < 1000) {
    		socialTotals.addNotReviewedSPAM (total);
    		return;
    	}
    		
    	if (mediatype == 2000) {
    		emailTotals.addNotReviewedSPAM (total);
    		return;
    	}
    	
    	// Code 1010 is routed to chat, as in addInProgress.
    	if (mediatype == 1000 || mediatype == 1010) {
    		chatTotals.addNotReviewedSPAM (total);
    		return;
    	}
    }
    
    public void addNotReviewed (int mediatype, int total) {
    	
    	
    	if (mediatype < 1000) {
    		socialTotals.addNotReviewed (total);
    		return;
    	}
    		
    	if (mediatype == 2000) {
    		emailTotals.addNotReviewed (total);
    		return;
    	}
    	
    	// Code 1010 is routed to chat, as in addInProgress.
    	if (mediatype == 1000 || mediatype == 1010) {
    		chatTotals.addNotReviewed (total);
    		return;
    	}
    }
    
    public void addDropped (int mediatype, int total) {
    	
    	
    	if (mediatype < 1000) {
    		socialTotals.addDropped (total);
    		return;
    	}
    		
    	if (mediatype == 2000) {
    		emailTotals.addDropped (total);
    		return;
    	}
    	
    	// Code 1010 is routed to chat, as in addInProgress.
    	if (mediatype == 1000 || mediatype == 1010) {
    		chatTotals.addDropped (total);
    		return;
    	}

    }
    
    
    public int compareTo (WallboardTotals totals) {
    	// Compares names ignoring case. Collections.sort in WallboardThread relies on this to
    	// order groups and profiles.
    	return name.compareToIgnoreCase(totals.name);
    }
    
    public void addTotalActiveUsers (int total) {
    	// Replaces the count rather than adding to it. For example, calling with 4 and then 2
    	// leaves 2.
    	totalAgentsLoggedIn = total;
    }

}
