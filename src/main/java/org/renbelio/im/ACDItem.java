/*
 * Holds one distribution work item: its id, start time, media kind, group, status and linked
 * social id. It serializes that item as a JSON message of type 25001. A static helper folds raw
 * media codes into the three media kinds declared here.
 */
package org.renbelio.im;

import org.json.JSONObject;

public class ACDItem {
	
	static int MEDIA_TYPE_CHAT = 1;
	static int MEDIA_TYPE_EMAIL = 2;
	static int MEDIA_TYPE_SOCIAL = 3;
	
	static int STATUS_NEW = 1;
	static int STATUS_ASSIGNED = 2;
	static int STATUS_TERMINATED = 3;
	
	String itemId;
	Long startTime;
	int mediaType;
	long groupId;
	int status; 
	String socialItemId;
	
	public ACDItem(String itemId, Long startTime, int mediaType, long groupId, int status,  String socialItemId) {
		this.itemId = itemId;
		this.startTime = startTime;
		this.mediaType = mediaType;
		this.groupId = groupId;
		this.status = status;
		this.socialItemId = socialItemId;
	}
	
	public JSONObject toJSON() {
		
		JSONObject lvJSON = new JSONObject();
	
		try {
			lvJSON.put("msgType", 25001);
			lvJSON.put("itemId", itemId);
			lvJSON.put("startTime", startTime);
			lvJSON.put("mediaType", mediaType);
			lvJSON.put("groupId", groupId);
			lvJSON.put("status", status);
			lvJSON.put("socialItemId", socialItemId);
			
			return lvJSON;
		}
		catch(Exception e) { 
			return lvJSON;
		}
	}
	
	/**
	 * Maps raw codes to the three kinds: any code below 1000 becomes social, exactly 2000 becomes
	 * email, and everything else (for example 1000 or 2500) becomes chat.
	 */
	public static int getACDMediaType(int mediaType) {
		
		if (mediaType < 1000) {
			return MEDIA_TYPE_SOCIAL;
		}
		else if (mediaType == 2000) {
			return MEDIA_TYPE_EMAIL;
		}
		else {
			return MEDIA_TYPE_CHAT;
		}
	}
}
