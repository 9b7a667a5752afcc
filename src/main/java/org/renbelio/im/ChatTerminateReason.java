/*
 * Holds why and after how long a chat ended and serializes that to JSON, along with static
 * builders for a fixed-shape status reply.
 */
package org.renbelio.im;

import org.json.JSONObject;

public class ChatTerminateReason
{
    /**
     * Reason codes for the reason field; the constructor accepts any int, not only these.
     */
    public static int TERMINATED_BY_CLIENT = 1;
    public static int TERMINATED_BY_AGENT =  2;
    public static int TERMINATED_NETWORK_CONNECTIVITY = 3;
    
    private String id;
    private int reason;
    private int totalDuration;
    private ChatMessage byeMessage;
    
    public ChatTerminateReason(String id, int reason, int totalDuration, ChatMessage byeMessage)
    {
        this.id = id;
        this.reason = reason;
        this.totalDuration = totalDuration;
        this.byeMessage = byeMessage;
    }
    
    public String getId() 
    {
        return id;
    }

	public int getReason() 
	{
		return reason;
	}
	
    public int getTotalDuration() 
    {
        return totalDuration;
    }

    public ChatMessage getByeMessage() 
    {
        return byeMessage;
    }
    
    /**
     * Returns the four fields as a JSON string, or null if building it throws; the bye message is
     * stored under the key "termianteMessage", and readers must use that exact spelling.
     */
    public String toJSON()
    {
        try
        {
            JSONObject terminatioReasonJSON = new JSONObject();
            
            terminatioReasonJSON.put("id",getId());
            terminatioReasonJSON.put("terminateReason",getReason());
            
            terminatioReasonJSON.put("totalDuration",getTotalDuration());
            terminatioReasonJSON.put("termianteMessage",getByeMessage());
           
            return terminatioReasonJSON.toString();
        }
        catch(Exception ex)
        {
            return null;
        }
    }
    
    /**
     * Builds a status -1 reply; responseSuccess builds the same shape with status 1, and both
     * share msgType 17003.
     */
    public static String responseError()
    {
        try
        {
            JSONObject terminatioReasonJSON = new JSONObject();
            
            terminatioReasonJSON.put("msgType", 17003);
            terminatioReasonJSON.put("status",-1);
            
            return terminatioReasonJSON.toString();
        }
        catch(Exception ex)
        {
            return null;
        }
    }
    
    public static String responseSuccess()
    {
        try
        {
            JSONObject terminatioReasonJSON = new JSONObject();
            
            terminatioReasonJSON.put("msgType", 17003);
            terminatioReasonJSON.put("status",1);
            
            return terminatioReasonJSON.toString();
        }
        catch(Exception ex)
        {
            return null;
        }
    }

}
