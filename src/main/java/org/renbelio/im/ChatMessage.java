/*
 * Represents one chat message, parsed from a JSON body and serialised back either for live
 * delivery or for history. The two JSON forms differ only in content: toJSON sends it as stored,
 * while toJSONHistory routes it through CreditCardValidation.hideCreditCardOnConversation.
 */
package org.renbelio.im;

import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatMessage {
	public static int TYPE_TEXT = 1;
	
	public static int FROM_AGENT = 1;
	public static int FROM_CLIENT = 2;
	public static int FROM_SERVER = 3;
	public static int FROM_TYPING = 4;

	String id;
	int messageId;
	String displayName;
	int type;
	String content;
	Long timeStamp;
	int fromType;
	long tenantId;
	JSONArray usernames;
	
	public ChatMessage(String id, int messageId, String displayName, int type, String content, int fromType, Long tenantId, JSONArray usernames)
	{
		this.id = id;
		this.messageId = messageId;
		this.displayName = displayName;
		this.type = type;
		this.content = content;
		// The timestamp is the construction time in epoch seconds, not a value taken from the
		// JSON.
		this.timeStamp = System.currentTimeMillis()/1000;
		this.fromType = fromType;
		this.tenantId = tenantId;
		this.usernames = usernames;
		
	}

	public String getId() {
		return id;
	}

	public int getMessageId() {
		return messageId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public int getType() {
		return type;
	}

	public String getContent() {
		return content;
	}
	
	/**
	 * Null content becomes an empty string, and if the helper throws, the raw content is returned.
	 */
	public String getContentForHistory() 
	{
		if (content == null)
		{
			return "";
		}
		
		try
		{
			return CreditCardValidation.hideCreditCardOnConversation(content);
		}
		catch(Exception e)
		{
			return content;
		}
	}
	
	public String toJSON()
	{
		try
		{
			JSONObject chatMessageJSON = new JSONObject();
			chatMessageJSON.put("id", getId());
			chatMessageJSON.put("messageId", getMessageId());
			chatMessageJSON.put("displayName", getDisplayName());
			chatMessageJSON.put("type", getType());
			// For non-text messages the content is null, and org.json drops a key whose value is
			// null, so the output then has no content field.
			chatMessageJSON.put("content", getContent());
			chatMessageJSON.put("timeStamp", this.timeStamp);
			chatMessageJSON.put("fromType", this.fromType);
			return chatMessageJSON.toString();
		}
		catch(Exception e)
		{
			return null;
		}
	}

	public String toJSONHistory()
	{
		try
		{
			JSONObject chatMessageJSON = new JSONObject();
			chatMessageJSON.put("id", getId());
			chatMessageJSON.put("messageId", getMessageId());
			chatMessageJSON.put("displayName", getDisplayName());
			chatMessageJSON.put("type", getType());
			chatMessageJSON.put("content", getContentForHistory());
			chatMessageJSON.put("timeStamp", this.timeStamp);
			chatMessageJSON.put("fromType", this.fromType);
			
			return chatMessageJSON.toString();
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	/**
	 * The sender type comes from the caller, not from the body. The keys id, messageId,
	 * displayName, type, tenantId and usernames are all required; a missing key makes org.json
	 * throw, which is logged and turns into a null result.
	 */
	public static ChatMessage parseChatMessage(JSONObject body, int fromType)
	{
		if (body == null)
		{
			return null;
		}
		
		LoggerI log = Log5jImp.getInstance();
		try
		{
			String lvId = body.getString("id");
			int lvMessageId = body.getInt("messageId");
			String lvDisplayName = body.getString("displayName");
			int lvType = body.getInt("type");
			Long lvTenantId = body.getLong("tenantId");
			JSONArray lvUsernames = body.getJSONArray("usernames");
			
			String lvContent = null;
			if (lvType == TYPE_TEXT) 
			{
				lvContent = body.getString("content");
				// Only text messages get content. Angle brackets become HTML entities, so a<b>
				// turns into a&lt;b&gt;, while ampersands are left as they are.
				lvContent = lvContent.replace(">", "&gt;");
				lvContent = lvContent.replace("<", "&lt;");
			}
			ChatMessage chatMessage = new ChatMessage(lvId, lvMessageId, lvDisplayName, lvType, lvContent, fromType, lvTenantId, lvUsernames);
			return chatMessage;
		}
		catch(Exception e)
		{
			log.exception(e, "ChatRequest::parseChatMessage EXCEPTION");
			return null;
		}
	}

	public long getTenantId() {
		return tenantId;
	}
	
	public JSONArray getUsernames() {
		return usernames;
	}
}
