/*
 * Holds one interaction row for a volume report. The constructor copies seventeen values into
 * package-private fields, and the getters return them unchanged. There are no setters, but code in
 * the same package can still write the fields directly.
 */
package org.renbelio.im;

public class VolumeReportItem  {
	/**
	 * The Long fields can hold null, while the int fields cannot. Unboxing a null Long getter
	 * result into a long throws NullPointerException.
	 */
	Long			tenantId;
	String			interactionId;
	int				manualSentiment;
	int				sentimentScore;
	int				manualSPAM;
	int				SPAMScore;
	int				closed;
	Long			starttime;
	Long			endtime;
	int				queuetime;
	int				responseTime;
	int				handleTime;
	Long			profileId;
	int				groupId;
	int				clusterId;
	int				mediaType;
	Long			datePublished;
	
	
	
	/**
	 * Arguments are assigned by position: pSentScore goes to sentimentScore and pSpamScore to
	 * SPAMScore. Many of the parameters are adjacent ints, so swapping two arguments at a call
	 * site compiles without error and silently stores the wrong values.
	 */
	public VolumeReportItem (Long pTenantId, String pInteractionId, int pManualSentiment, int pSentScore, int pManualSpam, int pSpamScore, int pClosed,
							Long pStartTime, Long pEndTime, int pQueueTime, int pResponseTime, int pHandleTime, Long pProfileId, int pGroupId, int pClusterId,
							int pMediaType, Long pDatePublished) {
		
		tenantId = pTenantId;
		interactionId = pInteractionId;
		manualSentiment = pManualSentiment;
		sentimentScore = pSentScore;
		manualSPAM = pManualSpam;
		SPAMScore = pSpamScore;
		closed = pClosed;
		starttime = pStartTime;
		endtime = pEndTime;
		queuetime = pQueueTime;
		responseTime = pResponseTime;
		handleTime = pHandleTime;
		profileId = pProfileId;
		groupId = pGroupId;
		clusterId = pClusterId;
		mediaType = pMediaType;
		datePublished = pDatePublished;
		
	}
	
	
	public Long getTenantId () {
		return tenantId;
	}
	
	public String getInteractionId () {
		return interactionId;
	}
	
	public int getManualSentiment () {
		return manualSentiment;
	}
	
	public int getSentimentScore() {
		return sentimentScore;
	}
	
	public int getManualSPAM() {
		return manualSPAM;
	}
	
	public int getSPAMScore () {
		return SPAMScore;
	}
	
	public int getClosed () {
		return closed;
	}
	
	public Long getStarttime () {
		return starttime;
	}
	
	public Long getEndtime () {	
		return endtime;
	}
	
	public int getQueuetime () {
		return queuetime;
	}
	
	public int getResponseTime () {
		return responseTime;
	}
	
	public int getHandleTime () {
		return handleTime;
	}
	
	public Long getProfileId () {
		return profileId;
	}
	
	public int getGroupId () {
		return groupId;
	}
	
	public int getClusterId () {
		return clusterId;
	}
	
	public int getMediaType () {
		return mediaType;
	}
	
	public Long getDatePublished () {
		return datePublished;
	}
}
