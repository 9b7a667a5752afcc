/*
 * Carries one message with its tenant and builds its JSON form in getMessageJSON. The
 * (forwardMsgOnly, tenantId) constructor makes a forward-only envelope whose JSON holds just
 * isForward, tenantId and message. The four-argument constructor makes a normal envelope addressed
 * to a user, and setChatId readdresses it to a chat.
 */
package org.renbelio.im;

import org.json.JSONObject;

public class MessageEnvelope {
	
	/**
	 * These codes are not final, so they are not compile-time constants and cannot serve as switch
	 * case labels.
	 */
	public static int TYPE_AGENTS = 1;
	public static int TYPE_CHAT_CLIENT = 2;
	public static int TYPE_CHERRY_PICK_AGENT = 3;
			
	private Long tenantId;
	private String message;
	private String userId;
	private String chatId;
	private int type;
	private int mediaType;
	private int msgType;
	
	private String forwardMsgOnly;
	
	public MessageEnvelope(String forwardMsgOnly, Long tenantId) {
		this.forwardMsgOnly = forwardMsgOnly;
		this.tenantId = tenantId;
	}
	
	public MessageEnvelope(Long tenantId,String userId ,  String message,  int type ){
		
		this.tenantId = tenantId;
		this.message = message;
		this.userId = userId;
		this.type = type;
		this.chatId = null;
		this.mediaType = Agents.MEDIA_TYPE_CHAT ;
		// -1 means there is no message type, and getMessageJSON then leaves the msgType key out.
		this.msgType = -1;
		this.forwardMsgOnly = null;
	}
	
	public int getMediaType() {
		return mediaType;
	}

	public void setMediaType(int mediaType) {
		this.mediaType = mediaType;
	}

	public String getChatId() {
		return chatId;
	}

	public void setChatId(String chatId) {
		// Setting a chat id also switches type to TYPE_CHAT_CLIENT, and the JSON then carries
		// chatId instead of userId. Passing null still changes type but keeps userId in the JSON.
		this.type = MessageEnvelope.TYPE_CHAT_CLIENT;
		this.chatId = chatId;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public Long getTenantId(){
		return tenantId;
	} 
	
	public String getMessage(){
		return message;
	}
	
	public JSONObject getMessageJSON(){
		
		try {
			JSONObject msg = new JSONObject();
			
			// The forward branch uses the key message and the normal branch uses msg. Only the
			// normal branch reads type, mediaType and msgType.
			if(forwardMsgOnly != null)
			{
				msg.put("isForward",       1);
				msg.put("tenantId",       tenantId);
				msg.put("message",       forwardMsgOnly);
			}
			else
			{			
				if(this.msgType != -1)
					msg.put("msgType",  this.msgType);
			
				msg.put("tenantId",       tenantId);
				msg.put("msg",       message);
				msg.put("type",      type);
				
				if ( chatId == null )
					msg.put("userId",    userId);
				else
					msg.put("chatId",    chatId);
				msg.put("mediaType", this.mediaType);
			}
			return msg;
			
		} catch (Exception e) {
			return null;
		}
	}



}
