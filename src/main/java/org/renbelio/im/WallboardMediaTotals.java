/*
 * Keeps eight counters for a single media type. They are set in the constructor, raised or lowered
 * by the add methods (which add the given amount, negative or positive), and written to JSON under
 * fixed key names.
 */
package org.renbelio.im;

import org.json.JSONObject;

public class WallboardMediaTotals {
	private int			inQueue;
	private int			assigned;
	private int			closed;
	private int			abandoned;
	private int			inProgress;
	private int			notReviewedSPAM;
	private int			notReviewed;
	private int			dropped;
	
	public WallboardMediaTotals (int pInQueue, int pAssigned, int pClosed, 
								  int pAbandoned, int pInProgress, int pNotReviewedSPAM, 
								  int pNotReviewed, int pDropped) {

		inQueue = pInQueue;
		assigned = pAssigned;
		closed = pClosed;
		
		abandoned = pAbandoned;
		inProgress = pInProgress;
		notReviewedSPAM = pNotReviewedSPAM;
		
		notReviewed = pNotReviewed;
		dropped = pDropped;
	}
	
	/**
	 * Only inQueue, assigned, closed and abandoned are checked. For example, counters with
	 * inProgress 5 and every other counter at 0 still report empty.
	 */
	public boolean isEmpty () {
		if (inQueue != 0 ||
				assigned != 0 ||
				closed != 0 ||
				abandoned != 0) {
			return false;
		}
		
		return true;
	}
	public void addInQueue (int pInQueue) {
		// The amounts are plain int additions with no overflow check, so a sum past
		// Integer.MAX_VALUE wraps to a negative value.
		inQueue += pInQueue;
	}
	
	public void addAssigned (int pAssigned) {
		assigned += pAssigned;
	}
	public void addClosed (int pClosed) {
		closed += pClosed;
	}
	
	public void addAbandoned (int pAbandoned) {
		abandoned += pAbandoned;
	}
	
	public void addInProgress (int pInProgress) {
		inProgress += pInProgress;
	}
	
	public void addNotReviewedSPAM (int pNotReviewedSPAM) {
		notReviewedSPAM += pNotReviewedSPAM;
	}
	public void addNotReviewed (int pNotReviewed) {
		notReviewed += pNotReviewed;
	}
	
	public void addDropped (int pDropped) {
		dropped += pDropped;
	}
	
	public JSONObject toJSON () {
		JSONObject lvJSON = new JSONObject ();
		try {
			lvJSON.put ("inQueue", inQueue);
			lvJSON.put ("assigned", assigned);
			lvJSON.put ("closed", closed);
			lvJSON.put ("abandoned", abandoned);
			lvJSON.put ("inProgress", inProgress);
			lvJSON.put ("notReviewedSPAM", notReviewedSPAM);
			lvJSON.put ("notReviewed", notReviewed);
			lvJSON.put ("dropped", dropped);
		}
		catch (Exception e) {
			
		}
		
		// Any exception from put is swallowed, and the object is returned with whatever keys were
		// added before it.
		return lvJSON;
	}
}
