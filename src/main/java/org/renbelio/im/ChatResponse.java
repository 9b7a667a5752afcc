/*
 * Holds the outcome of a chat request and builds the JSON sent back to clients and agents. Each
 * static builder catches any exception and returns null in place of the message, so callers must
 * check the result before sending it.
 */
package org.renbelio.im;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatResponse {
	
	String id;
	int estimatedWaitTime;
	ChatMessage waitMessage;
	
	public ChatResponse (String pId, int pTime, ChatMessage pMessage)
	{
		this.id = pId;
		this.estimatedWaitTime = pTime;
		this.waitMessage = pMessage;
	}

	public String getId() {
		return id;
	}

	public int getEstimatedWaitTime() {
		return estimatedWaitTime;
	}

	public ChatMessage getWaitMessage() {
		return waitMessage;
	}

	/**
	 * Error envelope with status -1 and no body. The pId argument is stored under the email key.
	 */
	public static String responseError(Long tenantId,String pId,int pMsgType)
	{
		try
		{
			JSONObject chatResponseErrorJSON = new JSONObject();
			
			chatResponseErrorJSON.put("tenantId",tenantId);
			chatResponseErrorJSON.put("email",pId);
			chatResponseErrorJSON.put("msgType",pMsgType);
			chatResponseErrorJSON.put("status",-1);
			
			return chatResponseErrorJSON.toString();
			
		} catch (Exception e)
		{
			return null;
		}

	}

	/**
	 * Success envelope with status 1. Its body repeats the id and tenant and adds the wait
	 * estimate and wait message. A null wait message makes the toJSON call throw, and the method
	 * then returns null.
	 */
	public static String responseSuccess(int pMsgType,String pId, int pEstimatedWaitTime,ChatMessage pWaitMessage,Long tenantId)
	{
		try
		{
			JSONObject chatResponseJSON = new JSONObject();
			
			chatResponseJSON.put("tenantId",tenantId);
			chatResponseJSON.put("email",pId);
			chatResponseJSON.put("msgType",pMsgType);
			chatResponseJSON.put("status",1);
			
			JSONObject chatResponseBodyJSON = new JSONObject();
			
			chatResponseBodyJSON.put("id",pId);
			chatResponseBodyJSON.put("estimatedWaitTime",pEstimatedWaitTime);
			chatResponseBodyJSON.put("waitMessage",pWaitMessage.toJSON());
			chatResponseBodyJSON.put("tenantId",tenantId);
			
			chatResponseJSON.put("body",chatResponseBodyJSON);
			
			return chatResponseJSON.toString();
			
		} catch (Exception e)
		{
			return null;
		}

	}
	
	/**
	 * Unlike the other builders, this returns the JSONObject itself rather than a string. The
	 * single item is wrapped in a one-element body array.
	 */
	public static JSONObject responseChatRequestToAgents(int pMsgType, com.sococare.data.Item pItem)
	{
		try
		{
			JSONObject chatResponseJSON = new JSONObject();
			
			chatResponseJSON.put("msgType",pMsgType);
			chatResponseJSON.put("status",18000);
			
			JSONArray chatResponseBodyJSON = new JSONArray();
			
			chatResponseBodyJSON.put(pItem.toJSON());

			chatResponseJSON.put("body",chatResponseBodyJSON);
			
			return chatResponseJSON;
			
		} catch (Exception e)
		{
			return null;
		}

	}
}
