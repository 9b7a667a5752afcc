/*
 * Holds the id, wait time, user id and display name of an accepted chat. It serialises them,
 * together with the tenant, email, agent and assignment details that the caller supplies, into a
 * JSON envelope.
 */
package org.renbelio.im;

import org.json.JSONObject;

public class ChatAccepted {
	String id;
	int waitTime;
	String userId;
	String displayName;
	
	
	public ChatAccepted(String id, int waitTime, String userId, String displayName)
	{
		this.id = id;
		this.userId = userId;
		this.waitTime = waitTime;;
		this.displayName = displayName;
	}

	public String getId() {
		return id;
	}

	public int getWaitTime() {
		return waitTime;
	}

	public String getUserId() {
		return userId;
	}
	
	/**
	 * Builds an outer object with tenantId, email, a fixed msgType of 18000 and status 1, and
	 * nests the chat fields under body. Any JSON error yields null instead of a string.
	 */
	public String toJSON(Long tenantId, String fromEmail, String agentName, Long assignTime, String username)
	{
		try
		{
			JSONObject chatAcceptedJSON = new JSONObject();
			chatAcceptedJSON.put("tenantId", tenantId);
			chatAcceptedJSON.put("email", fromEmail);
			chatAcceptedJSON.put("msgType", 18000);
			chatAcceptedJSON.put("status", 1);
			
			JSONObject chatAcceptedBodyJSON = new JSONObject();
			chatAcceptedBodyJSON.put("id", getId());
			chatAcceptedBodyJSON.put("userId", getUserId());
			chatAcceptedBodyJSON.put("waitTime", getWaitTime());
			chatAcceptedBodyJSON.put("lockByName", agentName);
			chatAcceptedBodyJSON.put("assignedTime", assignTime);
			chatAcceptedBodyJSON.put("username", username);
			chatAcceptedBodyJSON.put("displayName", displayName);
			
			chatAcceptedJSON.put("body", chatAcceptedBodyJSON);
			
			return chatAcceptedJSON.toString();
		}
		catch(Exception e)
		{
			return null;
		}
	}	
}
