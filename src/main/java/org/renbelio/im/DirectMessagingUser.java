/*
 * Stores and reads direct messages in each tenant's directmessages table, using connections from
 * TenantAccessManager. An instance tracks one user's newest seen message time, so repeated
 * loadMessages calls return only newer rows. The static methods save supervisor messages, mark
 * rows read or deleted, fetch one message and send replies. Inbox messages (type 1) also live on a
 * remote platform, so delete and reply load profile data and call TelligentManager, while
 * supervisor messages (type 2) exist only in the table. Every method opens its own connection and
 * disconnects it in a finally block.
 */
package org.renbelio.im;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import org.json.JSONArray;

public class DirectMessagingUser {

	Long tenantId;
	Long userId;
	String userEmail;
	String telligentUsername;
	/**
	 * Creation time, in epoch seconds, of the newest message returned so far; starting at 0 lets
	 * the first load take every undeleted message.
	 */
	Long lastMessageReceived;

	public DirectMessagingUser(Long tenantId, Long userId, String userEmail, String telligentUsername) {
		this.tenantId = tenantId;
		this.userId = userId;
		this.userEmail = userEmail;
		this.telligentUsername = telligentUsername;
		this.lastMessageReceived = 0L;
	}

	public Long getUserId() {
		return userId;
	}

	public String getTelligentUsername() {
		return telligentUsername;
	}

	public Long getLastMessageReceived() {
		return lastMessageReceived;
	}

	public Long getTenantId() {
		return tenantId;
	}

	public String getUserEmail() {
		return userEmail;
	}
	
	/**
	 * Inserts one type-2 row and logs rather than throws on failure, so callers cannot tell
	 * whether it was stored. toAddress goes into the userId column, which is the column
	 * loadMessages matches against a recipient's email or username.
	 */
	static public void saveSupervisorMessage( Long tenantId,String conversationId, 
			String fromEmail, String toAddress,String subject,String body) {

		LoggerI log = Log5jImp.getInstance();

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,
				TenantAccessManager.WRITE_CONNECTION);
		if (odbcAccess == null)
			return;
		try {

			
			String lvQuery = "INSERT INTO directmessages(id," + "tenantid,"
					+ "conversationId, " + 
					"fromAddress," + 
					"userId," + 
					"createddate," +  
					"subject,"  +
					"body, " + 
					"type "		
					+ ")  VALUES(?,?,?,?,?,?,?,?,?)";

			String id = UUID.randomUUID().toString();
			// Without a conversationId the new row opens its own conversation whose id equals the
			// row id; the read and delete updates match on id or conversationId, so such a root
			// row is included.
			String lvConversationId = id;
			if( conversationId != null)
				lvConversationId = conversationId;
			
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, id);
			odbcAccess.SetField(2, tenantId);
			odbcAccess.SetField(3, lvConversationId);
			odbcAccess.SetField(4, fromEmail);
			odbcAccess.SetField(5, toAddress);
			// Seconds, not milliseconds, matching the createddate values compared against
			// lastMessageReceived.
			odbcAccess.SetField(6,  (long)( System.currentTimeMillis()/1000) );
			odbcAccess.SetField(7, subject);
			odbcAccess.SetField(8, body);
			//--- type 2: supervisor message ---
			odbcAccess.SetField(9, 2);
			
			odbcAccess.InsertUpdate();
			

		} catch (Exception e) {
			log.exception(e, "EXCEPTION: saveSupervisorMessage");
		} finally {
			odbcAccess.Disconnect();
		}

	}

	/**
	 * Returns undeleted messages addressed to this user's email or username that are newer than
	 * lastMessageReceived, newest first, as JSON objects. It returns null when no connection is
	 * available or the read fails, and an empty array when nothing is new. Each call advances
	 * lastMessageReceived, so a message is normally returned once across successive calls on the
	 * same instance.
	 */
	public JSONArray loadMessages() {
		LoggerI log = Log5jImp.getInstance();
		
		
		log.debug("DirectMessaging Thread loadMessages [%s] last success check[%s]",userEmail, lastMessageReceived.toString());
		
		
		JSONArray listOfMessages = new JSONArray();
		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,
				TenantAccessManager.READ_CONNECTION);
		if (odbcAccess == null)
			return null;

		String lvQuery = "SELECT id,conversationId, fromAddress,userId,  createddate,subject,body, type,isRead,profileId "
				+ " FROM directmessages WHERE "
				+ " (userId = ? OR userId = ?) AND createddate > ? AND deletionTime = 0 order by createddate DESC";
		
		odbcAccess.CreatePrepareStatement(lvQuery);
		odbcAccess.SetField(1, userEmail);
		odbcAccess.SetField(2, telligentUsername);
		// Strict greater-than: a message created in the same second as the last seen one is not
		// returned on the next call.
		odbcAccess.SetField(3, getLastMessageReceived());
		
		log.debug("DirectMessaging Thread loadMessages query[%s] toAddress[%s][%s]",lvQuery,userEmail,telligentUsername);
		ResultSet r = odbcAccess.Select();
		try {
			
			boolean firstOne = true;
			while (r.next()) {

				// Rows are sorted DESC, so the first row carries the largest createddate. Example:
				// with lastMessageReceived 0 and rows at 500 and 450, both are returned and the
				// field becomes 500; the next call asks only for rows after 500. With no rows the
				// field keeps its value.
				if( firstOne)
				{
					//--- Update last success message ---
					lastMessageReceived = r.getLong("createddate");
				}
				
				firstOne = false;
				
				DirectMessageInfo directMessageInfo = new DirectMessageInfo( 
						r.getString("id"),
						r.getString("conversationId"),
						r.getString("fromAddress"),
						r.getString("userId"),
						r.getLong("createddate"),
						r.getString("subject"),
						r.getString("body"), 
						r.getInt("type"),
						r.getInt("isRead"),
						r.getLong("profileId"));

				listOfMessages.put(directMessageInfo.toJSON());
			}
			return listOfMessages;

		} catch (SQLException e) {
			log.exception(e, "EXCEPTION: loadMessages");
		} finally {
			odbcAccess.Disconnect();
		}
		
		return null;

	}

	

	/**
	 * Sets isRead to the given value on the single row msgId or, when msgId is null, on every row
	 * of the conversation; msgId wins when both are given. Errors are logged and not reported to
	 * the caller.
	 */
	public static void markMessageAsRead( Long tenantId,String msgId, String conversationId, int isRead) {

		LoggerI log = Log5jImp.getInstance();

		if( msgId != null)
			log.debug("DirectMessaging mark Message AsRead[%s]", msgId);
		if( conversationId != null)
			log.debug("DirectMessaging mark Conversation  AsRead[%s]", conversationId);

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,
				TenantAccessManager.WRITE_CONNECTION);
		if (odbcAccess == null)
			return;
		
		try {

			if( msgId != null) {
			//--- UPDATE DIRECT MESSAGE MARK AS READ !!---
			String lvQuery = " UPDATE directmessages SET isRead = ?  WHERE id = ? ";
			
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, isRead);
			odbcAccess.SetField(2, msgId);
			} else if( conversationId != null) {
				
				// Matching id as well as conversationId picks up the conversation's first message,
				// whose id serves as the conversation id when saveSupervisorMessage creates it
				// without one.
				String lvQuery = " UPDATE directmessages SET isRead = ?  WHERE id = ? OR conversationId = ?";
				odbcAccess.CreatePrepareStatement(lvQuery);
				odbcAccess.SetField(1, isRead);
				odbcAccess.SetField(2, conversationId);
				odbcAccess.SetField(3,conversationId);
				
			}
			
			odbcAccess.InsertUpdate();
				

		} catch (Exception e) {
			log.exception(e, "EXCEPTION: markMessageAsRead");
		} finally {
			odbcAccess.Disconnect();
		}

	}
	
	

	/**
	 * Soft-deletes a message or a whole conversation by stamping deletionTime, which hides the
	 * rows from loadMessages because that query keeps only deletionTime = 0. The row is looked up
	 * first; if none is found nothing changes and false is returned. For type-1 messages it also
	 * deletes remotely and returns false when profile data, user data, key or URL cannot be
	 * loaded, even though the local update has already run.
	 */
	public static boolean markMessageAsDelete(Agent agent, String msgId,
			String conversationId) {
		LoggerI log = Log5jImp.getInstance();

		
		DirectMessageInfo lvMsg = null;
		
		if( msgId != null) {
			log.debug("DirectMessaging::markMessageAsDelete mark Message AsDelete[%s]", msgId);
			
			//---- get the message information ----
			lvMsg = getMessage( agent, msgId,false); 
		}
		if( conversationId != null) {
			log.debug("DirectMessagingDirectMessaging  mark Converation AsDelete[%s]", conversationId);
			// When both ids are passed, this lookup replaces the message lookup, while the update
			// below still uses msgId.
			lvMsg = getMessage( agent, conversationId,true);
		}
		
			
		if( lvMsg == null ) {
			log.error("DirectMessaging::markMessageAsDelete Message NOT Found");
			return false;
		}
			
		
		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(agent.getTenantId(),
				TenantAccessManager.WRITE_CONNECTION);
		if (odbcAccess == null)
			return false;
		
		try {

			if( msgId != null) {
			//--- UPDATE DIRECT MESSAGE MARK AS DELETED !!---
			String lvQuery = " UPDATE directmessages SET deletionTime = ?  WHERE id = ? ";
			
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, System.currentTimeMillis()/1000 );
			odbcAccess.SetField(2, msgId);
			} else if( conversationId != null) {
				
				String lvQuery = " UPDATE directmessages SET deletionTime = ?  WHERE id = ? OR conversationId = ? ";
				odbcAccess.CreatePrepareStatement(lvQuery);
				odbcAccess.SetField(1, System.currentTimeMillis()/1000);
				odbcAccess.SetField(2, conversationId);
				odbcAccess.SetField(3,conversationId);
				
			}
			
			odbcAccess.InsertUpdate();
				
			//---- only inbox messages (type 1) are also deleted on Telligent ----
			if( lvMsg.getType() != 1)
				return true;
			
			//------ DELETE THE MESSAGE ON TELLIGENT TOO -------
			//---- FIRST WE HAVE TO ASK FOR THE TELLIGENT KEY -----
			TelligentProfileData telligentData = new TelligentProfileData();
			if (!telligentData.loadProfileData(agent, lvMsg.getProfileId())) {
				log.error("Agent[%s]: DirectMessaging::markMessageAsDelete  UNABLE TO LOAD PROFILE DATA", agent.getEmail());
				return false;
			}

			if (!telligentData.loadUserData(agent)) {
				log.error("Agent[%s]:  TelligentManager::postData ERROR:  UNABLE TO LOAD USER DATA", agent.getEmail());
				
				return false;
			}

			if (telligentData.getTelligentUserKey() == null || telligentData.getTelligentURL() == null) {
				log.error("Agent[%s]: DirectMessaging::markMessageAsDelete  No profileKey found", agent.getEmail());
				
				return false;
			}
			
			// Single messages are removed with the user key and message id; whole conversations go
			// through deleteConversation with the profile API key instead.
			if( msgId != null) {
			TelligentManager.deleteDirectMessage(telligentData.getTelligentURL(),telligentData.getTelligentUserKey(), lvMsg.getConversationId(), lvMsg.getId());
			return true;
			} else {
				TelligentManager.deleteConversation(telligentData.getTelligentURL(), telligentData.getProfileAPIKey(), lvMsg.getConversationId());
				
				return true;
			}
			

		} catch (Exception e) {
			
			log.exception(e, "EXCEPTION: markMessageAsDelete");
		} finally {
			odbcAccess.Disconnect();
		}
		
		
		return false;
	}

	/**
	 * Replies to a stored message and returns whether the reply was handed off. Type 1 replies go
	 * to the remote platform and return the result of replyToDirectMessage; type 2 replies are
	 * written as new supervisor messages from the agent back to the original sender. Any other
	 * type, a missing message or an exception gives false.
	 */
	public static boolean replyMessage( Agent agent,String msgId, String replyMsg) {

		LoggerI log = Log5jImp.getInstance();
		
		try {
			
			//---- First get the DM from database ------
			log.debug("DirectMessaging replyMessage [%s]", msgId);
			
			DirectMessageInfo directMessageInfo = getMessage(agent,msgId,false);
			if( directMessageInfo == null) {
				log.error("DirectMessaging replyMessage [%s] NOT FOUND", msgId);
				return false;
			}
			
			if( directMessageInfo.getType() == 1) {
				//------ INBOX MESSAGE: REPLY THROUGH TELLIGENT -------
				//---- FIRST WE HAVE TO ASK FOR THE TELLIGENT KEY -----
				TelligentProfileData telligentData = new TelligentProfileData();
				if (!telligentData.loadProfileData(agent, directMessageInfo.getProfileId())) {
					log.error("Agent[%s]:  DirectMessaging replyMessage ERROR:  UNABLE TO LOAD PROFILE DATA", agent.getEmail());
					return false;
				}

				if (!telligentData.loadUserData(agent)) {
					log.error("Agent[%s]:  TelligentManager::postData ERROR:  UNABLE TO LOAD USER DATA", agent.getEmail());
					
					return false;
				}

				if (telligentData.getTelligentUserKey() == null || telligentData.getTelligentURL() == null) {
					log.error("Agent[%s]: DirectMessaging:::postData ERROR  No profileKey found", agent.getEmail());
					
					return false;
				}
				
				return TelligentManager.replyToDirectMessage(telligentData.getTelligentURL(),telligentData.getTelligentUserKey(), directMessageInfo.getConversationId(), replyMsg);
			} else 	if( directMessageInfo.getType() == 2) {
				//---- SUPERVISOR MESSAGE: WE SAVE THE REPLY -----
				//---- REUSE CONVERSATIONID --- IF WE HAVE TO !!
				String conversationId = directMessageInfo.getId();
				// Keeps the original conversation when its stored conversationId is longer than
				// five characters; otherwise the original message id becomes the conversation id,
				// so reply and original still share a thread. Example: a null or empty
				// conversationId falls back to the id.
				if( (directMessageInfo.getConversationId() != null) && (directMessageInfo.getConversationId().length() > 5) )
					conversationId = directMessageInfo.getConversationId();
				
				saveSupervisorMessage(agent.getTenantId(),conversationId,agent.getEmail(),  directMessageInfo.getFromAddress() ,"Reply:: Supervisor Message",replyMsg);
				return true;
			}
			
			return false;
			
			
		} catch (Exception e) {
			log.exception(e, "EXCEPTION: DirectMessaging replyMessage");
		}
		
		return false;
	}
	/**
	 * Loads one message by id, or by conversationId when isConversationId is true, and returns
	 * null on no connection, no matching row or a read error. For a conversation only the first
	 * row the database returns is used, and no ORDER BY fixes which one that is.
	 */
	public static DirectMessageInfo getMessage( Agent agent,String msgId, boolean isConversationId) {
		LoggerI log = Log5jImp.getInstance();

		log.debug("DirectMessaging getMessage [%s]", msgId);

		
		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(agent.getTenantId(),
				TenantAccessManager.READ_CONNECTION);
		if (odbcAccess == null)
			return null;

		String lvQuery = "SELECT id,conversationId, fromAddress,userId,  createddate,subject,body, type,isRead,profileId "
				+ " FROM directmessages WHERE ";
		if( isConversationId ) 
			lvQuery += " conversationId = ?";
		else
			lvQuery += " id = ?";
		
		odbcAccess.CreatePrepareStatement(lvQuery);
		odbcAccess.SetField(1, msgId);
		
		ResultSet r = odbcAccess.Select();
		try {
			
			
			if (r.next()) {

				DirectMessageInfo directMessageInfo = new DirectMessageInfo( 
						r.getString("id"),
						r.getString("conversationId"),
						r.getString("fromAddress"),
						r.getString("userId"),
						r.getLong("createddate"),
						r.getString("subject"),
						r.getString("body"), 
						r.getInt("type"),
						r.getInt("isRead"),
						r.getLong("profileId"));

				return directMessageInfo;
			}
			

		} catch (SQLException e) {
			log.exception(e, "EXCEPTION: getMessage");
		} finally {
			odbcAccess.Disconnect();
		}
		
		return null;

	}
	
	

}
