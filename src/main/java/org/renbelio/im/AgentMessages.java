/*
 * Static handlers for the JSON requests that an agent client sends over a Jetty WebSocket session,
 * plus static builders for the JSON replies. Most handlers follow one path: read the required
 * fields from header and body, and reply with msgError (GENERAL_ERROR and that request's msgType)
 * when one is missing. They then look up the caller's Agent in the Agents singleton by tenantId,
 * fromEmail and session, and reply INVALID_SESSION when it is not found. Next they hand the work
 * to Agent, Agents, Tenants, TopicManager or a similar class, and send the object built by the
 * matching builder. Replies go out through sendStringByFuture, so they are queued asynchronously
 * and send failures are swallowed. Some results are broadcast to every agent of the tenant through
 * sendMessageToAll, and the ACD steps publish to the message bus.
 */
package org.renbelio.im;

import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;
import com.sococare.data.Group;
import com.sococare.data.GroupManager;
import com.sococare.data.UserNotification;
import com.sococare.data.UserNotificationManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.core.kernel.MessageBusDriver;
import org.eclipse.jetty.websocket.api.Session;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields, so every method works only from its arguments and from singletons such as
 * Agents, ChatSessionsManager and Messaging. A handler and its builder share one msgType code (for
 * example 1003 for settings), and the client matches replies by that code. The handler error paths
 * reuse msgError with the same code, so a client sees one msgType whether the request succeeded or
 * failed.
 */
public class AgentMessages {
	
	/**
	 * Reads header "from" only to validate the message and to log it. The logout itself uses
	 * fromEmail and the session, so a header that names another user still logs out the session's
	 * own agent.
	 */
	public static void handleLogout( Long tenantId, String fromEmail, JSONObject header, JSONObject body, Session session) {
		
		LoggerI log = Log5jImp.getInstance();
		String lvUsername = "";
		
		try {
			lvUsername = header.getString("from");
		} catch( JSONException e ) {
			log.debug("handleLogout: Invalid Message");
			
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 1001).toString());
			} catch( Exception e2 ) {}
			
			return;
		}
			
		
		log.debug("handleLogout:  user [%s]", lvUsername);
			
		// Only GENERAL_ERROR is treated as failure. Any other result code, including ones that are
		// neither success nor general error, falls through to the logout success reply.
		int lvResult = Agents.getInstance().logoutAgent(tenantId, fromEmail, session);
		if( lvResult == ErrorCodes.GENERAL_ERROR ) {
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 1001).toString());
			} catch( Exception e ) {}
			return;
		}
		
		try {
			// The reply carries an empty msg and onOldSession false, so the oldSession marker is
			// left out of this reply.
			session.getRemote().sendStringByFuture(AgentMessages.logoutSuccess(tenantId, fromEmail, "", false).toString());
		} catch( Exception e ) {}
		
	}
	
	/**
	 * Logs an agent in from the credentials in the body. The body key "tenantId" holds a tenant
	 * name string, which is separate from the Long tenantId parameter used for the session lookup
	 * after login. Only tenantId, username and password are required; every other field has a
	 * default that is kept when the key is missing or has the wrong type.
	 */
	public static void handleLogin( Long tenantId, String fromEmail, JSONObject header, JSONObject body, Session session ) {
		
		LoggerI log = Log5jImp.getInstance();
		String lvTenantName = "";
		String lvUsername = "";
		String lvPassword = "";
		// Defaults to 0, which later maps to acdLogin false when the client sends no "acdLogin"
		// key.
		int lvACDLogin = 0;
		String lvAccessToken = null;
		int lvUseVCCBridge = 0;
		// Session type defaults to 1 when the client omits "sessionType"; loginAgent receives
		// whichever value results.
		int lvSessionType = 1;
		int lvCurrentChat = 0;
		int lvCurrentEmail = 0;
		int lvCurrentSocial = 0;
		// These identifiers default to -1 and "-1" and are passed to loginAgent unchanged when the
		// client does not send "rightNowId" or "agentClientID".
		Long lvRightNowId = (long)-1;
		String lvRightNowChatId = "-1"; 
		
		try {
			lvTenantName = body.getString( "tenantId" );
			lvUsername = body.getString( "username" );
			lvPassword = body.getString( "password" );
			
			// Each optional field has its own try so that a missing or mistyped key keeps its
			// default. If it fell through to the outer catch instead, a valid login would be
			// rejected with error 1000.
			try {
				lvACDLogin = body.getInt("acdLogin");
			} catch( Exception e2 ) {
				lvACDLogin = 0;
			}
			
			try {
				lvAccessToken = body.getString( "accessToken");
			} catch( Exception e2 ) { 
				log.debug("handleLogin: No accessToken Used");
			}
			
			try {
				lvUseVCCBridge = body.getInt( "useVCCBridge");
			} catch( Exception e2 ) { 
				log.debug("handleLogin: No accessToken Used");
			}
			
			try {
				lvSessionType = body.getInt( "sessionType");
			} catch( Exception e2 ) { 
				log.debug("handleLogin: sessionType");
			}
			
			try {
				lvCurrentSocial = body.getInt( "currentSocial");
			} catch( Exception e2 ) { 
				log.debug("handleLogin: currentSocial");
			}
						
			try {
				lvCurrentSocial = body.getInt( "currentSocial");
			} catch( Exception e2 ) { 
				log.debug("handleLogin: currentSocial");
			}
						
			try {
				lvCurrentChat = body.getInt( "currentChat");
			} catch( Exception e2 ) { 
				log.debug("handleLogin: currentChat");
			}
			
			try {
				lvCurrentEmail = body.getInt( "currentEmail");
			} catch( Exception e2 ) { 
				log.debug("handleLogin: currentEmail");
			}
			
			try {
				lvRightNowId = body.getLong( "rightNowId" );
			} catch( Exception e2 ) { }
			
			// The key read here is "agentClientID", stored into the chat id variable that is
			// passed as the last argument of loginAgent.
			try {
				lvRightNowChatId = body.getString( "agentClientID" );
			} catch( Exception e2 ) {}
			
		} catch( JSONException e ) {
			// Reached only when tenantId, username or password is missing or not a string, because
			// every optional read catches its own exception.
			log.debug("handleLogin: Invalid Message");
			
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 1000).toString());
			} catch( Exception e2 ) {}
			
			return;
		}
	
			
		log.debug("handleLogin:  lvTenantName [%s]user [%s] lvACDLogin[%d] currentSocia[%d] currentChat[%d] currentEmail[%d] lvRightNowId[%s] lvRightNowChatId[%s]", lvTenantName, lvUsername, lvACDLogin, lvCurrentSocial, lvCurrentChat, lvCurrentEmail, lvRightNowId.toString(), lvRightNowChatId);
		
		// too short access tokens are ignored
		if( lvAccessToken != null ) {
			// For example, "abcde" (5 characters) is replaced by null, so loginAgent runs without
			// an access token, while "abcdef" (6 characters) is passed through.
			if( lvAccessToken.length() < 6 ) {
				lvAccessToken = null;
			}
		}
		
		// loginAgent is keyed by the tenant name from the body, not by the numeric tenantId
		// parameter. Its result code is sent back unchanged as the status of the error reply, so
		// the client can tell apart the failure reasons that loginAgent reports.
		int lvResult = Agents.getInstance().loginAgent( lvTenantName, lvUsername, lvPassword, lvAccessToken, session, lvUseVCCBridge, lvSessionType, lvCurrentSocial, lvCurrentChat, lvCurrentEmail, lvRightNowId,  lvRightNowChatId );
		if( lvResult != ErrorCodes.GENERAL_SUCCESS ) {
			try {
				log.debug("handleLogin: INVALID USERNAME/PASSWORD lvTenantName [%s]  user [%s]", lvTenantName, lvUsername);
				
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, lvResult, 1000).toString());
			} catch( Exception e ){}
			return;
		}
			
		// The agent is fetched again by tenantId, fromEmail and session, so this step depends on
		// loginAgent having registered the agent under this session. If the lookup misses after a
		// successful login, the client still gets a GENERAL_ERROR reply for msgType 1000.
		Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
		if(lvAgent == null ) {
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 1000).toString());
			} catch( Exception e ){}
			return;
		}
		
		try {
			
			// Any positive acdLogin value enables it. For example 1 or 2 give true, while 0, a
			// negative value or a missing key give false.
			if( lvACDLogin > 0 ) {
				lvAgent.setAcdLogin(true);
			} else {
				lvAgent.setAcdLogin(false);
			}
			
			log.debug("handleLogin: SUCCESS lvTenantName [%s]  user [%s] Inform ACD ", lvTenantName, lvUsername);
		    // loginSuccess takes the tenant id and email from the Agent object, not from this
		    // method's parameters, and embeds the agent's own JSON as the body.
		    session.getRemote().sendStringByFuture(AgentMessages.loginSuccess( lvAgent ).toString());
		} catch( Exception e ) {}
		
	}
	
	
	/**
	 * Returns the settings of the caller or of another user named in the body. "username" and
	 * "userId" share one inner try. If "username" is present but "userId" is missing, forUser is
	 * already set when the exception hits and forUserId stays -1. If "username" is missing, both
	 * keep their defaults and the caller's own name is used.
	 */
	public static void handleGetSettings( Long tenantId, String fromEmail, JSONObject header, JSONObject body, Session session ) {
		
		LoggerI log = Log5jImp.getInstance();
		String lvUsername = "";
		String forUser = null;
		Long forUserId = -1L;
		
		try {
			lvUsername = header.getString( "from");
			try {
				forUser = body.getString( "username" );
				forUserId = body.getLong( "userId" );
			} catch( Exception e2 ) {}
		} catch( JSONException e ) {
			log.debug("handleGetSettings: Invalid Message");
			
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 1003).toString());
			} catch( Exception e2 ) {}
			
			return;
		}
			
		// Without a "username" in the body the request is for the header user, so a plain request
		// returns the caller's own settings.
		if( forUser == null ) {
			forUser = lvUsername;
		}
		
		log.debug("handleGetSettings:   user [%s] for user[%s] ", lvUsername, forUser);
	    
		// The caller must be logged in on this session even when asking for another user's
		// settings; only that second lookup ignores sessions.
		Agent lvCurrentAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
		if( lvCurrentAgent == null ) {
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION, 1003).toString());
			} catch( Exception e ) {}
			return;
		}
		
		// Searches the caller's tenant by user name only, with no session, so an agent who is
		// logged in elsewhere in the same tenant is found in memory.
		Agent lvAgent = Agents.getInstance().getAgent( lvCurrentAgent.getTenantId(), forUser);
		if(lvAgent == null ) {
			// When the user is not in memory a temporary Agent is built with the caller's tenant,
			// the requested name and forUserId, and its settings are loaded from the database.
			// This handler uses that object only for the reply.
			lvAgent = new Agent( forUser);
			lvAgent.setTenantId(lvCurrentAgent.getTenantId());
			lvAgent.setEmail(forUser);
			lvAgent.setId(forUserId);
			
			int lvResult = Agents.getInstance().loadUserSettingsFromDatabase(lvAgent);
			
			// A failed database load ends the request with GENERAL_ERROR. Any result other than
			// GENERAL_SUCCESS counts as failure.
			if( lvResult != ErrorCodes.GENERAL_SUCCESS ) {
				try {
					session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 1003).toString());
				} catch( Exception e ) {}
				return;
			}
		}
		
		try {
			session.getRemote().sendStringByFuture(AgentMessages.settingSuccess(tenantId, fromEmail, lvAgent).toString());
		} catch( Exception e ){}
	}
	
	
	
	/**
	 * Builds the 1000 reply from the agent's own tenant id and email, with the agent's toJSON as
	 * the body. Like every builder in this class it returns null if a put throws; callers call
	 * toString inside a try, so the reply is then dropped.
	 */
	public static JSONObject loginSuccess( Agent pAgent ) {
		
		try {
			JSONObject lvLoginSuccess = new JSONObject();
			lvLoginSuccess.put("tenantId", pAgent.getTenantId());
			lvLoginSuccess.put("email", pAgent.getEmail());
			lvLoginSuccess.put("msgType", 1000);
			lvLoginSuccess.put("status", ErrorCodes.GENERAL_SUCCESS);
			lvLoginSuccess.put("body", pAgent.toJSON());
			return lvLoginSuccess;
		} catch( Exception e ) {}
		return null;
		
	}
	
	/**
	 * The envelope uses the caller's tenantId and email while the body holds pAgent's settings,
	 * which may belong to another user when handleGetSettings is asked for one.
	 */
	public static JSONObject settingSuccess( Long tenantId, String fromEmail, Agent pAgent ) {
		
		try {
			JSONObject lvSuccess = new JSONObject();
			lvSuccess.put("tenantId", tenantId);
			lvSuccess.put("email", fromEmail);
			lvSuccess.put("msgType", 1003);
			lvSuccess.put("status", ErrorCodes.GENERAL_SUCCESS);
			lvSuccess.put("body", pAgent.agentSettings.toJSON());
			return lvSuccess;
		} catch( Exception e ) {}
		return null;
		
	}
	
	/**
	 * The "oldSession" key is added only when onOldSession is true, so clients should test for its
	 * presence rather than for the value 0. msgType is 1001, matching the logout request.
	 */
	public static JSONObject logoutSuccess( Long tenantId, String fromEmail, String msg, boolean onOldSession ) {
		
		try {
			JSONObject lvLogoutSuccess = new JSONObject();
			lvLogoutSuccess.put("tenantId", tenantId);
			lvLogoutSuccess.put("email", fromEmail);
			
			if( onOldSession ) {
				lvLogoutSuccess.put("oldSession", 1);
			}
			
			
			lvLogoutSuccess.put("msgType", 1001);
			lvLogoutSuccess.put("status", ErrorCodes.GENERAL_SUCCESS);
			lvLogoutSuccess.put("msg", msg);
			
			return lvLogoutSuccess;
		} catch( Exception e ) {}
		return null;
		
	}
	
	/**
	 * The smallest reply envelope: tenant, email, msgType and status. The handlers use it for
	 * validation errors, for INVALID_SESSION and, in sendDirectMessage, also for the success
	 * reply, so a status of GENERAL_SUCCESS can arrive in this shape.
	 */
	public static JSONObject msgError( Long tenantId, String fromEmail, int pErrorStatus, int msgTpye ) {
	
		try {
			JSONObject lvLoginError = new JSONObject();
			lvLoginError.put("tenantId", tenantId);
			lvLoginError.put("email", fromEmail);
			lvLoginError.put("msgType", msgTpye);
			lvLoginError.put("status", pErrorStatus);
			return lvLoginError;
		} catch( Exception e ) {}
		return null;
		
	}
	/**
	 * Adds the "errorMsg" text to the error envelope. Under org.json's put semantics a null
	 * errorMsg removes the key, so the reply then has no errorMsg field rather than a null one.
	 */
	public static JSONObject replyError( Long tenantId, String fromEmail, int pErrorStatus, int msgType, String errorMsg ) {
		
		try {
			JSONObject lvError = new JSONObject();
			lvError.put("tenantId", tenantId);
			lvError.put("email", fromEmail);
			lvError.put("msgType", msgType);
			lvError.put("status", pErrorStatus);
			lvError.put("errorMsg", errorMsg);
			
			return lvError;
		} catch( Exception e ) {}
		return null;
		
	}
	
	/**
	 * Returns the profiles visible to the header user. It needs only "from" and a registered
	 * session.
	 */
	public static void handleGetProfiles( Long tenantId, String fromEmail, JSONObject header, JSONObject body, Session session ) {
		
		LoggerI log = Log5jImp.getInstance();
		String lvUsername = "";
		
		try {
			lvUsername = header.getString( "from");
		} catch( JSONException e ) {
			log.debug("handleGetProfiles: Invalid Message");
			
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 1201).toString());
			} catch( Exception e2 ) {}
			
			return;
		}
				
		log.debug("handleGetProfiles:   user [%s]", lvUsername);
	    
		Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
		if( lvAgent == null ) {
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION, 1201).toString());
			} catch( Exception e ) {}
			return;
		}
		
		try {
			// Profiles are requested for the header user in the agent's stored tenant, not the
			// tenantId parameter, and the result array becomes the body of the 1201 reply.
			session.getRemote().sendStringByFuture(AgentMessages.getProfilesSuccess(tenantId, fromEmail, Profiles.getProfiles(lvUsername, lvAgent.getTenantId())).toString());
		} catch( Exception e ){}
	}
	
	
	public static JSONObject getProfilesSuccess( Long tenantId, String fromEmail, JSONArray pItemsList ) {
		
		try {
			JSONObject lvSuccess = new JSONObject();
			lvSuccess.put("tenantId", tenantId);
			lvSuccess.put("email", fromEmail);
			lvSuccess.put("msgType", 1201);
			lvSuccess.put("status", ErrorCodes.GENERAL_SUCCESS);
			lvSuccess.put("body", pItemsList);
			return lvSuccess;
		} catch( Exception e ) {}
		return null;
		
	}
	
	/**
	 * Returns the cluster list for the header user. Clusters.get runs outside any try, so an
	 * exception it throws leaves this method instead of producing an error reply.
	 */
	public static void handleGetClusters( Long tenantId, String fromEmail, JSONObject header, JSONObject body, Session session ) {
		
		LoggerI log = Log5jImp.getInstance();
		String lvUsername = "";
		
		try {
			lvUsername = header.getString( "from");
		} catch( JSONException e ) {
			log.debug("handleGetClusters: Invalid Message");
			
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 1502).toString());
			} catch( Exception e2 ) {}
			return;
		}
				
		log.debug("handleGetClusters:   user [%s]", lvUsername);
	    
		Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
		if( lvAgent == null ) {
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION, 1502).toString());
			} catch( Exception e ) {}
			return;
		}
		
		// The lookup uses the agent's stored tenant id, which can differ from the tenantId
		// parameter that is echoed in the reply envelope.
		JSONArray lvListOfClusters = Clusters.get(lvUsername, lvAgent.getTenantId());
		
		try {
			session.getRemote().sendStringByFuture(AgentMessages.getClustersSuccess(tenantId, fromEmail, lvListOfClusters ).toString());
		} catch( Exception e ){}
	}
	
	
	public static JSONObject getClustersSuccess( Long tenantId, String fromEmail, JSONArray pItemsList ) {
		
		try {
			JSONObject lvSuccess = new JSONObject();
			lvSuccess.put("tenantId", tenantId);
			lvSuccess.put("email", fromEmail);
			lvSuccess.put("msgType", 1502);
			lvSuccess.put("status", ErrorCodes.GENERAL_SUCCESS);
			lvSuccess.put("body", pItemsList);
			return lvSuccess;
		} catch( Exception e ) {}
		return null;
		
	}
	
	/**
	 * Returns the statuses available to the header user as the body of a 1200 reply, after the
	 * usual "from" and session checks.
	 */
	public static void handleGetStatuses( Long tenantId, String fromEmail, JSONObject header, JSONObject body, Session session ) {
		
		LoggerI log = Log5jImp.getInstance();
		String lvUsername = "";
		
		try {
			lvUsername = header.getString( "from");
		} catch( JSONException e ) {
			log.debug("handleGetStatuses: Invalid Message");
			
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 1200).toString());
			} catch( Exception e2 ) {}
			return;
		}
				
		log.debug("handleGetStatuses:   user [%s]", lvUsername);
	    
		Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
		if( lvAgent == null ) {
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION, 1200).toString());
			} catch( Exception e ) {}
			return;
		}
		
		try {
			session.getRemote().sendStringByFuture(AgentMessages.getStatusesSuccess(tenantId, fromEmail, Statuses.getStatuses(lvUsername, lvAgent.getTenantId())).toString());
		} catch( Exception e ){}
	}
	
	
	public static JSONObject getStatusesSuccess( Long tenantId, String fromEmail, JSONArray pItemsList ) {
		
		try {
			JSONObject lvSuccess = new JSONObject();
			lvSuccess.put("tenantId", tenantId);
			lvSuccess.put("email", fromEmail);
			lvSuccess.put("msgType", 1200);
			lvSuccess.put("status", ErrorCodes.GENERAL_SUCCESS);
			lvSuccess.put("body", pItemsList);
			return lvSuccess;
		} catch( Exception e ) {}
		return null;
		
	}
	
	/**
	 * Changes the caller's status to the numeric "statusId" from the body. The key is required, so
	 * a missing one returns error 1202 before any lookup is done.
	 */
	public static void handleChangeStatus( Long tenantId, String fromEmail, JSONObject header, JSONObject body, Session session ) {
		
		LoggerI log = Log5jImp.getInstance();
		String lvUsername = "";
		Long lvStatusId = (long) -1;
		
		try {
			lvUsername = header.getString( "from");
			lvStatusId = body.getLong("statusId");
		} catch( JSONException e ) {
			log.debug("handleChangeStatus: Invalid Message");
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 1202).toString());
			} catch( Exception e2 ) {}
			
			return;
		}
		
		log.debug("handleChangeStatus:   user [%s] statusId[%d]", lvUsername, lvStatusId );
	    
		Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
		if( lvAgent == null ) {
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION, 1202).toString());
			} catch( Exception e ) {}
			
			return;
		}
		
		// This handler sends no reply on success. changeStatus receives the session and the status
		// id, so any confirmation has to come from there.
		lvAgent.changeStatus( session, lvStatusId );
	}
	
	
	/**
	 * Builds a 1202 reply that echoes the new status id at the top level, beside the usual
	 * envelope.
	 */
	public static JSONObject changeStatusSuccess( Long tenantId, String fromEmail, Long statusId ) {
		
		try {
			JSONObject lvSuccess = new JSONObject();
			lvSuccess.put("tenantId", tenantId);
			lvSuccess.put("email", fromEmail);
			lvSuccess.put("msgType", 1202);
			lvSuccess.put("status", ErrorCodes.GENERAL_SUCCESS);
			lvSuccess.put("statusId", statusId);
			return lvSuccess;
		} catch( Exception e ) {}
		return null;
	}
	
	/**
	 * Assigns an item to a cluster. itemId and clusterId are both required, and a missing one
	 * returns error 1503 before the session lookup.
	 */
	public static void handleSetCluster( Long tenantId, String fromEmail, JSONObject header, JSONObject body, Session session ) {
		
		LoggerI log = Log5jImp.getInstance();
		String lvUsername = "";
		String lvItemId = "";
		Long lvClusterId = (long) -1;
		
		try {
			lvUsername = header.getString( "from");
			lvItemId = body.getString("itemId");
			lvClusterId = body.getLong("clusterId");
		} catch( JSONException e ) {
			log.debug("handleSetCluster: Invalid Message");
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 1503).toString());
			} catch( Exception e2 ) {}
			
			return;
		}
		
		log.debug("handleSetCluster:   user [%s] lvItemId[%s] clusterId [%d]", lvUsername, lvItemId, lvClusterId);
	    
		Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
		if( lvAgent == null ) {
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION, 1503).toString());
			} catch( Exception e ) {}
			return;
		}
		
		// The assignment is stored under the agent's tenant and the header user name. The reply
		// echoes only the item id, not the cluster id.
		Clusters.set(lvAgent.getTenantId(), lvUsername, lvItemId, lvClusterId);
		
		try {
			session.getRemote().sendStringByFuture(AgentMessages.setClusterSuccess(tenantId, fromEmail, lvItemId ).toString());
		} catch( Exception e ){}
	}
	
	
	public static JSONObject setClusterSuccess( Long tenantId, String fromEmail, String pItemId ) {
		
		try {
			JSONObject lvSuccess = new JSONObject();
			lvSuccess.put("tenantId", tenantId);
			lvSuccess.put("email", fromEmail);
			lvSuccess.put("msgType", 1503);
			lvSuccess.put("status", ErrorCodes.GENERAL_SUCCESS);
			lvSuccess.put("itemId", pItemId);
			return lvSuccess;
		} catch( Exception e ) {}
		return null;
		
	}
	
	/**
	 * Stores the sentiment value for an item, then refreshes the volume reports. "itemId" and
	 * "sentiment" are required.
	 */
	public static void handleSetSentiment( Long tenantId, String fromEmail, JSONObject header, JSONObject body, Session session ) {
		
		LoggerI log = Log5jImp.getInstance();
		String lvUsername = "";
		String lvItemId = "";
		int lvSentiment = 0;
		
		try {
			lvUsername = header.getString( "from");
			lvItemId = body.getString("itemId");
			lvSentiment = body.getInt("sentiment");
		} catch( JSONException e ) {
			log.debug("handleSetSentiment: Invalid Message");
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 1504).toString());
			} catch( Exception e2 ) {}
			
			return;
		}
		
		log.debug("handleSetSentiment:   user [%s] lvItemId[%s] sentiment [%d]", lvUsername, lvItemId, lvSentiment);
	    
		Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
		if( lvAgent == null ) {
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION, 1504).toString());
			} catch( Exception e ) {}
			return;
		}
		
		// The sentiment is written before the report refresh so that updateVolumeReports sees the
		// new value. Note that the refresh is keyed by the tenantId parameter, while the write
		// uses the agent's tenant.
		Agents.setSentiment(lvAgent.getTenantId(), lvUsername, lvItemId, lvSentiment);
		
		SocialItems.updateVolumeReports(tenantId, lvItemId);
		
		try {
			session.getRemote().sendStringByFuture(AgentMessages.setSentimentSuccess(tenantId, fromEmail, lvItemId ).toString());
		} catch( Exception e ){}
	}
	
	public static JSONObject setSentimentSuccess( Long tenantId, String fromEmail, String pItemId ) {
		
		try {
			JSONObject lvSuccess = new JSONObject();
			lvSuccess.put("tenantId", tenantId);
			lvSuccess.put("email", fromEmail);
			lvSuccess.put("msgType", 1504);
			lvSuccess.put("status", ErrorCodes.GENERAL_SUCCESS);
			lvSuccess.put("itemId", pItemId);
			return lvSuccess;
		} catch( Exception e ) {}
		return null;
		
	}
	
	/**
	 * Flags an item as spam or not, refreshes the volume reports and, when the item's author can
	 * be found, recomputes that author's spam score.
	 */
	public static void handleSetSpam( Long tenantId, String fromEmail, JSONObject header, JSONObject body, Session session ) {
		
		LoggerI log = Log5jImp.getInstance();
		String lvUsername = "";
		String lvItemId = "";
		int lvSpam = 0;
		
		try {
			lvUsername = header.getString( "from");
			lvItemId = body.getString("itemId");
			lvSpam = body.getInt("spam");
		} catch( JSONException e ) {
			log.debug("handleSetSpam: Invalid Message");
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 1505).toString());
			} catch( Exception e2 ) {}
			
			return;
		}
		
		log.debug("handleSetSpam:   user [%s] lvItemId[%s] Spam [%d]", lvUsername, lvItemId, lvSpam);
	    
		Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
		if( lvAgent == null ) {
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION, 1505).toString());
			} catch( Exception e ) {}
			return;
		}
		
		// The order matters: the spam flag is stored first, then the report and the author score
		// are computed from the stored data.
		Agents.setSpam(lvAgent.getTenantId(), lvUsername, lvItemId, lvSpam);
		SocialItems.updateVolumeReports(tenantId, lvItemId);
		
		// When no author is found for the item the score update is skipped, and the client still
		// gets the success reply.
		String lvAuthor = Tenants.getAuthorFromItems(lvAgent.getTenantId(), lvItemId);
		if( lvAuthor != null ) {
			Tenants.updateAuthorSpamScore(lvAgent.getTenantId(), lvAuthor);
		}
		
		try {
			session.getRemote().sendStringByFuture(AgentMessages.setSpamSuccess(tenantId, fromEmail, lvItemId ).toString());
		} catch( Exception e ){}
	}
	
	
	public static JSONObject setSpamSuccess( Long tenantId, String fromEmail, String pItemId ) {
		
		try {
			JSONObject lvSuccess = new JSONObject();
			lvSuccess.put("tenantId", tenantId);
			lvSuccess.put("email", fromEmail);
			lvSuccess.put("msgType", 1505);
			lvSuccess.put("status", ErrorCodes.GENERAL_SUCCESS);
			lvSuccess.put("itemId", pItemId);
			return lvSuccess;
		} catch( Exception e ) {}
		return null;
		
	}
	
	/**
	 * Attaches a note to a social item for a given author. itemId, note and authorId are all
	 * required strings.
	 */
	public static void handleAddNote( Long tenantId, String fromEmail, JSONObject header, JSONObject body, Session session ) {
		
		LoggerI log = Log5jImp.getInstance();
		String lvUsername = "";
		String socialItemId = "";
		String note = "";
		String authorId = "";
		
		try {
			lvUsername = header.getString( "from");
			socialItemId = body.getString("itemId");
			note = body.getString("note");
			authorId = body.getString("authorId");
		} catch( JSONException e ) {
			log.debug("handleAddNote: Invalid Message");
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 1500).toString());
			} catch( Exception e2 ) {}
			return;
		}
		
		log.debug("handleAddNote:   user [%s] socialItemId[%s] authorId[%s]", lvUsername, socialItemId, authorId);
	    
		Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
		if( lvAgent == null ) {
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION, 1500).toString());
			} catch( Exception e ) {}
			return;
		}
		
		// The note is stored through the caller's Agent. The reply echoes the item as
		// "socialItemId", not "itemId".
		lvAgent.addNote(socialItemId, authorId, note);
		
		try {
			session.getRemote().sendStringByFuture(AgentMessages.addNoteSuccess(tenantId, fromEmail, socialItemId ).toString());
		} catch( Exception e ){}
	}
	
	
	public static JSONObject addNoteSuccess( Long tenantId, String fromEmail, String socialItemId ) {
		
		try {
			JSONObject lvSuccess = new JSONObject();
			lvSuccess.put("tenantId", tenantId);
			lvSuccess.put("email", fromEmail);
			lvSuccess.put("msgType", 1500);
			lvSuccess.put("status", ErrorCodes.GENERAL_SUCCESS);
			lvSuccess.put("socialItemId", socialItemId);
			return lvSuccess;
		} catch( Exception e ) {}
		return null;
	}
	
	/**
	 * Returns the assistance list produced by the caller's Agent as the body of a 1501 reply.
	 */
	public static void handleGetAssistance( Long tenantId, String fromEmail, JSONObject header, JSONObject body, Session session ) {
		
		LoggerI log = Log5jImp.getInstance();
		String lvUsername = "";
		
		try {
			lvUsername = header.getString( "from");
		} catch( JSONException e ) {
			log.debug("handleGetAssitance: Invalid Message");
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 1501).toString());
			} catch( Exception e2 ) {}
			
			return;
		}
				
		log.debug("handleGetAssitance:   user [%s]", lvUsername);
	    
		Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
		if( lvAgent == null ) {
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION, 1501).toString());
			} catch( Exception e ) {}
			return;
		}
		
		JSONArray lvItemsList = lvAgent.getAssistance();
		 
		try {
			session.getRemote().sendStringByFuture(AgentMessages.getAssitanceSuccess(tenantId, fromEmail, lvItemsList).toString());
		} catch( Exception e ){}
	}
	
	/**
	 * The reply for msgType 1501; the array from getAssistance becomes the body unchanged.
	 */
	public static JSONObject getAssitanceSuccess( Long tenantId, String fromEmail, JSONArray pItemsList ) {
		
		try {
			JSONObject lvSuccess = new JSONObject();
			lvSuccess.put("tenantId", tenantId);
			lvSuccess.put("email", fromEmail);
			lvSuccess.put("msgType", 1501);
			lvSuccess.put("status", ErrorCodes.GENERAL_SUCCESS);
			lvSuccess.put("body", pItemsList);
			return lvSuccess;
		} catch( Exception e ) {}
		return null;
		
	}
	
	/*
	 * @parameters.
	 * -- startId int (defaults to 0 when the message is incomplete)
	 * -- stopId int (defaults to 200 when the message is incomplete)
	 * 
	 */
	
	public static void handleGetItems( Long tenantId, String fromEmail, JSONObject header, JSONObject body, Session session ) {
		
		// Defaults match the comment above: the range 0 to 200, empty author and topic, no
		// location, and no parent or item filter.
		LoggerI log = Log5jImp.getInstance();
		String lvUsername = "";
		int lvStartId = 0;
		int lvStopId = 200;
		String authorId = "";
		String topicThreadId = "";
		String location = "";
		String parentId = null;
		String itemId = null;
		
		// "from", "startId" and "stopId" are required, but unlike most handlers a missing one does
		// not abort. Control jumps to the catch below and the request continues with defaults.
		try {
			lvUsername = header.getString( "from");
			lvStartId = body.getInt("startId");
			lvStopId = body.getInt("stopId");
			
			try {
				authorId = body.getString("authorId");
			} catch( Exception e1 ) {}
			
			try {
				topicThreadId = body.getString("topicThreadId");
			} catch( Exception e1 ) {}
			
			try {
				location = body.getString("location");
			} catch( Exception e1 ) {}
			
			try {
				parentId = body.getString("parentId");
			} catch( Exception e1 ) {}
			
			try {
				itemId = body.getString("itemId");
			} catch( Exception e1 ) {}
			
		} catch( JSONException e ) {
			// Because startId or stopId failed before the optional reads ran, location stays ""
			// and parentId and itemId stay null, so this path always fetches the live item list.
			// For example, a body with only "authorId" gives range 0 to 200 with author and topic
			// "-1".
			lvStartId = 0;
			lvStopId = 200;
			authorId = "-1";
			topicThreadId = "-1";
		}
		
		
		
		log.debug("handleGetItems:   user [%s] StartId [%d]  StopId [%d] authorId[%s] topicId[%s] location[%s]", lvUsername, lvStartId, lvStopId, authorId, topicThreadId, location);
	    
	    Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
	    if( lvAgent == null ) {
	    	try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION, 1100).toString());
			} catch( Exception e ) {}
			
			return;
	    }
	    
		try {
			// The comparison ignores case, so "History" and "HISTORY" also select the author
			// history view; any other value, including "", fetches the live item list.
			if( location.equalsIgnoreCase("history") ) {
				// Notes are loaded for the header user in the agent's tenant, while the
				// interactions below are searched with the tenantId parameter.
				JSONArray lvNotes = Tenants.getHistoryNotes(lvUsername, lvAgent.getTenantId(), authorId);
				
				List<Interaction> listOfInteractions = InteractionSearch.getItemOfAuthor( tenantId, authorId, topicThreadId);
				
				JSONObject lvItems;
				
				// A null search result is sent as an empty list with a total of 0, so the client
				// always gets a body.
				if( listOfInteractions == null ) {
					lvItems = lvAgent.itemsListJSON(0, new JSONArray() );
				} else {
					JSONArray jsonListOfInteractions = new JSONArray();
					for (Interaction currentInteraction : listOfInteractions) { 
						jsonListOfInteractions.put( currentInteraction.toJSON() );
					}
					// The total passed to itemsListJSON is the number of interactions found; for
					// example, three interactions give a total of 3 and an array of three entries.
					lvItems = lvAgent.itemsListJSON(listOfInteractions.size(), jsonListOfInteractions);
				}
				session.getRemote().sendStringByFuture(AgentMessages.iTemsSuccess(tenantId, fromEmail, lvItems, authorId, topicThreadId, location, lvNotes, parentId, itemId).toString());
				return;
			}
			
			log.debug("");
			log.debug(" -> handleGetItems: Getting items from Database user [%s]", lvUsername);
			log.debug("");
			 
			 // The live path forwards the start and stop range together with the author, topic and
			 // parent filters to the Agent, which builds the item list JSON.
			 JSONObject lvItems = lvAgent.getItems( session, lvStartId, lvStopId, authorId, topicThreadId, parentId);
			 
			 // Notes are null on this path, so under org.json's put semantics the reply has no
			 // "notes" key at all.
			 JSONObject lvResultJSON = AgentMessages.iTemsSuccess( tenantId, fromEmail, lvItems, authorId, topicThreadId, location, null, parentId, itemId );
			 
			 log.debug("");
			 log.debug(" handleGetItems: Getting items from Database user [%s] result[%s]", lvUsername, lvResultJSON.toString() );
			 log.debug("");
			 
			 session.getRemote().sendStringByFuture(lvResultJSON.toString());
			
		} catch( Exception e ){
			log.exception(e, "EXCEPTION:: getItems");
		}
	}
	
	/**
	 * The reply key for the topic thread is spelled "topidThreadId", and clients read it under
	 * that name. The parentId and itemId keys are added only when non-null, and a null notes list
	 * leaves "notes" out.
	 */
	public static JSONObject iTemsSuccess( Long tenantId, String fromEmail, JSONObject pItemsList, String authorId, String topidThreadId, String location, JSONArray pNotesList, String parentId, String itemId ) {
		
		try {
			JSONObject lvItemsSuccess = new JSONObject();
			lvItemsSuccess.put("tenantId", tenantId);
			lvItemsSuccess.put("email", fromEmail);
			lvItemsSuccess.put("msgType", 1100);
			lvItemsSuccess.put("status", ErrorCodes.GENERAL_SUCCESS);
			lvItemsSuccess.put("authorId", authorId);
			lvItemsSuccess.put("topidThreadId", topidThreadId);
			lvItemsSuccess.put("location", location);
			lvItemsSuccess.put("notes", pNotesList);
			lvItemsSuccess.put("body", pItemsList);
			
			if( parentId != null ) {
				lvItemsSuccess.put("parentId", parentId);
			}
			if ( itemId != null ) {
				lvItemsSuccess.put("itemId", itemId);
			}
			
			return lvItemsSuccess;
		} catch( Exception e ) {}
		return null;
		
	}
	
	/**
	 * Records a disposition for an item and, when "isClose" is 1, also releases the work tied to
	 * it by media type. "mediaType" is optional and defaults to 0.
	 */
	public static void handleSetDisposition( Long tenantId, String fromEmail, JSONObject header, JSONObject body, Session session ) {
		
		LoggerI log = Log5jImp.getInstance();
		String lvUsername = "";
		Long lvDispositionId = (long) 0;
		String lvItemId = "";
		int lvIsClosed = 0;
		int lvMediaType = 0;
		
		try {
			lvUsername = header.getString( "from");
			lvItemId = body.getString("itemId");
			lvDispositionId = body.getLong("dispositionId");
			lvIsClosed = body.getInt("isClose");
			try {
				lvMediaType = body.getInt("mediaType");
			} catch( Exception e1 ) {}
			
		} catch( JSONException e ) {
			log.debug("handleSetDisposition: Invalid Message");
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 1101).toString());
			} catch( Exception e2 ) {}
			
			return;
		}
		
		
		log.debug("handleSetDisposition:   user [%s] itemId [%s] dispositionId [%d] lvIsClosed[%d]", lvUsername, lvItemId, lvDispositionId, lvIsClosed);
	    
		Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
		if( lvAgent == null ) {
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION, 1101).toString());
			} catch( Exception e ) {}
			return;
		}
		
		// The disposition is stored first; the report refresh and the queue removal that follow
		// run whatever result it returns.
		int lvResult = lvAgent.setDisposition( session, lvItemId, lvDispositionId, lvIsClosed, lvMediaType);
		
		SocialItems.updateVolumeReports(tenantId, lvItemId);
		
		// The item is taken out of the auto push-back queue even when setDisposition failed.
		AutoPushBack.getInstance().removeItemFromQueue(lvItemId);
		
		try {
			// A successful disposition is broadcast to every agent of the tenant so that all item
			// lists update; a failure is reported only to the caller, with setDisposition's result
			// as the status.
			if( lvResult == ErrorCodes.GENERAL_SUCCESS ) {
				Agents.getInstance().sendMessageToAll( lvAgent.getTenantId(), AgentMessages.dispositionSuccess( lvItemId, lvDispositionId));
			} else {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, lvResult, 1101).toString());
			}
		} catch( Exception e ){}
		
		// The close handling runs after the reply and regardless of lvResult. Media types not
		// matched below (for example 1500 or 3000) change no count. A request without "mediaType"
		// keeps 0, which is below 1000 and so decrements the social count.
		if( lvIsClosed == 1 ) {
			log.debug( "Agent Disposition as closed  [%s] mediaType[%d]", lvItemId, lvMediaType);
			
			// media types below 1000 are social items, 2000 is email, 1000 and 1010 are chat sessions
			if( lvMediaType < 1000 ) {
				lvAgent.removeSocialCount();
			} else if( lvMediaType == 2000 ) {
				lvAgent.removeEmailCount();
			} else if( lvMediaType == 1000 || lvMediaType == 1010) {
				
				// If no live chat session has this item id, a simulated one is added and then read
				// back through getSession, so the close steps can still run for a chat the manager
				// no longer holds.
				ChatSession chatSession = ChatSessionsManager.getInstance().getChatSessionFromId(lvItemId);
				if( chatSession == null ) {
					ChatSessionsManager.getInstance().addSimulatedChatSession(tenantId, lvItemId);
					chatSession = ChatSessionsManager.getInstance().getSession(lvItemId);
				}
				
				// If even the simulated session cannot be read back, the method stops here, and
				// neither the chat count nor the remove broadcast is done.
				if( chatSession == null ) {
					return;
				}
				
				log.debug( "Agent Disposition as closed :  [%s] terminated[%d] ", lvItemId, chatSession.getWasTerminated());
				
				// The session is marked as dispositioned before it is terminated, so code that
				// reacts to the termination can see that the close came from a disposition.
				chatSession.setWasDisposionedOnly(1);
				
				// Response time is recorded in whole seconds, for example 5500 ms gives 5, with -1
				// as the last argument.
				AgentSettings.insertResponseTime(lvItemId, lvAgent.getTenantId(), System.currentTimeMillis()/1000, lvAgent.getId(), -1L);
				
				// The agent-side terminate runs only when the session is not already terminated
				// (getWasTerminated 0 or below), so a chat that the customer already ended is not
				// terminated twice.
				if( chatSession.getWasTerminated() <= 0 ) {
					HandleChatMessages.chatAgentTerminate(tenantId, lvAgent, lvItemId, chatSession);
				}
				
				log.debug( "Agent Disposition as closed :  [%s] sending remove item ", lvItemId );
				
				// A 18010 message with the item id is broadcast to all agents of the chat
				// session's tenant so that clients drop the chat item. Put failures are ignored,
				// and the message is then sent as far as it was built.
				JSONObject chatRemoveMsgJSON = new JSONObject();
				try {
					chatRemoveMsgJSON.put("msgType", 18010 );
					chatRemoveMsgJSON.put( "itemId", lvItemId);
				} catch( Exception e1 ) {};
				
				Agents.getInstance().sendMessageToAll(chatSession.getTenantId(), chatRemoveMsgJSON );
				
				// The chat count is decremented only when removeChatSession reports that it
				// removed the session; if it returns false, the agent's count stays as it is.
				if( ChatSessionsManager.getInstance().removeChatSession(lvItemId, chatSession.getTenantId(), false )) {
					lvAgent.removeChatCount();
				}
				
			}
		}
	}
	
	
	/**
	 * The broadcast form of the 1101 reply. It has no tenantId or email because it goes to every
	 * agent of the tenant, and the item and disposition ids are nested under "body".
	 */
	public static JSONObject dispositionSuccess( String itemId, Long dispositionId ) {
		
		try {
			JSONObject lvItemsSuccess = new JSONObject();
			lvItemsSuccess.put("msgType", 1101);
			lvItemsSuccess.put("status", ErrorCodes.GENERAL_SUCCESS);
			JSONObject lvDispositionBody = new JSONObject();
			lvDispositionBody.put("itemId", itemId);
			lvDispositionBody.put("dispositionId", dispositionId);
			lvItemsSuccess.put("body", lvDispositionBody);
			return lvItemsSuccess;
		} catch( Exception e ) {}
		return null;
	}
	
	/**
	 * Hands an item back by abandoning the caller's lock, telling all agents, passing email items
	 * to the ACD, and returning the incident to the queue server. "itemId" and "mediaType" are
	 * required; "groupId" is optional and defaults to -1.
	 */
	public static void handleTransferToGroup( Long tenantId, String fromEmail, JSONObject header, JSONObject body, Session session ) {
		
		LoggerI log = Log5jImp.getInstance();
		String lvUsername = "";
		String lvItemId = "";
		int lvMediaType = -1;
		Long lvGroupId = (long) -1;
		
		try {
			lvUsername = header.getString( "from");
			lvItemId = body.getString("itemId");
			lvMediaType = body.getInt("mediaType");
			try {
				lvGroupId = body.getLong("groupId");
			} catch( Exception e1 ) {}
			
		} catch( JSONException e ) {
			log.debug("handleTransferToGroup: Invalid Message");
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 1751).toString());
			} catch( Exception e2 ) {}
			
			return;
		}
		
		
		log.debug("handleTransferToGroup:   user [%s] itemId [%s] groupId[%s]", lvUsername, lvItemId, lvGroupId.toString());
	    
		Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
		if( lvAgent == null ) {
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION, 1751).toString());
			} catch( Exception e ) {}
			return;
		}
		
		// The lock is released first so that the broadcast that follows reports an item nobody
		// holds.
		lvAgent.setWorkByAbandon( session, lvItemId, lvMediaType );
		
		try {
			// The broadcast reuses the abandon reply, so clients handle a transfer to a group the
			// same way as a plain release of the item.
			Agents.getInstance().sendMessageToAll( lvAgent.getTenantId(), AgentMessages.workByAbandonSuccess(lvItemId));
			
			// Only media type 2000 is forwarded to the ACD here. When no "groupId" was sent, the
			// -1 default makes sendNewEmailToAID log and return without publishing.
			if( lvMediaType == 2000 ) {
				AgentMessages.sendNewEmailToAID(tenantId, lvItemId, lvGroupId, "");
			}
			
			// This runs after the broadcast and the ACD step in the same try, so an exception in
			// either of those skips it and is only logged.
			lvAgent.sendIncidentBackToQueueRightNowServer( lvItemId );
			
		} catch( Exception e ){
			log.exception(e, "EXCEPTION::handleTransferToGroup");
		}
	}
	
	/**
	 * Publishes a new-email ACD item for one group on the tenant's ACD message bus topic.
	 * Failures, including a null tenantId or groupId, are caught and only logged.
	 */
	public static void sendNewEmailToAID(Long tenantId, String itemId, Long groupId, String socialItemId ) {
		
		LoggerI log = Log5jImp.getInstance();
		
		try {
			
			log.debug( "Messaging::sendNewEmailToAID tenantId[%s] messageId[%s] groupId[%s]", tenantId.toString(), itemId, groupId.toString());
			
			// Group ids of 0 or below are rejected. For example, -1 from a transfer without
			// "groupId" is logged as an error and nothing is published.
			if( groupId <= 0 ) {
				log.error( "Messaging::sendNewEmailToAID tenantId[%s] messageId[%s] groupId[%s] NO GROUP ASSOCIATED TO EMAIL.  IGNORE AID", tenantId.toString(), itemId, groupId.toString());
				return;
			}
			
			JSONObject lvJSON = new JSONObject();
			lvJSON.put("msgType", 25001);
			lvJSON.put("itemId", itemId);
			// The start time is in whole seconds, for example 5500 ms gives 5.
			lvJSON.put("startTime", System.currentTimeMillis()/1000);
			// The ACD message uses media type 2 for this email item, not the 2000 code that client
			// requests use.
			lvJSON.put("mediaType", 2 );
			lvJSON.put("groupId", groupId);
			lvJSON.put("status", ACDItem.STATUS_NEW );
			lvJSON.put("socialItemId", socialItemId);
			
			// With no configured bus path the driver is built with its default constructor;
			// otherwise it is pointed at the configured path. A new driver is created on every
			// call.
			String lvMessageBusPath = StartupProperties.getInstance().getMessageBusPath();

			MessageBusDriver messageBus = null;
			if( lvMessageBusPath == null ) {
				messageBus = new MessageBusDriver(); 
			} else {
				messageBus = new MessageBusDriver(lvMessageBusPath);
			}
			
			// The topic is Messaging.ACD_MESSAGES followed by the tenant id, for example tenant 7
			// appends "7". The JSON is encoded with the platform default charset, because getBytes
			// is called without one.
			messageBus.PubSub().Broadcast().NonDurables().basicSend(Messaging.ACD_MESSAGES+tenantId, lvJSON.toString().getBytes());
		} catch( Exception e ) {
			log.exception(e, "Messaging::EXCEPTION sendNewEmailToAID");
		}
	}
	
	/**
	 * Moves an item to a named agent: locks it to the target, notifies the queue server,
	 * broadcasts the new lock, confirms to the caller, then sends the item to the target. All six
	 * body fields are required.
	 */
	public static void handleTransferToAgent( Long tenantId, String fromEmail, JSONObject header, JSONObject body, Session session ) {
		
		
		LoggerI log = Log5jImp.getInstance();
		String lvUsername = "";
		String lvItemId = "";
		String lvToEmailAddress = "";
		String lvToAgentName = "";
		Long lvToAgentId = (long)0;
		String lvSocialItemId = "";
		int lvMediaType = -1;
		
		try {
			lvUsername = header.getString( "from");
			lvItemId = body.getString("itemId");
			lvMediaType = body.getInt("mediaType");
			lvToEmailAddress = body.getString("toEmail");
			lvToAgentId = body.getLong("toAgentId");
			lvToAgentName = body.getString("toAgentName"); 
			lvSocialItemId = body.getString("socialItemId");
			
		} catch( JSONException e ) {
			log.debug("handleTransferToAgent: Invalid Message");
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 1752).toString());
			} catch( Exception e2 ) {}
			
			return;
		}
		
		
		log.debug("handleTransferToAgent:   user [%s] itemId [%s] toEmail [%s]", lvUsername, lvItemId, lvToEmailAddress);
	    
		Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
		if( lvAgent == null ) {
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION, 1752).toString());
			} catch( Exception e ) {}
			return;
		}
		
		// The static setWorkBy locks the item to the target agent's email and id with the flag
		// true, where handleSetWorkBy passes false for a self-lock. It uses the caller's tenant,
		// so the target is expected to be in the same tenant.
		Agent.setWorkBy(lvAgent.getTenantId(), lvItemId, lvToEmailAddress, lvToAgentId, true, lvMediaType );
		
		// The queue server assignment is keyed by the item id together with the social item id
		// from the request.
		lvAgent.assignItemToRightNowServer(lvItemId, lvSocialItemId );
		
		try {
			// Every agent of the tenant learns the new owner, with the target's name shown as the
			// lock holder.
			Agents.getInstance().sendMessageToAll( lvAgent.getTenantId(), AgentMessages.workBySuccess( lvItemId, lvToAgentId, lvToAgentName ));
			
			// confirmation back to the transferring agent
			JSONObject lvSuccessBack = new JSONObject();
			lvSuccessBack.put("tenantId", tenantId);
			lvSuccessBack.put("email", lvAgent.getEmail());
			lvSuccessBack.put("itemId", lvItemId);
			lvSuccessBack.put("msgType", 1752);
			// The confirmation carries the fixed status 18000 rather than GENERAL_SUCCESS, and the
			// caller's own email, not fromEmail.
			lvSuccessBack.put("status", 18000);
			
			session.getRemote().sendStringByFuture(lvSuccessBack.toString());
				
			// notification with the item for the receiving agent
			JSONObject lvSuccess = new JSONObject();
			lvSuccess.put("itemId", lvItemId);
			lvSuccess.put("msgType", 1753);
			lvSuccess.put("status", 18000);
			// The display name is built from the transferring agent's first and last name with one
			// space; for example "Ann" and "Lee" give "Ann Lee".
			lvSuccess.put("name", lvAgent.getFname() + " " + lvAgent.getLname() );
			lvSuccess.put("email", lvAgent.getEmail());
			
			// Fetches items 1 to 200 with the social item id as the last filter argument and keeps
			// only the first entry of "items". If none are found, get(0) throws, the exception is
			// logged and the target gets nothing, although the broadcast and the caller's
			// confirmation have already gone out.
			JSONObject lvItems = lvAgent.getItems( session, 1, 200, null, null, lvSocialItemId );
			JSONArray arrayBodyJSON = new JSONArray();
			arrayBodyJSON.put( lvItems.getJSONArray("items").get(0) );
			lvSuccess.put("body", arrayBodyJSON );
				
			// The item is delivered to the target agent by email within the tenantId parameter's
			// tenant, not by session.
			Agents.getInstance().sendMessageTo(tenantId, lvToEmailAddress, lvSuccess);
			
		} catch( Exception e ){
			log.exception(e, "EXCEPTION:: handleTransferToAgent");
		}
	}
	
	/**
	 * Locks an item to the calling agent. "itemId" is required and "mediaType" is optional,
	 * defaulting to -1.
	 */
	public static void handleSetWorkBy( Long tenantId, String fromEmail, JSONObject header, JSONObject body, Session session ) {
		
		LoggerI log = Log5jImp.getInstance();
		String lvUsername = "";
		String lvItemId = "";
		int lvMediaType = -1;
		
		try {
			lvUsername = header.getString( "from");
			lvItemId = body.getString("itemId");
			try {
				lvMediaType = body.getInt("mediaType");
			} catch( Exception e ) {}
			
		} catch( JSONException e ) {
			log.debug("handleSetWorkBy: Invalid Message");
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 1102).toString());
			} catch( Exception e2 ) {}
			
			return;
		}
		
		
		log.debug("handleSetWorkBy:   user [%s] itemId [%s]", lvUsername, lvItemId);
	    
		Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
		if( lvAgent == null ) {
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION, 1102).toString());
			} catch( Exception e ) {}
			return;
		}
		
		// The lock uses the caller's own email and id with the flag false; its result picks
		// between the broadcast and the error handling below.
		int lvResult = Agent.setWorkBy( lvAgent.getTenantId(), lvItemId, lvAgent.getEmail(), lvAgent.getId(), false, lvMediaType);
		
		try {
			if( lvResult == ErrorCodes.GENERAL_SUCCESS ) {
				// On success every agent of the tenant is told who now works the item, using the
				// caller's full name as the lock name.
				Agents.getInstance().sendMessageToAll( lvAgent.getTenantId(), AgentMessages.workBySuccess( lvItemId, lvAgent.getId(), lvAgent.getFname() + " " + lvAgent.getLname() ));
				try {
					// A terminated-status ACD item for this item id, with group -1 and the current
					// time in seconds, is sent to the ACD. Failures there are ignored, so they
					// never change the reply already sent.
					ACDItem lvItem = new ACDItem( lvItemId, System.currentTimeMillis()/1000, ACDItem.getACDMediaType(lvMediaType), -1L, ACDItem.STATUS_TERMINATED, "" );
									
					Messaging.getInstance().sendACDMessage( lvAgent.getTenantId(), lvItem.toJSON().toString());
				} catch( Exception IGNORE ) {}
			} else {
				// item already locked by someone: nothing to report
				long lvAgentId = lvAgent.getWorkBy(session, lvItemId);
				// For example, if getWorkBy returns 42 the caller gets no reply at all; only 0 or
				// a negative owner id leads to the error reply with setWorkBy's result.
				if( lvAgentId > 0 ) {
					return;
				}
				
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, lvResult, 1102).toString());
			} 
		} catch( Exception e ){}
	}
	
	
	/**
	 * The broadcast form of the 1102 reply: the item, the owner's numeric id as "workById" and the
	 * display name as "lockByName", nested under "body".
	 */
	public static JSONObject workBySuccess( String itemId, Long pUserId, String name ) {
		
		try {
			JSONObject lvItemsSuccess = new JSONObject();
			lvItemsSuccess.put("msgType", 1102);
			lvItemsSuccess.put("status", ErrorCodes.GENERAL_SUCCESS);
			JSONObject lvWorkByBody = new JSONObject();
			lvWorkByBody.put("itemId", itemId);
			lvWorkByBody.put("workById", pUserId);
			lvWorkByBody.put("lockByName", name );
			
			lvItemsSuccess.put("body", lvWorkByBody);
			return lvItemsSuccess;
		} catch( Exception e ) {}
		return null;
	}
	
	/**
	 * Releases the caller's lock on an item. "itemId" is required and "mediaType" is optional,
	 * defaulting to -1.
	 */
	public static void handleSetWorkByAbandon( Long tenantId, String fromEmail, JSONObject header, JSONObject body, Session session ) {
		
		LoggerI log = Log5jImp.getInstance();
		String lvUsername = "";
		String lvItemId = "";
		int lvMediaType = -1;
		
		try {
			lvUsername = header.getString( "from");
			lvItemId = body.getString("itemId");
			try {
				lvMediaType = body.getInt("mediaType");
			} catch( Exception e ) {}
			
		} catch( JSONException e ) {
			log.debug("handleSetWorkByAbandon: Invalid Message");
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 1103).toString());
			} catch( Exception e2 ) {}
			
			return;
		}
		
		
		log.debug("handleSetWorkByAbandon:   user [%s] itemId [%s]", lvUsername, lvItemId);
	    
		Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
		if( lvAgent == null ) {
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION, 1103).toString());
			} catch( Exception e ) {}
			return;
		}
		
		// Unlike handleTransferToGroup, the result decides between broadcasting the release and
		// replying with an error.
		int lvResult = lvAgent.setWorkByAbandon( session, lvItemId, lvMediaType );
		
		try {
			if( lvResult == ErrorCodes.GENERAL_SUCCESS ) {
				Agents.getInstance().sendMessageToAll( lvAgent.getTenantId(), AgentMessages.workByAbandonSuccess(lvItemId));
			} else {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, lvResult, 1103).toString());
			} 
		} catch( Exception e ){}
	}
	
	
	/**
	 * Marks the item as unowned by sending "workById" as the string "0", while workBySuccess sends
	 * a numeric id, so clients compare the two differently.
	 */
	public static JSONObject workByAbandonSuccess( String itemId ) {
		
		try {
			JSONObject lvItemsSuccess = new JSONObject();
			lvItemsSuccess.put("msgType", 1103);
			lvItemsSuccess.put("status", ErrorCodes.GENERAL_SUCCESS);
			JSONObject lvWorkByBody = new JSONObject();
			lvWorkByBody.put("itemId", itemId);
			lvWorkByBody.put("workById", "0");
			
			lvItemsSuccess.put("body", lvWorkByBody);
			return lvItemsSuccess;
		} catch( Exception e ) {}
		return null;
	}
	
	/**
	 * Sends an agent's reply to an item, with optional recipients, attachments and author details.
	 * Seven body fields are required; the rest fall back to "" or null.
	 */
	public static void handleItemReply( Long tenantId, String fromEmail, JSONObject header, JSONObject body, Session session ) {
		
		LoggerI log = Log5jImp.getInstance();
		String lvUsername = "";
		String lvItemId = "";
		// The placeholder is always overwritten because "socialItemId" is required below; a
		// request without it never gets past the outer catch.
		String lvSocialItemId = "NOT USED";
		String lvReplyMsg = "";
		String lvAuthorHandle = "";
		int lvMediaType = -1;
		Long lvProfileId = (long)-1;
		String lvURL = "";
		String lvAuthorName = "";
		int lvSubmitType = 0;
		String title = "";
		String containerId = "";
		String parentId = null;
		String authorId = null;
		String authorEmail = null;
		String filenames = null;
		JSONArray listOfAttachments = null;
		String ccAddresses = null;
		String bccAddresses = null;
		
		// Required are from, itemId, replyMsg, mediaType, profileId, socialItemId and submitType.
		// A missing one returns error 1104 before the session lookup.
		try {
			lvUsername = header.getString( "from");
			lvItemId = body.getString("itemId");
			lvReplyMsg = body.getString("replyMsg");
			lvMediaType = body.getInt("mediaType");
			lvProfileId = body.getLong("profileId");
			lvSocialItemId = body.getString("socialItemId");
			lvSubmitType = body.getInt("submitType");
			
			try {
				lvURL = body.getString("url");
			} catch( Exception e1 ) {
				lvURL = "";
			}
			
			try {
				lvAuthorHandle = body.getString("authorHandle");
			} catch( Exception e1 ) {}
			
			try {
				lvAuthorName = body.getString("authorName");
			} catch( Exception e1 ) {}
			
			try {
				title = body.getString("title");
			} catch( Exception e1 ) {}
			
			try {
				// The container id is read from the key "telligentId".
				containerId = body.getString("telligentId");
			} catch( Exception e1 ) {}
			
			try {
				parentId = body.getString("parentId");
			} catch( Exception e1 ) {
				parentId = null;
			}
			
			try {
				authorId = body.getString("authorId");
			} catch( Exception e1 ) {
				authorId = null;
			}
			
			try {
				authorEmail = body.getString("authorEmail");
			} catch( Exception e1 ) {
				authorEmail = null;
			}
			
			try {
				// "filenames" holds a JSON array encoded as a string. For example,
				// "[\"a.png\",\"b.pdf\"]" becomes a two-element list. If the string does not
				// parse, filenames becomes null and listOfAttachments stays null, so the reply
				// goes out without attachments rather than failing.
				filenames = body.getString("filenames");
				if( filenames != null ) {
					listOfAttachments = new JSONArray(filenames);
				}
			} catch( Exception e1 ) {
				filenames = null;
			}
			
			try {
				ccAddresses = body.getString("ccAddresses");
			} catch( Exception e1 ) {
				ccAddresses = null;
			}
			
			try {
				bccAddresses = body.getString("bccAddresses");
			} catch( Exception e1 ) {
				bccAddresses = null;
			}
			
		} catch( JSONException e ) {
			log.debug("handleItemReply: Invalid Message");
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 1104).toString());
			} catch( Exception e2 ) {}
			
			return;
		}
		
		
		// The whole body is logged, including the reply text and the addresses.
		log.debug("handleItemReply:   body [%s] ", body.toString());
	    
		Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
		if( lvAgent == null ) {
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION, 1104).toString());
			} catch( Exception e ) {}
			return;
		}
		
		// All gathered fields go to the Agent in one call; its result code and getLastReplyError
		// decide the reply below.
		int lvResult = lvAgent.itemReply( session, lvItemId, lvReplyMsg, lvAuthorHandle, lvMediaType, lvProfileId, lvSocialItemId, lvURL, lvSubmitType, lvAuthorName, containerId, title, parentId, authorId, authorEmail, listOfAttachments, ccAddresses, bccAddresses );
		
		try {
			
			
			if( lvResult == ErrorCodes.GENERAL_SUCCESS ) {
				log.debug("handleItemReply:   SUCCESS sending back to agent msg [%s] [%s]", lvAgent.getLastReplyError(),  AgentMessages.itemReplySuccess(tenantId, fromEmail, lvItemId, lvAgent.getLastReplyError()).toString());
				// Even a successful reply carries the agent's last reply error text in "errorMsg",
				// so a success can still include a message for the client to show.
				String msgToSend = AgentMessages.itemReplySuccess(tenantId, fromEmail, lvItemId, lvAgent.getLastReplyError()).toString();
				session.getRemote().sendStringByFuture(msgToSend);
				return;
			} else {
				log.debug("handleItemReply:   ERROR sending back to agent [%s] ", lvAgent.getLastReplyError().toString());
				// The failure reply carries itemReply's result code as the status and the agent's
				// error text, using msgType 1104.
				session.getRemote().sendStringByFuture(AgentMessages.replyError(tenantId, fromEmail, lvResult, 1104, lvAgent.getLastReplyError()).toString());
			} 
		} catch( Exception e ){
			log.exception(e, "EXCEPTION::handleItemReply");
		}
	}
	
	/**
	 * Sends a new email started by the agent, with no existing item. Only from, emailBody and
	 * profileId are required; recipients, attachments and author fields are optional.
	 */
	public static void handleAgentSubmitEmail( Long tenantId, String fromEmail, JSONObject header, JSONObject body, Session session ) {
		
		LoggerI log = Log5jImp.getInstance();
		String lvUsername = "";
		String lvReplyMsg = "";
		String lvAuthorHandle = "";
		Long lvProfileId = (long)-1;
		String lvAuthorName = "";
		String title = "";
		String parentId = null;
		String authorId = null;
		String toAddresses = null;
		String filenames = null;
		JSONArray listOfAttachments = null;
		String ccAddresses = null;
		String bccAddresses = null;
		
		try {
			lvUsername = header.getString( "from");
			lvReplyMsg = body.getString("emailBody");
			lvProfileId = body.getLong("profileId");
			
			try {
				lvAuthorHandle = body.getString("authorHandle");
			} catch( Exception e1 ) {}
			
			try {
				lvAuthorName = body.getString("authorName");
			} catch( Exception e1 ) {}
			
			try {
				title = body.getString("title");
			} catch( Exception e1 ) {}
			
			try {
				authorId = body.getString("authorId");
			} catch( Exception e1 ) {
				authorId = null;
			}
			
			try {
				toAddresses = body.getString("toAddresses");
			} catch( Exception e1 ) {
				toAddresses = null;
			}
			
			try {
				// Attachments use the same JSON-array-in-a-string format as handleItemReply; a
				// parse failure leaves listOfAttachments null.
				filenames = body.getString("filenames");
				if( filenames != null ) {
					listOfAttachments = new JSONArray(filenames);
				}
			} catch( Exception e1 ) {
				filenames = null;
			}
			
			try {
				ccAddresses = body.getString("ccAddresses");
			} catch( Exception e1 ) {
				ccAddresses = null;
			}
			
			try {
				bccAddresses = body.getString("bccAddresses");
			} catch( Exception e1 ) {
				bccAddresses = null;
			}
			
			
		} catch( JSONException e ) {
			log.debug("handleAgentSubmitEmail: Invalid Message");
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 1123).toString());
			} catch( Exception e2 ) {}
			
			return;
		}
		
		
		log.debug("handleAgentSubmitEmail:   body [%s] ", body.toString());
	    
		Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
		if( lvAgent == null ) {
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION, 1123).toString());
			} catch( Exception e ) {}
			return;
		}
		
		// The interaction id is generated here, before the email is submitted, so the client can
		// learn the new item's id from the reply body.
		String lvInteractionId = java.util.UUID.randomUUID().toString();
		
		int lvResult = lvAgent.submitEmail( lvInteractionId, lvReplyMsg, lvProfileId, lvAuthorName, title, toAddresses, listOfAttachments, ccAddresses, bccAddresses, authorId );
		
		try {
			
			
			if( lvResult == ErrorCodes.GENERAL_SUCCESS ) {
				log.debug("handleAgentSubmitEmail:   SUCCESS sending back to agent");
				
				// The generated id is returned as body.itemId, together with the agent's last
				// reply error text.
				session.getRemote().sendStringByFuture(AgentMessages.submitEmailSuccess(tenantId, fromEmail, lvInteractionId, lvAgent.getLastReplyError()).toString());
				
				return;
			} else {
				log.debug("handleAgentSubmitEmail:   ERROR sending back to agent [%s] ", lvAgent.getLastReplyError().toString());
				session.getRemote().sendStringByFuture(AgentMessages.replyError(tenantId, fromEmail, lvResult, 1123, lvAgent.getLastReplyError()).toString());
			} 
		} catch( Exception e ){
			log.exception(e, "EXCEPTION::handleAgentSubmitEmail");
		}
	}
	
	/**
	 * The 1104 success reply. The item id is nested under "body", and errorMsg is dropped from the
	 * object when it is null.
	 */
	private static JSONObject itemReplySuccess( Long tenantId, String fromEmail, String itemId, String errorMsg ) {
		
		try {
			JSONObject lvSuccess = new JSONObject();
			lvSuccess.put("tenantId", tenantId);
			lvSuccess.put("email", fromEmail);
			lvSuccess.put("msgType", 1104);
			lvSuccess.put("status", ErrorCodes.GENERAL_SUCCESS);
			lvSuccess.put("errorMsg", errorMsg);
			
			JSONObject lvItemReply = new JSONObject();
			lvItemReply.put("itemId", itemId);
			lvSuccess.put("body", lvItemReply);
			
			return lvSuccess;
		} catch( Exception e ) {}
		return null;
		
	}
	
	/**
	 * The 1123 success reply, the same shape as itemReplySuccess; here the body's itemId is the
	 * interaction id generated by handleAgentSubmitEmail.
	 */
	private static JSONObject submitEmailSuccess( Long tenantId, String fromEmail, String itemId, String errorMsg ) {
		
		try {
			JSONObject lvSuccess = new JSONObject();
			lvSuccess.put("tenantId", tenantId);
			lvSuccess.put("email", fromEmail);
			lvSuccess.put("msgType", 1123);
			lvSuccess.put("status", ErrorCodes.GENERAL_SUCCESS);
			lvSuccess.put("errorMsg", errorMsg);
			
			JSONObject lvItemReply = new JSONObject();
			lvItemReply.put("itemId", itemId);
			lvSuccess.put("body", lvItemReply);
			
			return lvSuccess;
		} catch( Exception e ) {}
		return null;
		
	}
	
	/**
	 * Returns the dispositions that the caller's Agent lists, as the body of a 1105 reply.
	 */
	public static void handleGetDispositions( Long tenantId, String fromEmail, JSONObject header, JSONObject body, Session session ) {
		
		LoggerI log = Log5jImp.getInstance();
		String lvUsername = "";
		
		try {
			lvUsername = header.getString( "from");
		} catch( JSONException e ) {
			log.debug("handleGetDispositions: Invalid Message");
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 1105).toString());
			} catch( Exception e2 ) {}
			
			return;
		}
			
		
		log.debug("handleGetDispositions:   user [%s] ", lvUsername);
	    
		Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
		if( lvAgent == null ) {
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION, 1105).toString());
			} catch( Exception e ) {}
			return;
		}
		
		
		JSONArray lvListOfDispositions = lvAgent.getDispositions();
		 
		try {
			session.getRemote().sendStringByFuture(AgentMessages.getDispositionsSuccess(tenantId, fromEmail, lvListOfDispositions).toString());
		} catch( Exception e ){}
	}
	
	public static JSONObject getDispositionsSuccess( Long tenantId, String fromEmail, JSONArray pItemsList ) {
		
		try {
			JSONObject lvSuccess = new JSONObject();
			lvSuccess.put("tenantId", tenantId);
			lvSuccess.put("email", fromEmail);
			lvSuccess.put("msgType", 1105);
			lvSuccess.put("status", ErrorCodes.GENERAL_SUCCESS);
			lvSuccess.put("body", pItemsList);
			return lvSuccess;
		} catch( Exception e ) {}
		return null;
		
	}
	
	
	/**
	 * Replaces the settings of the caller or of the user named in "username". The numeric filters
	 * and flags are required; the lock, user id, autolock, sort and ACD values are read with
	 * defaults, and the six list filters arrive as JSON strings.
	 */
	public static void handleSetSettings( Long tenantId, String fromEmail, JSONObject header, JSONObject body, Session session ) {
		
		LoggerI log = Log5jImp.getInstance();
		String lvUsername = "";
		boolean isFIFO = true; 
		Long dateRangeStart = (long)0;
		Long dateRangeEnd = (long)0;
		Long profileId = (long)-1;
		int refreshRate = 0;
		Long dispositionId = (long)-1;
		int isSpam = -1;
		int isSentiment = -2;
		long clusterId = -1;
		int priority = -1;
		int includeMine = 1;
		String userEmail = null; 
		Long lockByUserId = (long) -1;
		Long lockByDate = (long) -1;
		Long forUserId = (long) -1;
		int autoLock = 1;
		int sortInfluence = 0;
		
		JSONArray dispositions = new JSONArray();
		JSONArray clusters = new JSONArray();
		JSONArray profiles = new JSONArray();
		JSONArray spams = new JSONArray();
		JSONArray priorities = new JSONArray();
		JSONArray sentiments = new JSONArray();
		
		int chatACDtype = AgentSettings.ACD_CHERRY_PICKING;
		int emailACDtype = AgentSettings.ACD_CHERRY_PICKING;
		int socialACDtype = AgentSettings.ACD_CHERRY_PICKING;
		
		try {
			lvUsername = header.getString( "from");
			// Twelve fields from "from" to "includeMine" use throwing getters, so any one missing
			// returns error 1004 and nothing is changed.
			isFIFO = body.getBoolean("isFIFO");
			dateRangeStart = body.getLong("dateRangeStart");
			dateRangeEnd = body.getLong("dateRangeEnd");
			profileId = body.getLong("profileId");
			refreshRate = body.getInt("refreshRate");
			dispositionId = body.getLong("dispositionId");
			clusterId = body.getLong("clusterId");
			isSpam = body.getInt("isSpam");
			isSentiment = body.getInt("isSentiment");
			priority = body.getInt("priority");
			includeMine = body.getInt("includeMine");
			
			try {
				userEmail = body.getString("username");
			} catch( Exception IGNORE ) {}
			// optLong and optInt never throw. For example, a body without "lockByUserId" keeps -1,
			// and one without "autoLock" keeps 1.
			lockByUserId = body.optLong("lockByUserId", lockByUserId);
			lockByDate = body.optLong("lockByDate", lockByDate);
			forUserId = body.optLong("userId", forUserId);
			autoLock = body.optInt("autoLock", autoLock);
			sortInfluence = body.optInt("sortInfluence", sortInfluence);
			
			// Each list goes through arrayFromString, which returns an empty array instead of
			// throwing, so a missing or malformed list clears that filter rather than rejecting
			// the request.
			dispositions = arrayFromString( body, "dispositions", log );
			clusters = arrayFromString( body, "clusters", log );
			profiles = arrayFromString( body, "profiles", log );
			spams = arrayFromString( body, "spams", log );
			priorities = arrayFromString( body, "priorities", log );
			sentiments = arrayFromString( body, "sentiments", log );
			
			// The three ACD modes fall back to ACD_CHERRY_PICKING when absent.
			chatACDtype = body.optInt("chatACDType", chatACDtype);
			emailACDtype = body.optInt("emailACDType", emailACDtype);
			socialACDtype = body.optInt("socialACDType", socialACDtype);
		} catch( JSONException e ) {
			log.debug("handleSetSettings: Invalid Message");
			
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 1004).toString());
			} catch( Exception e2 ) {}
			
			return;
		}
		
		// Without "username" the settings apply to the header user, so a client sets its own
		// settings by leaving the key out.
		if( userEmail == null ) {
			userEmail = lvUsername;
		}
		
		log.debug("handleSetSettings:   user [%s] priority[%d]", userEmail, priority);
	    
		Agent lvCurrentAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
		if( lvCurrentAgent == null ) {
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION, 1004).toString());
			} catch( Exception e ) {}
			return;
		}
		
		// The target is searched by name in the caller's tenant. If it is not in memory, a
		// temporary Agent is built with forUserId, so the settings can still be saved for a user
		// who is not logged in.
		Agent lvAgent = Agents.getInstance().getAgent( lvCurrentAgent.getTenantId(), userEmail);
		if(lvAgent == null ) {
			lvAgent = new Agent(userEmail);
			lvAgent.setTenantId(lvCurrentAgent.getTenantId());
			lvAgent.setEmail(userEmail);
			lvAgent.setId(forUserId);
		}
		
		// A new AgentSettings is filled from the request alone, with nothing merged from the old
		// settings, so every field not sent takes the default declared at the top of this method.
		AgentSettings lvSettings = new AgentSettings();
		lvSettings.setFIFO(isFIFO);
		lvSettings.setDispositionId(dispositionId);
		lvSettings.setClusterId(clusterId);
		lvSettings.setIsSpam(isSpam);
		lvSettings.setIsSentiment(isSentiment);
		lvSettings.setPriority(priority);
		lvSettings.setDateRangeStart(dateRangeStart);
		lvSettings.setDateRangeEnd(dateRangeEnd);
		lvSettings.setProfileId(profileId);
		lvSettings.setRefreshRate(refreshRate);
		lvSettings.setIncludeMine(includeMine);
		lvSettings.setUsername(userEmail);
		lvSettings.setLockByDate(lockByDate);
		lvSettings.setLockByUserId(lockByUserId);
		// The user id comes from the resolved Agent, which is the stored id for a user in memory
		// and the body's "userId" (or -1) for a temporary one.
		lvSettings.setUserId(lvAgent.getId());
		lvSettings.setAutoLock(autoLock);
		lvSettings.setSortInfluence(sortInfluence);
		lvSettings.setDispositions(dispositions);
		lvSettings.setClusters(clusters);
		lvSettings.setProfiles(profiles);
		lvSettings.setSpams(spams);
		lvSettings.setPriorities(priorities);
		lvSettings.setSentiments(sentiments);
		
		lvSettings.setChatACDtype(chatACDtype);
		lvSettings.setEmailACDtype(emailACDtype);
		lvSettings.setSocialACDtype(socialACDtype);
		
		
		// setSettings on the Agent applies the new object; the reply does not echo the settings
		// back.
		lvAgent.setSettings( lvSettings );
		
		try {
			session.getRemote().sendStringByFuture(AgentMessages.setSettingSuccess(tenantId, fromEmail, lvAgent).toString());
		} catch( Exception e ) {}
	}
	
	/**
	 * The JSON array that body holds as a string under key; an empty array, with the exception
	 * logged, when it is missing or not an array.
	 */
	private static JSONArray arrayFromString( JSONObject body, String key, LoggerI log ) {
		// For example, a body holding "clusters":"[3,5]" returns the array [3,5], while a body
		// without "clusters" logs the exception and returns [].
		try {
			return new JSONArray( body.getString(key) );
		} catch( Exception e ) {
			log.exception(e, "EXCEPTION::");
			return new JSONArray();
		}
	}
	
	/**
	 * The 1004 reply has no body; the client learns only that the settings were accepted.
	 */
	public static JSONObject setSettingSuccess( Long tenantId, String fromEmail, Agent pAgent ) {
		
		try {
			JSONObject lvSuccess = new JSONObject();
			lvSuccess.put("tenantId", tenantId);
			lvSuccess.put("email", fromEmail);
			lvSuccess.put("msgType", 1004);
			lvSuccess.put("status", ErrorCodes.GENERAL_SUCCESS);
			
			return lvSuccess;
		} catch( Exception e ) {}
		return null;
		
	}
	
	/**
	 * Returns the user list of a tenant. It does not look the caller up by session, so it answers
	 * without a registered agent, and the body is not read.
	 */
	public static void handleGetUsers( Long tenantId, String fromEmail, JSONObject header, JSONObject body, Session session ) {
		
		LoggerI log = Log5jImp.getInstance();
		String lvTenantName = "";
		
		try {
			lvTenantName = header.getString( "from");
		} catch( JSONException e ) {
			log.debug("handleGetUsers: Invalid Message");
			
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 1601).toString());
			} catch( Exception e2 ) {}
			
			return;
		}
		
		
		// getUsers takes the tenant's name, not the agent's email of the header
		Agent lvAgent = Agents.getInstance().getAgent(tenantId, lvTenantName);
		// When no agent is found for the header name, the tenant name becomes null and is passed
		// to getUsers as null.
		lvTenantName = (lvAgent == null) ? null : lvAgent.getTenantName();
		
		log.debug("handleGetUsers:   tenant [%s] ", lvTenantName);
	        
		JSONArray lvListOfUsers = Tenants.getUsers(lvTenantName);
		 
		try {
			session.getRemote().sendStringByFuture(AgentMessages.getUsersSuccess(tenantId, fromEmail, lvListOfUsers).toString());
		} catch( Exception e ){}
	}
	
	/**
	 * Returns the status of the users listed in the body's "users" array. Every step is in one
	 * try; a missing key or any exception falls through to the GENERAL_ERROR reply after the
	 * block.
	 */
	public static void handleGetAgentsStatus( Long tenantId, String fromEmail, JSONObject header, JSONObject body, Session session ) {
		
		LoggerI log = Log5jImp.getInstance();
		String lvFrom = "";
		JSONArray agentsJSON = null;
		try {
			lvFrom = header.getString("from");
			agentsJSON = body.getJSONArray("users");
			
			Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
			if( lvAgent == null ) {
				try {
					session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION, 2301 ).toString());
				} catch( Exception IGNORE ) {}
				return;
			}
			
			log.debug("handleGetAgentsStatus:   agents [%s] ", agentsJSON.toString());
	        
			// The statuses are looked up in the agent's stored tenant for exactly the entries the
			// client sent.
			JSONArray lvListOfUsers = Tenants.getUsersStatus(lvAgent.getTenantId(), agentsJSON);
			
			// { header: { from: <string> }, body: { users: [] } }
			
			JSONObject lvResJSON = new JSONObject();
			
			lvResJSON.put("tenantId", tenantId);
			lvResJSON.put("email", fromEmail);
			lvResJSON.put("msgType", 2301 );
			lvResJSON.put("status", ErrorCodes.GENERAL_SUCCESS);
			lvResJSON.put("users", lvListOfUsers );
			
			session.getRemote().sendStringByFuture(lvResJSON.toString());
			
			// The return skips the error reply below, which is reached only when the try threw.
			return;
		}  catch( Exception e ) {
			
		}
		
		try {
			session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 2301 ).toString());
		} catch( Exception IGNORE ) {}
		
	}
	
	/**
	 * The 1601 reply for handleGetUsers, with the user array as body.
	 */
	public static JSONObject getUsersSuccess( Long tenantId, String fromEmail, JSONArray pItemsList ) {
		
		try {
			JSONObject lvSuccess = new JSONObject();
			lvSuccess.put("tenantId", tenantId);
			lvSuccess.put("email", fromEmail);
			lvSuccess.put("msgType", 1601);
			lvSuccess.put("status", ErrorCodes.GENERAL_SUCCESS);
			lvSuccess.put("body", pItemsList);
			return lvSuccess;
		} catch( Exception e ) {}
		return null;
		
	}
	
	/**
	 * Returns the caller's groups, read from the database through the Agent, as a 1603 reply.
	 */
	public static void handleGetAgentGroups( Long tenantId, String fromEmail, JSONObject header, JSONObject body, Session session ) {
			
		LoggerI log = Log5jImp.getInstance();
		String lvUsername = "";
		
		try {
			lvUsername = header.getString( "from");
		} catch( JSONException e ) {
			log.debug("handleGetAgentGroups: Invalid Message");
			
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 1603).toString());
			} catch( Exception e2 ) {}
			
			return;
		}
		
		log.debug("handleGetAgentGroups:   user [%s] ", lvUsername);
	    
		Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
		if( lvAgent == null ) {
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION, 1603).toString());
			} catch( Exception e ) {}
			return;
		}
		
		JSONArray lvGroupsArray = lvAgent.getGroupsFromDatabase();
		
		
		try {
			session.getRemote().sendStringByFuture(AgentMessages.getGroupsSuccess(tenantId, fromEmail, lvGroupsArray ).toString());
		} catch( Exception e ){}
		
	}
	
	/**
	 * Returns every group of the caller's tenant. A null list from GroupManager gives an empty
	 * array, and the reply is built inline with msgType 1750.
	 */
	public static void handleGetTenantGroups( Long tenantId, String fromEmail, JSONObject header, JSONObject body, Session session ) {
		
		LoggerI log = Log5jImp.getInstance();
		String lvUsername = "";
		
		try {
			lvUsername = header.getString( "from");
		} catch( JSONException e ) {
			log.debug("handleGetTenantGroups: Invalid Message");
			
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 1750).toString());
			} catch( Exception e2 ) {}
			
			return;
		}
			
		
		log.debug("handleGetTenantGroups:   user [%s] ", lvUsername);
	    
		Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
		if( lvAgent == null ) {
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION, 1750).toString());
			} catch( Exception e ) {}
			
			return;
		}
		
		List<Group> lvListOfGroups =  GroupManager.getTenantGroups(lvAgent.getTenantId());
		
		JSONArray lvGroupsArray = new JSONArray();
		if( lvListOfGroups != null ) {
			for (Group lvCurrentGroup : lvListOfGroups ) {
				lvGroupsArray.put( lvCurrentGroup.toJSON() );
			}
		}
		
		try {
			
			JSONObject lvSuccess = new JSONObject();
			lvSuccess.put("tenantId", tenantId);
			lvSuccess.put("email", fromEmail);
			lvSuccess.put("msgType", 1750);
			lvSuccess.put("status", ErrorCodes.GENERAL_SUCCESS);
			lvSuccess.put("body", lvGroupsArray);
			
			session.getRemote().sendStringByFuture(lvSuccess.toString());
		} catch( Exception e ){}
		
	}
	
	/**
	 * The 1603 reply used by handleGetAgentGroups.
	 */
	public static JSONObject getGroupsSuccess( Long tenantId, String fromEmail, JSONArray pItemsList ) {
		
		try {
			JSONObject lvSuccess = new JSONObject();
			lvSuccess.put("tenantId", tenantId);
			lvSuccess.put("email", fromEmail);
			lvSuccess.put("msgType", 1603);
			lvSuccess.put("status", ErrorCodes.GENERAL_SUCCESS);
			lvSuccess.put("body", pItemsList);
			return lvSuccess;
		} catch( Exception e ) {}
		return null;
		
	}
	
	/**
	 * Saves a new password for the calling agent. The success reply is sent whatever savePassword
	 * does, because its outcome is not returned here.
	 */
	public static void handleSavePassword( Long tenantId, String fromEmail, JSONObject header, JSONObject body, Session session ) {
		
		LoggerI log = Log5jImp.getInstance();
		String lvUsername = "";
		String lvPassword = "";
		
		try {
			lvUsername = header.getString( "from");
			lvPassword = body.getString("password"); 
		} catch( JSONException e ) {
			log.debug("handleSavePassword: Invalid Message");
			
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 1604).toString());
			} catch( Exception e2 ) {}
			
			return;
		}
		
		log.debug("handleGetAgentGroups:   user [%s] ", lvUsername);
	    
		Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
		if( lvAgent == null ) {
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION, 1604).toString());
			} catch( Exception e ) {}
			return;
		}
		
		lvAgent.savePassword(lvPassword);
		
		try {
			session.getRemote().sendStringByFuture(AgentMessages.savePasswordSuccess(tenantId, fromEmail ).toString());
		} catch( Exception e ) {}
		
	}
	
	public static JSONObject savePasswordSuccess( Long tenantId, String fromEmail) {
		
		try {
			JSONObject lvSuccess = new JSONObject();
			lvSuccess.put("tenantId", tenantId);
			lvSuccess.put("email", fromEmail);
			lvSuccess.put("msgType", 1604);
			lvSuccess.put("status", ErrorCodes.GENERAL_SUCCESS);
			
			return lvSuccess;
		} catch( Exception e ) {}
		return null;
		
	}
	
	/**
	 * Asks the Agent to fetch author information for an item. All five fields are required; the
	 * reply only acknowledges the request.
	 */
	public static void getAuthorData( Long tenantId, String fromEmail, JSONObject header, JSONObject body, Session session ) {
		
		LoggerI log = Log5jImp.getInstance();
		String lvUsername = "";
		String lvItemId = "";
		String lvURL = "";
		Long profileId = (long) -1;
		String authorId = null;
		
		try {
			lvUsername = header.getString( "from");
			lvItemId = body.getString("itemId");
			lvURL = body.getString("url");
			profileId = body.getLong("profileId");
			authorId = body.getString("authorId");
			
		} catch( JSONException e ) {
			log.debug("getAuthorData: Invalid Message");
			
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 1605).toString());
			} catch( Exception e2 ) {}
			
			return;
		}
	    
	    log.debug("getAuthorData USER:   user [%s] ", lvUsername);
			
	    
		Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
		if( lvAgent == null ) {
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION, 1605).toString());
			} catch( Exception e ) {}
			return;
		}
		 
		// The lookup result is not used here; the reply below passes a null account.
		lvAgent.getAuthorInformation( authorId, lvURL, profileId, lvItemId );
		
		try {
			// With a null account, org.json's put removes the key, so this 1605 reply has "itemId"
			// but no "account".
			session.getRemote().sendStringByFuture(AgentMessages.getAuthorSuccess(tenantId, fromEmail, null, lvItemId).toString());
		} catch( Exception e ){
			log.exception(e, "getAuthorData EXCEPTION");
		}
		
		
	}
	
	
	public static JSONObject getAuthorSuccess( Long tenantId, String fromEmail, JSONObject account, String itemId ) {
		
		try {
			JSONObject lvSuccess = new JSONObject();
			lvSuccess.put("tenantId", tenantId);
			lvSuccess.put("email", fromEmail);
			lvSuccess.put("msgType", 1605);
			lvSuccess.put("status", ErrorCodes.GENERAL_SUCCESS);
			
			lvSuccess.put("itemId", itemId);
			lvSuccess.put("account", account);
			
			
			return lvSuccess;
		} catch( Exception e ) {}
		return null;
		
	}
	
	/**
	 * The broadcast form of the 1605 reply, without tenantId or email, carrying the account object
	 * for an item.
	 */
	public static JSONObject getAuthorSuccessForAll( JSONObject account, String itemId ) {
		
		try {
			JSONObject lvSuccess = new JSONObject();
			lvSuccess.put("msgType", 1605);
			lvSuccess.put("status", ErrorCodes.GENERAL_SUCCESS);
			
			lvSuccess.put("itemId", itemId);
			lvSuccess.put("account", account);
			
			
			return lvSuccess;
		} catch( Exception e ) {}
		return null;
		
	}
	
	/**
	 * Returns the home page totals computed by Agents for the caller, as a 1606 reply.
	 */
	public static void getHomeTotals( Long tenantId, String fromEmail, JSONObject header, JSONObject body, Session session ) {
		
		LoggerI log = Log5jImp.getInstance();
		String lvUsername = "";
		
		try {
			lvUsername = header.getString( "from");
		} catch( JSONException e ) {
			log.debug("getHomeTotals: Invalid Message");
			
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 1606).toString());
			} catch( Exception e2 ) {}
			
			return;
		}
		
		
		log.debug("getHomeTotals:   user [%s] ", lvUsername);
	    
		Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
		if( lvAgent == null ) {
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION, 1606).toString());
			} catch( Exception e ) {}
			return;
		}
		
		UserTotalsHomePage lvTotals = Agents.getHomePageTotals( lvAgent );
		
		try {
			session.getRemote().sendStringByFuture(AgentMessages.getHomeTotalsSuccess(tenantId, fromEmail, lvTotals.toJSON() ).toString());
		} catch( Exception e ){}
		
	}
	
	
	/**
	 * The "body" key is added only when totals is non-null, so a client gets a 1606 success
	 * without a body in that case.
	 */
	public static JSONObject getHomeTotalsSuccess( Long tenantId, String fromEmail, JSONObject totals ) {
		
		try {
			JSONObject lvSuccess = new JSONObject();
			lvSuccess.put("tenantId", tenantId);
			lvSuccess.put("email", fromEmail);
			lvSuccess.put("msgType", 1606);
			lvSuccess.put("status", ErrorCodes.GENERAL_SUCCESS);
			
			if( totals != null ) {
				lvSuccess.put("body", totals);
			}
			
			return lvSuccess;
		} catch( Exception e ) {}
		return null;
		
	}
	
	/**
	 * Sends the supervisor totals for the tenantId parameter. It reads neither header nor body and
	 * does not check the session, and when the totals are null it only logs, so the client gets no
	 * reply.
	 */
	public static void getSupervisorTotals( Long tenantId, String fromEmail, JSONObject header, JSONObject body, Session session ) {
		
		LoggerI log = Log5jImp.getInstance();
		
		JSONArray lvTotals = WallboardThread.getInstance().getAgentTotals(tenantId);
		
			try {
				if( lvTotals != null ) {
					session.getRemote().sendStringByFuture(AgentMessages.getSupervisorTotalsSuccess(tenantId, fromEmail, lvTotals ).toString());
					log.debug("getSupervisorTotals:   sending SUCCESS result ");
				} else {
					log.debug("getSupervisorTotals:   sending ERROR result ");
				}
			} catch( Exception e1 ){
				log.exception(e1, "EXCEPTION::getSupervisorTotals:   ");
			}
	}

	/**
	 * The reply uses msgType 1607, and totals become the body only when non-null.
	 */
	public static JSONObject getSupervisorTotalsSuccess( Long tenantId, String fromEmail, JSONArray totals ) {
		
		try {
			JSONObject lvSuccess = new JSONObject();
			lvSuccess.put("tenantId", tenantId);
			lvSuccess.put("email", fromEmail);
			lvSuccess.put("msgType", 1607);
			lvSuccess.put("status", ErrorCodes.GENERAL_SUCCESS);
			
			if( totals != null ) {
				lvSuccess.put("body", totals);
			}
			
			return lvSuccess;
		} catch( Exception e ) {}
		return null;
		
	}
	
	/**
	 * Saves a supervisor message for one user or for each member of a group. "to", "msg" and
	 * "type" are required; the reply always goes out through msgError with a success or error
	 * status.
	 */
	public static void sendDirectMessage( Long tenantId, String fromEmail, JSONObject header, JSONObject body, Session session ) {
		
		LoggerI log = Log5jImp.getInstance();
		String lvUsername = "";
		String lvMsg = "";
		int lvType = 1;
		String lvSendId;
		
		try {
			lvUsername = header.getString( "from");
			lvSendId = body.getString("to");
			lvMsg = body.getString("msg");
			lvType = body.getInt("type");
		} catch( JSONException e ) {
			log.debug("sendDirectMessage: Invalid Message");
			
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 1608).toString());
			} catch( Exception e2 ) {}
			
			return;
		}
		
		log.debug("sendDirectMessage:   user [%s] type[%d] user/group [%s] ", lvUsername, lvType, lvSendId);
	    
		Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
		if( lvAgent == null ) {
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION, 1608).toString());
			} catch( Exception e ) {}
			return;
		}
		
		boolean lvFailed = false;
		try {
			// type 1 sends to a single user, otherwise lvSendId is a group id
			if( lvType == 1 ) {
				log.debug("sendDirectMessage:   To user [%s] ", lvSendId );
				
				DirectMessagingUser.saveSupervisorMessage(lvAgent.getTenantId(), null, lvAgent.getEmail(), lvSendId, "Supervisor Message", lvMsg);
			} else {
				log.debug("sendDirectMessage:   To group [%s] ", lvSendId );
				// The group id is parsed from the "to" string. For example "12" gives group 12,
				// while "abc" throws NumberFormatException, which marks the request as failed.
				List<String> lvListOfUsers = Tenants.getGroupUsersAsList(lvAgent.getTenantId(), Long.parseLong(lvSendId));
				
				// One stored message per group member, all with the subject "Supervisor Message".
				// A failure part way through leaves the earlier members' messages saved and
				// reports an error.
				for (String element : lvListOfUsers ) {
					DirectMessagingUser.saveSupervisorMessage(lvAgent.getTenantId(), null, lvAgent.getEmail(), element, "Supervisor Message", lvMsg);
				}
				
			}
		} catch( Exception e1 ) {
			log.exception(e1, "EXCEPTION:sendDirectMessage ");
			lvFailed = true;
		} finally {
			try {
				// The finally block sends the reply on both paths, so the client always hears back
				// once a session is found; lvFailed picks the status.
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, lvFailed ? ErrorCodes.GENERAL_ERROR : ErrorCodes.GENERAL_SUCCESS, 1608).toString());
			} catch( Exception e1 ) {}
		}
		
	}
	
	/**
	 * Builds a 1608 delivery message for a recipient, stamped with the current time in whole
	 * seconds; the message text goes in "body".
	 */
	public static JSONObject getDirectMessageSuccess( String Id, String msg, String fromId, String fromName ) {
		
		try {
			JSONObject lvItemsSuccess = new JSONObject();
			lvItemsSuccess.put("msgType", 1608 );
			lvItemsSuccess.put("status", ErrorCodes.GENERAL_SUCCESS);
			lvItemsSuccess.put("msgId", Id);
			lvItemsSuccess.put("fromEmail", fromId); 
			lvItemsSuccess.put("fromName", fromName);
			lvItemsSuccess.put("msgDate", System.currentTimeMillis()/1000);
			lvItemsSuccess.put("body", msg);
			return lvItemsSuccess;
		} catch( Exception e ) {}
		return null;
	}
	
	/**
	 * Creates a topic for an item unless a topic of the same name already exists for this agent.
	 * topic and itemId are required.
	 */
	public static void createNewTopic( Long tenantId, String fromEmail, JSONObject header, JSONObject body, Session session ) {
	
		LoggerI log = Log5jImp.getInstance();
		String lvUsername = "";
		String lvTopicName = null;
		String lvItemId = null;
		
		try {
			lvUsername = header.getString( "from");
			lvTopicName = body.getString("topic");
			lvItemId = body.getString("itemId");
		} catch( JSONException e ) {
			log.debug("sendDirectMessage: Invalid Message");
			
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 1609).toString());
			} catch( Exception e2 ) {}
			
			return;
		}
	
		log.debug("createNewTopic:   user [%s] topic [%s] ", lvUsername, lvTopicName);
	    
		Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
		if( lvAgent == null ) {
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION, 1609).toString());
			} catch( Exception e ) {}
			return;
		}
		
		// A fresh id is generated up front but used only when a new topic is created.
		String lvTopicId = UUID.randomUUID().toString();
		
		try {
			// The search is by topic name within the agent's email and tenant. A hit replies with
			// the existing id and exist 1, and nothing is created.
			String oldTopicId = TopicManager.getTopic(lvAgent.getEmail(), lvAgent.getTenantId(), lvTopicName);
			if( oldTopicId != null ) {
				session.getRemote().sendStringByFuture(AgentMessages.createNewTopicSuccess(tenantId, fromEmail, oldTopicId, lvItemId, lvTopicName, 1 ).toString());
				return;
			}
			
			// A false result from createNewTopic gives the GENERAL_ERROR reply after this block;
			// exceptions give the same reply from the catch.
			if( lvAgent.createNewTopic(lvTopicName, lvTopicId, lvItemId) ) {
				session.getRemote().sendStringByFuture(AgentMessages.createNewTopicSuccess(tenantId, fromEmail, lvTopicId, lvItemId, lvTopicName, 0 ).toString());
				return; 
			}
			session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 1609).toString());
			return;
		} catch( Exception e1 ){
			log.exception(e1, "createNewTopic:   EXCEPTION");
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 1609).toString());
			} catch( Exception e ) {}
			return;
		}
	}
	
	
	/**
	 * The "exist" flag tells the client whether topicId names a topic that already existed (1) or
	 * one just created (0).
	 */
	public static JSONObject createNewTopicSuccess( Long tenantId, String fromEmail, String topicId, String itemId, String topicName, int exists ) {
		
		try {
			JSONObject lvSuccess = new JSONObject();
			lvSuccess.put("tenantId", tenantId);
			lvSuccess.put("email", fromEmail);
			lvSuccess.put("msgType", 1609);
			lvSuccess.put("status", ErrorCodes.GENERAL_SUCCESS);
			lvSuccess.put("topicId", topicId);
			lvSuccess.put("itemId", itemId);
			lvSuccess.put("topic", topicName);
			lvSuccess.put("exist", exists);
			return lvSuccess;
		} catch( Exception e ) {}
		return null;
	}
	
	/**
	 * Links an item to a topic id. topicId, itemId and topic are all required; the topic name is
	 * only echoed back.
	 */
	public static void assignTopic( Long tenantId, String fromEmail, JSONObject header, JSONObject body, Session session ) {
		
		LoggerI log = Log5jImp.getInstance();
		String lvUsername = "";
		String lvTopicId = null;
		String lvItemId = null;
		String lvTopic = null;
		try {
			lvUsername = header.getString( "from");
			lvTopicId = body.getString("topicId");
			lvItemId = body.getString("itemId");
			lvTopic = body.getString("topic");
		} catch( JSONException e ) {
			log.debug("assignTopic: Invalid Message");
			
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 1610).toString());
			} catch( Exception e2 ) {}
			
			return;
		}
		
		log.debug("assignTopic:   user [%s] topicId [%s] ", lvUsername, lvTopicId);
	    
		Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
		if( lvAgent == null ) {
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION, 1610).toString());
			} catch( Exception e ) {}
			return;
		}
		
		try {
			// The update is done under the agent's tenant and email. A false result gives error
			// 1610, and an exception is only logged with no reply.
			if( TopicManager.updateItemWithTopic(lvAgent.getTenantId(), lvAgent.getEmail(), lvItemId, lvTopicId) ) {
				session.getRemote().sendStringByFuture(AgentMessages.assignTopicSuccess(tenantId, fromEmail, lvTopicId, lvItemId, lvTopic ).toString());
				return;
			}
			session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 1610).toString());
			return;
		} catch( Exception e ){ 
			log.exception(e, "createNewTopic:   EXCEPTION");
		}
	}
	
	public static JSONObject assignTopicSuccess( Long tenantId, String fromEmail, String topicId, String itemId, String topic ) {
		
		try {
			JSONObject lvSuccess = new JSONObject();
			lvSuccess.put("tenantId", tenantId);
			lvSuccess.put("email", fromEmail);
			lvSuccess.put("msgType", 1610);
			lvSuccess.put("status", ErrorCodes.GENERAL_SUCCESS);
			lvSuccess.put("topicId", topicId);
			lvSuccess.put("itemId", itemId);
			lvSuccess.put("topic", topic);
			return lvSuccess;
		} catch( Exception e ) {}
		return null;
	}

	/**
	 * Searches the agent's topics with the "regEx" string passed through as sent, and echoes the
	 * item id in the reply.
	 */
	public static void searchTopic( Long tenantId, String fromEmail, JSONObject header, JSONObject body, Session session ) {
		
		LoggerI log = Log5jImp.getInstance();
		String lvUsername = "";
		String lvRegEx = null;
		String lvItemId = null;
		
		try {
			lvUsername = header.getString( "from");
			lvRegEx = body.getString("regEx");
			lvItemId = body.getString("itemId");
		} catch( JSONException e ) {
			log.debug("searchTopic: Invalid Message");
			
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 1611).toString());
			} catch( Exception e2 ) {}
			
			return;
		}
		
		log.debug("searchTopic:   user [%s] search [%s] ", lvUsername, lvRegEx);
	    
		Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
		if( lvAgent == null ) {
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION, 1611).toString());
			} catch( Exception e ) {}
			return;
		}
		
		try {
			JSONArray lvSearchResult = TopicManager.searchTopic(lvAgent.getEmail(), lvAgent.getTenantId(), lvRegEx );
			session.getRemote().sendStringByFuture(AgentMessages.searchTopicSuccess(tenantId, fromEmail, lvRegEx, lvItemId, lvSearchResult).toString());
		} catch( Exception e ){
			log.exception(e, "createNewTopic:   EXCEPTION");
		}  
	}
	
	public static JSONObject searchTopicSuccess( Long tenantId, String fromEmail, String topicSearch, String itemId, JSONArray searchResult ) {
		
		try {
			JSONObject lvSuccess = new JSONObject();
			lvSuccess.put("tenantId", tenantId);
			lvSuccess.put("email", fromEmail);
			lvSuccess.put("msgType", 1611);
			lvSuccess.put("status", ErrorCodes.GENERAL_SUCCESS);
			lvSuccess.put("topicSearch", topicSearch);
			lvSuccess.put("itemId", itemId);
			lvSuccess.put("searchResult", searchResult);
			return lvSuccess;
		} catch( Exception e ) {}
		return null;
	}
	
	
	/**
	 * Searches authors by "regEx". itemId and location are optional and are echoed back so that
	 * the client can place the result.
	 */
	public static void searchAuthor( Long tenantId, String fromEmail, JSONObject header, JSONObject body, Session session ) {
		
		LoggerI log = Log5jImp.getInstance();
		String lvUsername = "";
		String lvRegEx = null;
		String lvItemId = null;
		int lvLocation = -1;
		
		try {
			lvUsername = header.getString( "from");
			lvRegEx = body.getString( "regEx" );
			
			try {
				lvItemId = body.getString("itemId");
			} catch( Exception e1 ) {}
			
			try {
				lvLocation = body.getInt("location");
			} catch( Exception e1 ) {}
			
		} catch( JSONException e ) {
			// The outer catch is reached only when "from" or "regEx" is missing, and in both cases
			// lvRegEx is still null, so it replies with error 1612.
			if( lvRegEx == null ) {
				log.debug("searchAuthor: Invalid Message");
				
				try {
					session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 1612).toString());
				} catch( Exception e2 ) {}
				
				return;
			}
		}
		
		
		log.debug("searchAuthor:   user [%s] search [%s] ", lvUsername, lvRegEx);
	    
		Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
		if( lvAgent == null ) {
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION, 1612).toString());
			} catch( Exception e ) {}
			return;
		}
		
		try {
			// A failing author search is answered with an empty success list rather than an error,
			// so the client treats it as no matches.
			try {
				JSONArray lvSearchResult = Tenants.searchAuthors(lvAgent.getTenantId(), lvAgent.getEmail(), lvRegEx);
				
				log.debug("searchAuthor: Sendign success messsage with : %s ", AgentMessages.searchAuthorSuccess(tenantId, fromEmail, lvSearchResult, lvItemId, lvLocation).toString());
				
				session.getRemote().sendStringByFuture(AgentMessages.searchAuthorSuccess(tenantId, fromEmail, lvSearchResult, lvItemId, lvLocation).toString());
			} catch( Exception e ) {
				
				log.exception(e, "searchAuthor:   EXCEPTION in searchForAuthors");
				JSONArray lvArray = new JSONArray();
				session.getRemote().sendStringByFuture(AgentMessages.searchAuthorSuccess(tenantId, fromEmail, lvArray, lvItemId, lvLocation).toString());
				
			}
		} catch( Exception e ){
			log.exception(e, "searchAuthor:   EXCEPTION sending ");
		}  
	}
	
	
	/**
	 * "itemId" is added only when non-null. "location" is always added, with -1 when the request
	 * had none.
	 */
	public static JSONObject searchAuthorSuccess( Long tenantId, String fromEmail, JSONArray searchResult, String itemId, int location ) {
		
		try {
			JSONObject lvSuccess = new JSONObject();
			lvSuccess.put("tenantId", tenantId);
			lvSuccess.put("email", fromEmail);
			lvSuccess.put("msgType", 1612);
			lvSuccess.put("status", ErrorCodes.GENERAL_SUCCESS);
			if( itemId != null ) {
				lvSuccess.put("itemId", itemId);
			}
			lvSuccess.put("location", location);
			lvSuccess.put("body", searchResult);
			return lvSuccess;
		} catch( Exception e ) {}
		return null;
	}
	
	/**
	 * Queues a request to look up an author's account relation and acknowledges it at once. Parse
	 * errors are ignored, so the fields read before a missing key keep their values and the later
	 * ones keep their defaults.
	 */
	public static void getAuthorAccountAssociation( Long tenantId, String fromEmail, JSONObject header, JSONObject body, Session session ) {
		
		LoggerI log = Log5jImp.getInstance();
		String lvUsername = "";
		Long lvProfileId = (long)-1;
		String lvAuthorId = null;
		String lvItemId = null;
		String lvType = "Twitter";
		String lvAccountHandleId = null;
		
		try {
			lvUsername = header.getString( "from");
			lvItemId = body.getString("itemId");
			lvProfileId = body.getLong( "profileId" );
			lvAuthorId = body.getString( "authorId" );
			// For example, a body without "type" throws here, so lvType stays "Twitter" and the
			// account handle stays null.
			lvType = body.getString( "type" );
			lvAccountHandleId = body.getString( "accountHandleId");
		} catch( JSONException e ) { }
		
		
		log.debug("getAuthorAccountAssociation:   user [%s] itemId [%s] lvProfileId[%s] lvSource[%s] lvAuthorId[%s] lvAccountHandleId[%s]", lvUsername, lvItemId, lvProfileId.toString(), lvType, lvAuthorId, lvAccountHandleId );
	    
		Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
		if( lvAgent == null ) {
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION, 1614).toString());
			} catch( Exception e ) {}
			return;
		}
		
		AssociationRequest lvRequest = new AssociationRequest();
		lvRequest.setItemId(lvItemId);
		lvRequest.setTenantId(lvAgent.getTenantId());
		lvRequest.setEmail(lvAgent.getEmail());
		lvRequest.setProfileId(lvProfileId);
		lvRequest.setSource(lvType);
		lvRequest.setAuthorId(lvAuthorId);
		// The author id is also used as the author name in the request.
		lvRequest.setAuthorName(lvAuthorId);
		lvRequest.setAuthorHandle( lvAccountHandleId );
		
		// The lookup is left to SocialRelationsThread; the reply sent right after carries relation
		// -1 because no result exists yet.
		SocialRelationsThread.getInstance().putRequest( lvRequest );
		
		try {
			session.getRemote().sendStringByFuture(AgentMessages.getAuthorAccountAssociationSuccess(tenantId, fromEmail, lvItemId, -1, lvType, lvAuthorId ).toString());
		
		} catch( Exception e ) {
			
			log.exception(e, "getAuthorAccountAssociation:   EXCEPTION");
		}  
	}
	
	
	/**
	 * The 1614 reply holds the item, the relation code and the source type.
	 */
	public static JSONObject getAuthorAccountAssociationSuccess( Long tenantId, String fromEmail, String itemId, int relation, String type, String authorId ) {
		
		try {
			JSONObject lvSuccess = new JSONObject();
			lvSuccess.put("tenantId", tenantId);
			lvSuccess.put("email", fromEmail);
			lvSuccess.put("msgType", 1614);
			lvSuccess.put("status", ErrorCodes.GENERAL_SUCCESS);
			lvSuccess.put("itemId", itemId);
			lvSuccess.put("relation", relation);
			lvSuccess.put("type", type);
			return lvSuccess;
		} catch( Exception e ) {}
		return null;
	}
	
	/**
	 * Stores the status the agent should get at login. "statusId" is required.
	 */
	public static void handleSaveLoginStatus( Long tenantId, String fromEmail, JSONObject header, JSONObject body, Session session ) {
		
		LoggerI log = Log5jImp.getInstance();
		String lvUsername = "";
		Long lvStatusId = (long) -1;
		
		try {
			lvUsername = header.getString( "from");
			lvStatusId = body.getLong("statusId");
		} catch( JSONException e ) {
			log.debug("handleSaveLoginStatus: Invalid Message");
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 1615).toString());
			} catch( Exception e2 ) {}
			
			return;
		}
		
		log.debug("handleSaveLoginStatus:   user [%s] statusId[%s] ", lvUsername, lvStatusId.toString() );
	    
		Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
		if( lvAgent == null ) {
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION, 1615).toString());
			} catch( Exception e ) {}
			
			return;
		}
		
		// The success reply follows saveLoginStatus unconditionally, since it returns nothing
		// here.
		lvAgent.saveLoginStatus(lvStatusId);
		
		try {
			session.getRemote().sendStringByFuture(AgentMessages.saveLoginStatusSuccess(tenantId, fromEmail ).toString());
		} catch( Exception e ) {}
	}
	
	public static JSONObject saveLoginStatusSuccess( Long tenantId, String fromEmail) {
		
		try {
			JSONObject lvSuccess = new JSONObject();
			lvSuccess.put("tenantId", tenantId);
			lvSuccess.put("email", fromEmail);
			lvSuccess.put("msgType", 1615);
			lvSuccess.put("status", ErrorCodes.GENERAL_SUCCESS);
			
			return lvSuccess;
		} catch( Exception e ) {}
		return null;
		
	}
	
	/**
	 * Requests a callback URL for an item. "itemId" is required; "groupId" defaults to 0 and
	 * "location" to "", and the location is only echoed back.
	 */
	public static void handleCallbackURL( Long tenantId, String fromEmail, JSONObject header, JSONObject body, Session session ) {
		
		LoggerI log = Log5jImp.getInstance();
		String lvUsername = "";
		String lvItemId = null;
		Long groupId = (long) 0;
		String location = "";
		
		try {
			lvUsername = header.getString( "from");
			lvItemId = body.getString("itemId");
			
			try {
				groupId = body.getLong("groupId");
			} catch( Exception e2 ) {}
			
			try {
				location = body.getString("location");
			} catch( Exception e2 ) {}
			
		} catch( JSONException e ) {
			log.debug("handleCallbackURL: Invalid Message");
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 1616).toString());
			} catch( Exception e2 ) {}
			
			return;
		}
		
		log.debug("handleCallbackURL:   user [%s] itemId[%s] groupId[%s] ", lvUsername, lvItemId, groupId.toString() );
	    
		Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
		if( lvAgent == null ) {
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION, 1616).toString());
			} catch( Exception e ) {}
			
			return;
		}
		
		// Agents builds the URL; a null result becomes error 1616, and any string, even an empty
		// one, is sent as a success.
		String lvURL = Agents.getInstance().handleCallbackURL( lvAgent, lvItemId, groupId );
		
		try {
			if( lvURL != null ) {
				session.getRemote().sendStringByFuture(AgentMessages.handleCallbackURLSuccess(tenantId, fromEmail, lvItemId, lvURL, location ).toString());
			} else {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 1616).toString());
			}
		} catch( Exception e ) {}
		
	}
	
	public static JSONObject handleCallbackURLSuccess( Long tenantId, String fromEmail, String itemId, String url, String location ) {
		
		try {
			JSONObject lvItemsSuccess = new JSONObject();
			lvItemsSuccess.put("tenantId", tenantId);
			lvItemsSuccess.put("email", fromEmail);
			lvItemsSuccess.put("msgType", 1616);
			lvItemsSuccess.put("status", ErrorCodes.GENERAL_SUCCESS);
			lvItemsSuccess.put("itemId", itemId);
			lvItemsSuccess.put("url", url);
			lvItemsSuccess.put("location", location);
			
			return lvItemsSuccess;
		} catch( Exception e ) {}
		return null;
	}
	
	/**
	 * Answers a keep-alive with a 1108 success when the session still belongs to a registered
	 * agent, and with INVALID_SESSION otherwise, so a client can use it to detect a lost login.
	 */
	public static void handleKeepAlive( Long tenantId, String fromEmail, JSONObject header, JSONObject body, Session session ) {
		
		LoggerI log = Log5jImp.getInstance();
		String lvUsername = "";
		
		try {
			lvUsername = header.getString( "from");
		} catch( JSONException e ) {
			log.debug("handleKeepAlive: Invalid Message");
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 1108).toString());
			} catch( Exception e2 ) {}
			return;
		}
		
		log.debug("handleKeepAlive:   user [%s]  ", lvUsername );
	    
		Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
		if( lvAgent == null ) {
			
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION, 1108).toString());
			} catch( Exception e ) {}
			
			return;
		}
		
		try {
			session.getRemote().sendStringByFuture(AgentMessages.handleKeepAliveSuccess(tenantId, fromEmail ).toString());
		} catch( Exception e ) {}
	}
	
	public static JSONObject handleKeepAliveSuccess( Long tenantId, String fromEmail ) {
		
		try {
			JSONObject lvItemsSuccess = new JSONObject();
			lvItemsSuccess.put("tenantId", tenantId);
			lvItemsSuccess.put("email", fromEmail);
			lvItemsSuccess.put("msgType", 1108);
			lvItemsSuccess.put("status", ErrorCodes.GENERAL_SUCCESS);
			
			return lvItemsSuccess;
		} catch( Exception e ) {}
		return null;
	}
	
	/**
	 * Returns the wallboard totals that the Agent computes for this session. All steps share one
	 * try, so any failure, including a missing "from", is logged and answered with error 1111.
	 */
	public static void handleWallboardTotals( Long tenantId, String fromEmail, JSONObject header, JSONObject body, Session session ) {
		
		LoggerI log = Log5jImp.getInstance();
		String lvUsername = "";
		
		
		try {
			lvUsername = header.getString( "from");
			Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
			if( lvAgent == null ) {
				try {
					session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION, 1111).toString());
				} catch( Exception IGNORE ) {}
				return;
			}
			
			JSONObject lvItemsSuccess = new JSONObject();
			lvItemsSuccess.put("tenantId", tenantId);
			lvItemsSuccess.put("email", fromEmail);
			lvItemsSuccess.put("msgType", 1111);
			lvItemsSuccess.put("status", ErrorCodes.GENERAL_SUCCESS);
			lvItemsSuccess.put("totals", lvAgent.getWallboardTotals(session));
			log.debug("handleWallboardTotals:   result[%s]", lvItemsSuccess.toString());
			session.getRemote().sendStringByFuture(lvItemsSuccess.toString());
			return;
		
		} catch( Exception e ) {
			log.exception(e, "EXCEPTION:: wallboardtotals");
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 1111).toString());
			} catch( Exception IGNORE ) {}
			return;
		}
	}

	
	/**
	 * A 1111 totals message without tenantId or email, carrying the given profile totals under
	 * "totals".
	 */
	public static JSONObject iTemsCountSuccess( JSONArray profileTotals ) {
		
		try {
			JSONObject lvItemsSuccess = new JSONObject();
			lvItemsSuccess.put("msgType", 1111);
			lvItemsSuccess.put("status", ErrorCodes.GENERAL_SUCCESS);
			lvItemsSuccess.put("totals", profileTotals);
			
			return lvItemsSuccess;
		} catch( Exception e ) {}
		return null;
	}
	
	/**
	 * Returns all media types of the caller's tenant under "mediaTypes" in a 1704 reply.
	 */
	public static void handleGetMediaItems( Long tenantId, String fromEmail, JSONObject header, JSONObject body, Session session ) {
		
		LoggerI log = Log5jImp.getInstance();
		String lvUsername = "";
		
		try {
			lvUsername = header.getString( "from");
		} catch( JSONException e ) {
			log.debug("handleGetMediaItems: Invalid Message");
			
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 1704).toString());
			} catch( Exception e2 ) {}
			
			return;
		}
		
		log.debug("handleGetMediaItems:   user [%s] ", lvUsername );
	    
		Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
		if( lvAgent == null ) {
			
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION, 1704).toString());
			} catch( Exception e ) {}
			
			return;
		}
		
		JSONArray mediaTypes = Tenants.getAllMediaTypes( lvAgent.getTenantId() );
		
		try {
			session.getRemote().sendStringByFuture(AgentMessages.getiTemsSuccess( tenantId, fromEmail, mediaTypes ).toString());
		} catch( Exception e ) {}
	}
	
	public static JSONObject getiTemsSuccess( Long tenantId, String fromEmail, JSONArray mediaTypes ) {
		
		try {
			JSONObject lvItemsSuccess = new JSONObject();
			lvItemsSuccess.put("tenantId", tenantId);
			lvItemsSuccess.put("email", fromEmail);
			lvItemsSuccess.put("msgType", 1704 );
			lvItemsSuccess.put("status", ErrorCodes.GENERAL_SUCCESS);
			lvItemsSuccess.put("mediaTypes", mediaTypes);
			
			return lvItemsSuccess;
		} catch( Exception e ) {}
		return null;
	}
	
	
	/**
	 * Saves an item's "attributes" string as sent, under the agent's tenant. Both itemId and
	 * attributes are required.
	 */
	public static void handleSaveAttributes( Long tenantId, String fromEmail, JSONObject header, JSONObject body, Session session ) {
		
		LoggerI log = Log5jImp.getInstance();
		String lvUsername = "";
		String lvItemId = null;
		String lvAttributes = null;
		try {
			lvUsername = header.getString( "from");
			lvItemId = body.getString("itemId");
			lvAttributes = body.getString("attributes");
		} catch( JSONException e ) {
			log.debug("handleSaveAttributes: Invalid Message");
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 1706).toString());
			} catch( Exception e2 ) {}
			
			return;
		}
		
		
		log.debug("handleSaveAttributes:   user [%s] itemId[%s] attributes [%s]", lvUsername, lvItemId, lvAttributes );
	    
		Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
		if( lvAgent == null ) {
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION, 1706).toString());
			} catch( Exception e ) {}
			
			return;
		}
		
		Tenants.saveAttributes( lvAgent.getTenantId(), lvItemId, lvAttributes );
		
		try {
			session.getRemote().sendStringByFuture(AgentMessages.saveAttributesSuccess( tenantId, fromEmail, lvItemId ).toString());
		} catch( Exception e ) {}
	}
	
	public static JSONObject saveAttributesSuccess( Long tenantId, String fromEmail, String itemId ) {
		
		try {
			JSONObject lvItemsSuccess = new JSONObject();
			lvItemsSuccess.put("tenantId", tenantId);
			lvItemsSuccess.put("email", fromEmail);
			lvItemsSuccess.put("msgType", 1706 );
			lvItemsSuccess.put("status", ErrorCodes.GENERAL_SUCCESS);
			lvItemsSuccess.put("itemId", itemId );
			
			return lvItemsSuccess;
		} catch( Exception e ) {}
		return null;
	}
	
	/**
	 * Renames a topic unless another topic of the agent already has the new name. topicId, topic
	 * and itemId are required.
	 */
	public static void handleUpdateTopicThread( Long tenantId, String fromEmail, JSONObject header, JSONObject body, Session session ) {
		
		LoggerI log = Log5jImp.getInstance();
		String lvUsername = "";
		String lvTopicId = null;
		String lvTopicName = null;
		String lvItemId = null;
		
		try {
			lvUsername = header.getString( "from");
			lvTopicId = body.getString("topicId");
			lvTopicName = body.getString("topic");
			lvItemId = body.getString("itemId");
		} catch( JSONException e ) {
			log.debug("handleUpdateTopicThread: Invalid Message");
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 1707).toString());
			} catch( Exception e2 ) {}
			
			return;
		}
		
		
		log.debug("handleUpdateTopicThread:   user [%s] topicId[%s] name [%s]", lvUsername, lvTopicId, lvTopicName );
	    
		Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
		if( lvAgent == null ) {
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION, 1707).toString());
			} catch( Exception e ) {}
			
			return;
		}
		
		try {
			
			// A name that already exists is answered with that topic's id and exist 1, and no
			// rename is done.
			String oldTopicId = TopicManager.getTopic(lvAgent.getEmail(), lvAgent.getTenantId(), lvTopicName);
			if( oldTopicId != null ) {
				session.getRemote().sendStringByFuture(AgentMessages.saveTopicThreadUpdateSuccess( tenantId, fromEmail, oldTopicId, lvTopicName, lvItemId, 1 ).toString());
				return;
			}
			
			// On success the reply echoes the requested id and new name with exist 0. Exceptions
			// in this block are dropped silently, with no reply.
			TopicManager.updateTopic(lvAgent.getEmail(), lvAgent.getTenantId(), lvTopicName, lvTopicId);
		
			session.getRemote().sendStringByFuture(AgentMessages.saveTopicThreadUpdateSuccess( tenantId, fromEmail, lvTopicId, lvTopicName, lvItemId, 0 ).toString());
		} catch( Exception IGNORE ) {}
	}
	
	public static JSONObject saveTopicThreadUpdateSuccess( Long tenantId, String fromEmail, String topicId, String topicName, String itemId, int exists ) {
		
		try {
			JSONObject lvItemsSuccess = new JSONObject();
			lvItemsSuccess.put("tenantId", tenantId);
			lvItemsSuccess.put("email", fromEmail);
			lvItemsSuccess.put("msgType", 1707 );
			lvItemsSuccess.put("status", ErrorCodes.GENERAL_SUCCESS);
			lvItemsSuccess.put("topicId", topicId );
			lvItemsSuccess.put("topic", topicName );
			lvItemsSuccess.put("itemId", itemId );
			lvItemsSuccess.put("exist", exists );
			
			return lvItemsSuccess;
		} catch( Exception e ) {}
		return null;
	}
	
	/**
	 * Marks a private message or conversation as read, deletes it, or replies to it, chosen by
	 * msgType 2002, 2001 or 2003. "msgId" and "conversationId" are both optional, and the reply
	 * reuses msgType.
	 */
	public static void handlePrivateMsgRequest( Long tenantId, String fromEmail, int msgType, JSONObject header, JSONObject body, Session session ) {
	
			LoggerI log = Log5jImp.getInstance();
	String lvUsername = "";
	
	String lvMsgId = null;
	String lvConversationId = null;
	int isRead = 0;
	
	try {
		lvUsername = header.getString( "from");
		try {
			lvMsgId = body.getString( "msgId" );
		} catch( Exception IGNORE ) {}
		
		try {
			lvConversationId = body.getString( "conversationId" );
		} catch( Exception IGNORE ) {}
		
	} catch( JSONException e ) {
		log.debug("handleReadPrivateMsg: Invalid Message");
		try {
			session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, msgType).toString());
		} catch( Exception e2 ) {}
		
		return;
	}
	
	if( lvMsgId != null ) {
		log.debug("handlePrivateMsgRequest: For MESSAGE  user [%s] msgId[%s] msgType[%d]", lvUsername, lvMsgId, msgType );
	}
	if( lvConversationId != null ) {
		log.debug("handlePrivateMsgRequest: For CONVERSATION  user [%s] ConversationId[%s] msgType[%d]", lvUsername, lvConversationId, msgType );
	}
	
    
	Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
	if( lvAgent == null ) {
		try {
			session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION, msgType).toString());
		} catch( Exception e ) {}
		
		return;
	}
	
	boolean lvFailed = false;
	try {
		// Each branch is a separate if, so a msgType other than 2001, 2002 or 2003 does nothing
		// and is still answered with a success.
		if( msgType == 2002 ) {
			// "isRead" is required only for 2002; when it is missing the exception marks the
			// request as failed.
			isRead = body.getInt( "isRead" );
			DirectMessagingUser.markMessageAsRead(lvAgent.getTenantId(), lvMsgId, lvConversationId, isRead );				// mark as read
		} 
		
		if( msgType == 2001 ) {
			DirectMessagingUser.markMessageAsDelete(lvAgent, lvMsgId, lvConversationId); // delete
		}
		
		if( msgType == 2003 ) {
			// A reply needs "replyMsg"; when it is missing the request fails, and the message id
			// may be null if the client sent only a conversation id.
			String replyMsg = body.getString("replyMsg");
			DirectMessagingUser.replyMessage( lvAgent, lvMsgId, replyMsg );				// answer
		}
	} catch( Exception e1 ) {
		log.exception(e1, "EXCEPTION:: handlePrivateMsgRequest");
		// The return here does not skip the finally block, which still sends the error reply.
		lvFailed = true;
		return;
	}
	finally {
		// Sent on every path after the session check: the error reply when lvFailed is set,
		// otherwise a success echoing msgId.
		session.getRemote().sendStringByFuture((lvFailed ? AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, msgType) : AgentMessages.savePrivateMSgSuccess(tenantId, fromEmail, msgType, lvMsgId )).toString());
	}
	}
	
	/**
	 * Builds the success reply for the private message requests, echoing msgType and msgId.
	 */
	public static JSONObject savePrivateMSgSuccess( Long tenantId, String fromEmail, int msgType, String msgId ) {
		
		try {
			JSONObject lvItemsSuccess = new JSONObject();
			lvItemsSuccess.put("tenantId", tenantId);
			lvItemsSuccess.put("email", fromEmail);
			lvItemsSuccess.put("msgType", msgType );
			lvItemsSuccess.put("status", ErrorCodes.GENERAL_SUCCESS);
			lvItemsSuccess.put("msgId", msgId );
			
			return lvItemsSuccess;
		} catch( Exception e ) {}
		return null;
	}
	
	
	/**
	 * Creates a notification for an item or, for msgType 2104, updates one. subject, itemId and
	 * dueDate are required, and the item's data is attached when a search finds it.
	 */
	public static void handleCreateNotification( Long tenantId, String fromEmail, int msgType, JSONObject header, JSONObject body, Session session ) {
		
		LoggerI log = Log5jImp.getInstance();
		String lvUsername = "";
		String subject;
		String itemId;
		Long dueDate;
		
		try {
			lvUsername = header.getString( "from");
			subject = body.getString( "subject" );
			itemId = body.getString( "itemId" );
			dueDate = body.getLong("dueDate");
		} catch( JSONException e ) {
			log.debug("handleCreateNotification: Invalid Message");
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, msgType).toString());
			} catch( Exception e2 ) {}
			
			return;
		}
		
		log.debug("handleCreateNotification: subject [%s] itemId[%s] due date[%s]", subject, itemId, dueDate.toString() );
	    
		Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
		if( lvAgent == null ) {
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION, msgType).toString());
			} catch( Exception e ) {}
			
			return;
		}
		
		
		try {
			// id list for the items query; quotes are escaped
			String itemsIds = "('"+itemId.replace("'", "''"); 
			itemsIds += "')";
			
			// Searches the agent's items with the range 1 to 100 and the single-id filter built
			// above, so at most the matching item is returned.
			ItemsSearch lvItemsSearch = lvAgent.agentSettings.getItems(lvAgent.getId(), lvAgent.getTenantId(), lvAgent.getEmail(), 1, 100, "-1", "-1", false, null, itemsIds, false, null, 0, false );
			
			// 2104 updates an existing notification, otherwise a new one is created
			if( msgType == 2104 ) {
				
				// An update needs the notification "id". If it is missing, the exception is logged
				// and the method ends with the GENERAL_ERROR reply.
				String id = body.getString( "id");
				
				// An update is built with creation time 0, and the manager's update call decides
				// what is stored.
				UserNotification userNotification = new UserNotification(id, lvAgent.getId(), subject, itemId, dueDate, 0L, 0 );
				if( lvItemsSearch != null && lvItemsSearch.getListOfItems().size() > 0 ) {
					userNotification.setItem(lvItemsSearch.getListOfItems().get(0));
				}
				
				if( UserNotificationManager.UpdateNotification(lvAgent.getTenantId(), userNotification) ) {
					session.getRemote().sendStringByFuture(AgentMessages.notificationMsgSuccess(tenantId, fromEmail, msgType, userNotification, null ).toString());
					return;
				}
			} else {
				
				String id = UUID.randomUUID().toString();
				// A new notification gets a random id and a creation time in whole seconds.
				Long creationTime = System.currentTimeMillis()/1000;
				
				
				UserNotification userNotification = new UserNotification(id, lvAgent.getId(), subject, itemId, dueDate, creationTime, 0 );
				if( lvItemsSearch != null && lvItemsSearch.getListOfItems().size() > 0 ) {
					userNotification.setItem(lvItemsSearch.getListOfItems().get(0));
				}
				if( UserNotificationManager.AddNotification(lvAgent.getTenantId(), userNotification) ) {
					session.getRemote().sendStringByFuture(AgentMessages.notificationMsgSuccess(tenantId, fromEmail, msgType, userNotification, null ).toString());
					return;
				}
			}
		}  catch( Exception e ) {
			log.exception(e, "EXCEPTION:: handleCreateNotification");
		}
		
		
		// Reached when the manager returns false or anything throws, so every failed create or
		// update gets one error reply.
		session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, msgType).toString());
	}
	
	/**
	 * Deletes a notification by "id" for the calling agent. Only the body id is read; the header
	 * is not checked.
	 */
	public static void handleDeleteNotification( Long tenantId, String fromEmail, int msgType, JSONObject header, JSONObject body, Session session ) {
		
		LoggerI log = Log5jImp.getInstance();
		String id;
		
		try {
			id = body.getString( "id" );
		} catch( JSONException e ) {
			log.debug("handleDeleteNotification: Invalid Message");
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, msgType).toString());
			} catch( Exception e2 ) {}
			
			return;
		}
		
		log.debug("handleDeleteNotification: id [%s]", id );
	    
		Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
		if( lvAgent == null ) {
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION, msgType).toString());
			} catch( Exception e ) {}
			
			return;
		}
		
		try {
			// The object is built only to echo the deleted id in the success reply; its other
			// fields are empty.
			UserNotification userNotification = new UserNotification(id, lvAgent.getId(), "", "", 0L, 0L, 0 );
			// Deletion is scoped to the agent's id, and a false result falls through to the error
			// reply.
			if( UserNotificationManager.DeleteNotification(lvAgent.getTenantId(), id, lvAgent.getId()) ) {
				session.getRemote().sendStringByFuture(AgentMessages.notificationMsgSuccess(tenantId, fromEmail, msgType, userNotification, null ).toString());
				return;
			}
		}  catch( Exception e ) {
			log.exception(e, "EXCEPTION:: handleDeleteNotification");
		}
		
		
		session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, msgType).toString());
	}
	
	/**
	 * Returns all of the agent's notifications, each with its item attached when found. A single
	 * items query serves the whole list.
	 */
	public static void handleGetAllNotifications( Long tenantId, String fromEmail, int msgType, JSONObject header, JSONObject body, Session session ) {
		
		LoggerI log = Log5jImp.getInstance();
		String lvUsername = "";
		
		
		
		try {
			lvUsername = header.getString( "from");
		} catch( JSONException e ) {
			log.debug("handleGetAllNotifications: Invalid Message");
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, msgType).toString());
			} catch( Exception e2 ) {}
			
			return;
		}
		
		log.debug("handleGetAllNotifications: [%s]", lvUsername );
	    
		Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
		if( lvAgent == null ) {
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION, msgType).toString());
			} catch( Exception e ) {}
			
			return;
		}
		
		
		try {
			// The list is read for the agent's tenant and id; an exception anywhere below is
			// logged and answered with an error.
			List<UserNotification> listOfNotifications = UserNotificationManager.getUserNotifications(lvAgent.getTenantId(), lvAgent.getId());
			
			JSONArray notifications = new JSONArray();
			
			Map<String, com.sococare.data.Item> lvMapItems = new HashMap<String, com.sococare.data.Item>();
			
			// id list for the items query, starting with a placeholder id; quotes are escaped
			String itemsIds = "( '-500' ";
			
			for (UserNotification userNotification : listOfNotifications ) {
				itemsIds += ", '"+String.valueOf(userNotification.getItemId()).replace("'", "''")+" '";
			}
			itemsIds += " )";
			
			// One search for all referenced items, limited to the range 1 to 100.
			ItemsSearch lvItemsSearch = lvAgent.agentSettings.getItems(lvAgent.getId(), lvAgent.getTenantId(), lvAgent.getEmail(), 1, 100, "-1", "-1", false, null, itemsIds, false, null, 0, false );
			if( lvItemsSearch != null ) {
				for (com.sococare.data.Item currentItem : lvItemsSearch.getListOfItems() ) {
					// Items are indexed by id so that each notification can find its item in one
					// map lookup.
					lvMapItems.put(currentItem.getId(), currentItem );
				}
			}
			
			// A notification whose item was not found is still sent, just without item data.
			for (UserNotification userNotification : listOfNotifications ) {
				com.sococare.data.Item lvNotificationItem = lvMapItems.get( userNotification.getItemId() );
				if( lvNotificationItem != null ) {
					userNotification.setItem(lvNotificationItem);
				}
				notifications.put(userNotification.toJSON());
			}
			
			session.getRemote().sendStringByFuture(AgentMessages.notificationMsgSuccess(tenantId, fromEmail, msgType, null, notifications ).toString());
			return;
		}  catch( Exception e ) {
			log.exception(e, "EXCEPTION:: handleGetAllNotifications");
		}
		
		
		session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, msgType).toString());
	}
	
	/**
	 * Carries either a single notification under "notification" or a list under "notifications".
	 * The key for a null argument is left out.
	 */
	public static JSONObject notificationMsgSuccess( Long tenantId, String fromEmail, int msgType, UserNotification userNotification, JSONArray listOfNotifications ) {
		
		try {
			JSONObject lvItemsSuccess = new JSONObject();
			lvItemsSuccess.put("tenantId", tenantId);
			lvItemsSuccess.put("email", fromEmail);
			lvItemsSuccess.put("msgType", msgType );
			lvItemsSuccess.put("status", ErrorCodes.GENERAL_SUCCESS);
			
			if( userNotification != null ) {
				lvItemsSuccess.put("notification", userNotification.toJSON());
			}
			
			if( listOfNotifications != null ) {
				lvItemsSuccess.put("notifications", listOfNotifications );
			}
						
			return lvItemsSuccess;
		} catch( Exception e ) {}
		return null;
	}
	
	/**
	 * Links the agent to a source account. itemId, authorId, mediaType, profileId and authorHandle
	 * are required; authorUserId is optional.
	 */
	public static void handleSourceAssociation( Long tenantId, String fromEmail, int msgType, JSONObject header, JSONObject body, Session session ) {
		
		LoggerI log = Log5jImp.getInstance();
		String itemId;
		
		int relation = 0;
		String authorId;
		int mediaType;
		Long profileId;
		String authorHandle;
		String authorUserId = null;
		
		try {
			itemId = body.getString( "itemId" );
			authorId = body.getString( "authorId" );
			mediaType = body.getInt( "mediaType" );
			profileId = body.getLong( "profileId" );
			authorHandle = body.getString( "authorHandle" );
			try {
				authorUserId = body.getString( "authorUserId" );
			} catch( Exception IGNORE ) {}
		} catch( JSONException e ) {
			log.debug("handleAgentAssociation: Invalid Message");
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, msgType).toString());
			} catch( Exception e2 ) {}
			
			return;
		}
		
		
		log.debug("handleAgentAssociation: itemId [%s]", itemId );
	    
		Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
		if( lvAgent == null ) {
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION, msgType).toString());
			} catch( Exception e ) {}
			
			return;
		}
		
		try {
			
			// Only a GENERAL_SUCCESS result from sourceAssociation sets the relation to 1 and
			// continues; any other result falls through to the error reply.
			if( lvAgent.sourceAssociation(session, profileId, mediaType, authorId, authorUserId ) == ErrorCodes.GENERAL_SUCCESS ) {
				relation = 1;
				
				// The success reply goes out before the relation request is queued, so the client
				// does not wait for the lookup.
				session.getRemote().sendStringByFuture(AgentMessages.getSourceAssociationSuccess( tenantId, fromEmail, msgType, itemId, relation, mediaType, authorId ).toString());
				
				AssociationRequest lvRequest = new AssociationRequest();
				lvRequest.setItemId(itemId);
				lvRequest.setTenantId(lvAgent.getTenantId());
				lvRequest.setEmail(lvAgent.getEmail());
				lvRequest.setProfileId(profileId);
				// The queued request always uses the source "Twitter", whatever mediaType the
				// client sent.
				lvRequest.setSource("Twitter");
				lvRequest.setAuthorId(authorId);
				lvRequest.setAuthorName(authorId);
				lvRequest.setAuthorHandle( authorHandle );
				
				SocialRelationsThread.getInstance().putRequest( lvRequest );
				
				return;
			}
			
			
		} catch( Exception e1 ) {
			log.exception(e1, "EXCEPTION:: handleAgentAssociation");
		}
		
		// Reached when sourceAssociation fails or an exception is thrown.
		session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, msgType).toString());
	}
	
	/**
	 * The reply echoes the item, relation and media type. The authorId argument is not placed in
	 * the object.
	 */
	public static JSONObject getSourceAssociationSuccess( Long tenantId, String fromEmail, int msgType, String itemId, int relation, int type, String authorId ) {
		
		try {
			JSONObject lvItemsSuccess = new JSONObject();
			lvItemsSuccess.put("tenantId", tenantId);
			lvItemsSuccess.put("email", fromEmail);
			lvItemsSuccess.put("msgType", msgType );
			lvItemsSuccess.put("status", ErrorCodes.GENERAL_SUCCESS);
			lvItemsSuccess.put("itemId", itemId );
			lvItemsSuccess.put("relation", relation );
			lvItemsSuccess.put("mediaType", type );
			return lvItemsSuccess;
		} catch( Exception e ) {}
		return null;
	}

	/*
	 * @parameters.
	 * 
	 * -- search string
	 * -- useSetting int
	 * 
	 */
	
	public static void searchContent( Long tenantId, String fromEmail, JSONObject header, JSONObject body, Session session, int msgType ) {
		
		// Runs a content search and returns the matching items. Failures give an empty list rather
		// than an error, and the success reply always uses msgType 2300 whatever msgType was
		// passed in.
		LoggerI log = Log5jImp.getInstance();
		String lvUsername = "";
		String lvSearchData = null;
		int lvUseSettings = 0;
		int lvLocation = -1;
		
		try {
			lvUsername = header.getString( "from");
			lvSearchData = body.getString( "search" );
			// "useSetting" is required. Only the value 1 applies the agent's date range; any other
			// value searches without one.
			lvUseSettings = body.getInt("useSetting");
			try {
				lvLocation = body.getInt("location");
			} catch( Exception IGNORE ) {}
			
		} catch( JSONException e ) {
			log.debug("searchContent:: Invalid Message");
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, msgType).toString());
			} catch( Exception e2 ) {}
			
			return;
		}
		
		log.debug("searchContent::   user [%s] search [%s] ", lvUsername, lvSearchData);
	    
		Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
		if( lvAgent == null ) {
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION, msgType).toString());
			} catch( Exception e ) {}
			return;
		}
		
		try {
			
			try {
				Long startTime = null;
				Long endTime = null;
				
				// restrict the search to the agent's configured date range
				if( lvUseSettings == 1 ) {
					startTime = lvAgent.agentSettings.getDateRangeStart();
					endTime = lvAgent.agentSettings.getDateRangeEnd();
				}
				
				// With null start and end times the search has no date limit.
				ContentSearch lvContectSearch = Tenants.searchContent(lvAgent.getTenantId(), lvAgent.getEmail(), lvSearchData, startTime, endTime );
				if( lvContectSearch != null ) {
					
					// Item details are fetched only when the search found something, using the ids
					// it found and the same useSetting flag, and they are added to the search's
					// results.
					if( lvContectSearch.getTotal() > 0 ) {
						ItemsSearch lvItemsSearch = lvAgent.agentSettings.getItems(lvAgent.getId(), lvAgent.getTenantId(), lvAgent.getEmail(), 1, 100, "-1", "-1", false, null, null, false, lvContectSearch.getItemsFound(), lvUseSettings, false );
						if( lvItemsSearch != null ) {
							lvContectSearch.addResults( lvItemsSearch.getListOfItems() ); 
						}
					} 
					
					// The total comes from the content search, not from the number of item details
					// found.
					JSONObject itemList = lvAgent.itemsListJSON(lvContectSearch.getTotal(), lvContectSearch.getResultArray());
					
					session.getRemote().sendStringByFuture(AgentMessages.searchContentSuccess(tenantId, fromEmail, itemList, lvLocation).toString());
					return;
				}
				
			} catch( Exception e ) {
				log.exception(e, "searchContent::   EXCEPTION ");
			}
			
			// Reached when the search returned null or threw; the client gets a success with total
			// 0 and an empty list.
			JSONArray lvArray = new JSONArray();
			JSONObject itemList = lvAgent.itemsListJSON(0, lvArray);
			
			session.getRemote().sendStringByFuture(AgentMessages.searchContentSuccess(tenantId, fromEmail, itemList, lvLocation).toString());
			return;
		} catch( Exception e ){
			log.exception(e, "searchContent:   EXCEPTION sending ");
		}  
	}
	
	/**
	 * The "location" key is added only when it is not -1, so a request without a location gets no
	 * location in the reply.
	 */
	public static JSONObject searchContentSuccess( Long tenantId, String fromEmail, JSONObject pItemsList, int location ) {
		
		try {
			JSONObject lvItemsSuccess = new JSONObject();
			lvItemsSuccess.put("tenantId", tenantId);
			lvItemsSuccess.put("email", fromEmail);
			lvItemsSuccess.put("msgType", 2300 );
			lvItemsSuccess.put("status", ErrorCodes.GENERAL_SUCCESS);
			if( location != -1 ) {
				lvItemsSuccess.put("location", location );
			}
			lvItemsSuccess.put("body", pItemsList );
			return lvItemsSuccess;
		} catch( Exception e ) {}
		return null;
	}
	
	/**
	 * Accepts (19501) or refuses an item offered by the ACD. Only "itemId" is required, and the
	 * reply echoes msgType and itemId with a success status.
	 */
	public static void handleAgentAIDOffer( Long tenantId, String fromEmail, int msgType, JSONObject header, JSONObject body, Session session ) {
		
		LoggerI log = Log5jImp.getInstance();
		String itemId;
		
		
		try {
			itemId = body.getString( "itemId" );
		} catch( JSONException e ) {
			log.debug("handleAgentAIDOffer: Invalid Message");
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, msgType).toString());
			} catch( Exception e2 ) {}
			
			return;
		}
		
		
		log.debug("handleAgentAIDOffer: itemId [%s]", itemId );
	    
		Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
		if( lvAgent == null ) {
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION, msgType).toString());
			} catch( Exception e ) {}
			
			return;
		}
		
		try {
			
			// 19501 accepts the offered item, anything else refuses it
			if( msgType == 19501 ) {
								
				// The accept goes to the ACD with the tenant, item, agent id and email.
				Messaging.getInstance().sendACDMessage(lvAgent.getTenantId(), ACDMessages.toJSONAgentOfferAccept(lvAgent.getTenantId(), itemId, lvAgent.getId(), lvAgent.getEmail()).toString());
				
				log.debug("");
				log.debug("tenant [%s] check if is northwind - accept item", lvAgent.getTenantId() );
				log.debug("");
				// these tenants keep items sticky to the agent
				if( lvAgent.getTenantId() == 172 || lvAgent.getTenantId() == 122 || lvAgent.getTenantId() == 2010 ) {
					log.debug("Northwind Agent Stickiness message" );
					
					// For these tenants the accepted item is also assigned to the agent as a
					// social media item, with null as the last argument.
					ACDMessages.handleAsssignItemToAgent(lvAgent.getTenantId(), itemId, lvAgent.getId(), lvAgent.getEmail(), ACDItem.MEDIA_TYPE_SOCIAL, null );
				}
				
			} else { 
				
				// A refusal first sets the agent's status to STATUS_REFUSED_ITEM, then tells the
				// ACD.
				lvAgent.changeStatus(session, Statuses.STATUS_REFUSED_ITEM);
				
				Messaging.getInstance().sendACDMessage(lvAgent.getTenantId(), ACDMessages.toJSONAgentOfferReject(lvAgent.getTenantId(), itemId, lvAgent.getId(), lvAgent.getEmail()).toString());
				
				log.debug("");
				log.debug("tenant [%s] check if is northwind - refuse item", lvAgent.getTenantId() );
				log.debug("");
				if( lvAgent.getTenantId() == 172 || lvAgent.getTenantId() == 122 || lvAgent.getTenantId() == 2010 ) {
					log.debug("Northwind Agent Stickiness message" );
					// For the same tenants the refusal is also recorded against the agent.
					ACDMessages.handleRefuseItemToAgent(lvAgent.getTenantId(), itemId, lvAgent.getId(), lvAgent.getEmail());
				}
			}
						
			// Both the accept and the refuse paths end with this success reply, built inline.
			JSONObject lvSuccess = new JSONObject();
			lvSuccess.put("tenantId", tenantId);
			lvSuccess.put("email", fromEmail);
			lvSuccess.put("msgType", msgType );
			lvSuccess.put("itemId", itemId );
			lvSuccess.put("status", ErrorCodes.GENERAL_SUCCESS);
			
			session.getRemote().sendStringByFuture(lvSuccess.toString());
			return;
		} catch( Exception e1 ) {
			log.exception(e1, "EXCEPTION:: handleDeleteNotification");
		}
		
		
		// Reached only when one of the ACD steps or the reply threw.
		session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, msgType).toString());
	}
	
}
