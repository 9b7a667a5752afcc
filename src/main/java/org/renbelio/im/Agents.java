/*
 * Keeps a per-tenant, in-memory registry of logged-in agents and does the database work around
 * them. loginAgent resolves the tenant, loads the user row and its filter settings into a fresh
 * Agent, checks credentials, then stores that Agent in two tenant-keyed maps (by email and by
 * login name), records the login and picks a starting status; logoutAgent undoes this. Lookups try
 * the login-name map first and then the email map, and the send methods push JSON text over the
 * agent's websocket session. The remaining methods each open a tenant read or write connection
 * from TenantAccessManager, run one or a few prepared statements, and disconnect in a finally
 * block.
 */
package org.renbelio.im;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;
import com.sococare.data.Group;
import com.sococare.data.GroupManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.RandomStringUtils;
import org.eclipse.jetty.websocket.api.Session;
import org.json.JSONArray;
import org.json.JSONObject;
import org.mindrot.jbcrypt.BCrypt;

public class Agents {

	/**
	 * Created lazily by getInstance; the constructor is public, so any instance built directly
	 * gets its own empty maps and its own key load.
	 */
	private static Agents			cInstance			= null;

	/**
	 * Tenant id to (email from the users row to Agent); both levels are ConcurrentHashMaps.
	 * syncAgentsWithACD and sendMessageToAll walk this map, so it decides who receives tenant-wide
	 * traffic.
	 */
	private Map<Long, Map<String, Agent>>	agentMapByEmail		= null;
	/**
	 * Tenant id to (login name exactly as passed to loginAgent to Agent); it holds the same Agent
	 * objects as the email map. An agent who logged in with an externalId is therefore reachable
	 * under that id here and under the email in the other map.
	 */
	private Map<Long, Map<String, Agent>>	agentMapByUsername	= null;

	/***
	 * Media Type for Cherry Picking
	 */
	public static int			MEDIA_TYPE_SOCIAL	= 1;
	/**
	 * A mediaType matching none of these three values skips all three ACD checks in
	 * sendMessageToCherryPicking, so the message is sent regardless of the agent's settings.
	 */
	public static int			MEDIA_TYPE_CHAT		= 2;
	public static int			MEDIA_TYPE_EMAIL	= 3;

	/**
	 * Used by changeStatusInDatbase; parameter 1 is the status id and parameter 2 is users.id.
	 */
	private static String			SQL_UPDATE_STATUS	= "UPDATE  users SET currentStatusId = ? WHERE id = ?";
	/**
	 * Read by loadUserSettingsFromDatabase with users.id as its single parameter, so usersfilter
	 * rows share their id with the user. The six plural columns hold JSON array text that is
	 * parsed column by column.
	 */
	private static String			SQL_SELECT_USER_SETTINGS = "SELECT lockByUserId,lockByDate,isFIFO,daterangeStart,daterangeEnd,profileId,refreshRate,dispositionId,clusterId,isSpam,isSentiment,priority,includeMine,autoLock,sortInfluence,dispositions,clusters,profiles,spams,priorities,sentiments,chatACDtype,emailACDtype,socialACDtype FROM usersfilter WHERE id = ? AND deletionTime = 0";


	/**
	 * Synchronized so concurrent first callers share one instance; the first call also runs the
	 * database read in loadSocialAppKeys while holding the class lock.
	 */
	public static synchronized Agents getInstance() {
		if (cInstance == null)
			cInstance = new Agents();

		return cInstance;
	}

	/**
	 * Starts with empty maps and null keys; the keys stay null if loadSocialAppKeys gets no
	 * connection, finds no row or hits an exception.
	 */
	public Agents() {
		agentMapByEmail = new ConcurrentHashMap<Long, Map<String, Agent>>();
		agentMapByUsername = new ConcurrentHashMap<Long, Map<String, Agent>>();
		facebookKey = null;
		facebookSecret = null;
		twitterKey = null;
		twitterSecret = null;
		loadSocialAppKeys();
	}

	/**
	 * This getter and the three after it return whatever loadSocialAppKeys stored at construction,
	 * which may be null.
	 */
	public String getFacebookKey() {
		return facebookKey;
	}

	public String getFacebookSecret() {
		return facebookSecret;
	}

	public String getTwitterKey() {
		return twitterKey;
	}

	public String getTwitterSecret() {
		return twitterSecret;
	}

	/**
	 * Returns GENERAL_ERROR when the tenant name is unknown, when no live user row matches
	 * username as email or externalId, when no usersfilter row exists, or when authorization
	 * fails. With userVCCBridge equal to 1 no credential is checked at all. A previous login under
	 * the same name is logged out first and its current status is carried over. The password
	 * argument is dereferenced on every non-bridge call, so it must not be null.
	 */
	public int loginAgent(String tenantName, String username, String password, String accessToken, Session session, int userVCCBridge, int sessionType, int currentSocial, int currentChat, int currentEmail, Long rightNowId, String rightNowChatId) {
		LoggerI log = Log5jImp.getInstance();

		// The tenant id comes from the shared connection (tenant -1); a missing or deleted tenant
		// ends the login before any user query runs.
		Long lvTenantId = getTenantId(tenantName);
		if (lvTenantId == null)
			return ErrorCodes.GENERAL_ERROR;

		// A new Agent is built on every login; the map puts further down replace any Agent already
		// stored for this email or login name.
		Agent lvAgent = new Agent(username);
		lvAgent.setTenantId(lvTenantId);
		lvAgent.setRightNowId(rightNowId);
		lvAgent.setRightNowChatId(rightNowChatId);

		// Fills id, email, stored password and token, limits and groups from the database; the id
		// set here is what loadUserSettingsFromDatabase queries with, so this call has to come
		// first.
		int lvResult = loadUserFromDatabase(lvTenantId, lvAgent, username);
		if (lvResult != ErrorCodes.GENERAL_SUCCESS)
			return ErrorCodes.GENERAL_ERROR;

		// A user without a live usersfilter row cannot log in, even with valid credentials.
		lvResult = loadUserSettingsFromDatabase(lvAgent);
		if (lvResult != ErrorCodes.GENERAL_SUCCESS)
			return ErrorCodes.GENERAL_ERROR;

		boolean lvAuthorizationSuccess = false;
		// Bridge logins are accepted outright and flagged through setUsingVCC(true); later they
		// start in STATUS_BUSY unless an earlier session's status is carried over.
		if (userVCCBridge == 1) {
			lvAuthorizationSuccess = true;
			lvAgent.setUsingVCC(true);
		} else {
			// The plain token from the client is checked against the BCrypt hash stored in
			// users.accessToken; a null token skips this check.
			if (accessToken != null) {
				if (BCrypt.checkpw(accessToken, lvAgent.getAccessToken()))
					lvAuthorizationSuccess = true;
			}

			// The password is compared as a plain string with the stored column. Both checks run,
			// and either one passing authorizes the login.
			if (password.equals(lvAgent.getPassword()))
				lvAuthorizationSuccess = true;
		}

		if (lvAuthorizationSuccess) {
			// Must run before the new Agent enters the maps: it finds the previous Agent for this
			// name, records its logout if it is still logged in, and returns its current status,
			// or -1 when there was none.
			Long alreadyLoggedStatusId = checkLoginExists(lvTenantId, username, session);

			// The session is set before the Agent becomes visible, so the session-matching
			// getAgent accepts only this new socket from here on.
			lvAgent.setSession(session);
			lvAgent.setCurrentSocial(currentSocial);
			lvAgent.setCurrentChats(currentChat);
			lvAgent.setCurrentEmails(currentEmail);

			// put agent as logged in
			Map<String, Agent> mapOfAgentsInTenant = agentMapByEmail.get(lvTenantId);
			// The inner map for a tenant is created on the first login in that tenant and is kept
			// after its last agent logs out.
			if (mapOfAgentsInTenant == null) {
				mapOfAgentsInTenant = new ConcurrentHashMap<String, Agent>();
				agentMapByEmail.put(lvTenantId, mapOfAgentsInTenant);
			}

			// Keyed by the email read from the database, which can differ from the login name when
			// the user signed in with an externalId.
			mapOfAgentsInTenant.put(lvAgent.getEmail(), lvAgent);

			mapOfAgentsInTenant = agentMapByUsername.get(lvTenantId);
			if (mapOfAgentsInTenant == null) {
				mapOfAgentsInTenant = new ConcurrentHashMap<String, Agent>();
				agentMapByUsername.put(lvTenantId, mapOfAgentsInTenant);
			}
			mapOfAgentsInTenant.put(username, lvAgent);

			// The logged size is that of the login-name map, since mapOfAgentsInTenant was
			// reassigned just above.
			log.debug("Login Agent: Added to list of actibe agents [%d]", mapOfAgentsInTenant.size());

			// record login in DB
			reportLogin(lvAgent.getTenantId(), lvAgent.getId(), 1, 0L, lvAgent.getGroups(), lvAgent.isSupervisor());

			// Runs after the login row is recorded; whatever the Agent's logoutAgent later returns
			// is what reportLogin stores as the session duration.
			lvAgent.loginAgent();
			// create user in direct messaging server here
			DirectMessagingThread.getInstance().addUser(lvAgent.getTenantId(), lvAgent.getId(), lvAgent.getEmail(), lvAgent.getTelligentUsername());

			lvAgent.setTenantName(tenantName);

			// Starting status, worked through: a replaced session in status 5 makes the new one
			// start in 5; otherwise a bridge login starts BUSY; otherwise a stored loginStatus of
			// 3 is reused, while 0 or below falls back to STATUS_LOGGEDIN. The check compares
			// against zero, so a carried status of 0 is also reused.
			if (alreadyLoggedStatusId >= 0) {
				log.debug("Login::  Already LoggedIn  Sending current Status [%s]", alreadyLoggedStatusId.toString());
				lvAgent.setLoginStatus(alreadyLoggedStatusId);
				lvAgent.changeStatus(session, alreadyLoggedStatusId);
			}
			else {

				if (userVCCBridge == 1) {
					lvAgent.setLoginStatus(Statuses.STATUS_BUSY);
					lvAgent.changeStatus(session, lvAgent.getLoginStatus());
				}
				else {
					// set default status to loggedin ready
					if (lvAgent.getLoginStatus() > 0) {
						// A positive loginStatus from the users row, as read in
						// loadUserFromDatabase or saved by saveLoginStatus, becomes the starting
						// status.
						lvAgent.setLoginStatus(lvAgent.getLoginStatus());
						lvAgent.changeStatus(session, lvAgent.getLoginStatus());
					} else {
						lvAgent.setLoginStatus(Statuses.STATUS_LOGGEDIN);
						lvAgent.changeStatus(session, Statuses.STATUS_LOGGEDIN);
					}
				}
			}

			return ErrorCodes.GENERAL_SUCCESS;
		} else
			return ErrorCodes.GENERAL_ERROR;
	}

	/**
	 * The session parameter is not used in the lookup. The old Agent stays in the maps here and is
	 * overwritten by loginAgent's puts. The inner catch means a failure while logging or reporting
	 * the old logout still lets its status be returned; only a failure of getCurrentStatus itself
	 * turns into -1.
	 */
	private Long checkLoginExists(Long tenantId, String username, Session session) {
		LoggerI log = Log5jImp.getInstance();

		Agent lvAgent = getAgent(tenantId, username);
		if (lvAgent == null)
			return -1L;

		try {
			try {
				log.debug("Agent[%s]:  checkLoginExists LOGOUT 2nd user SEND ON session [%s]", lvAgent.getEmail(), lvAgent.getSession().toString());
				if (lvAgent.isLoggedIn()) {
					// The old session's logout is recorded with the supervisor flag false, so
					// reportLogin stores the agent's groups and not the fixed supervisor entry.
					reportLogin(lvAgent.getTenantId(), lvAgent.getId(), 2, lvAgent.logoutAgent(), lvAgent.getGroups(), false);
				}
			} catch (Exception e) {
			}

			return lvAgent.getCurrentStatus();
		} catch (Exception e) {
			return -1L;
		}

	}

	/**
	 * Static and read-only on the shared connection (tenant -1). Returns null when no connection
	 * is available, no live tenant has that name, or the query throws; a deleted tenant
	 * (deletionTime not 0) counts as unknown.
	 */
	public static Long getTenantId(String pName) {
		LoggerI log = Log5jImp.getInstance();

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(-1L, TenantAccessManager.READ_CONNECTION);
		if (odbcAccess == null)
			return null;

		try {

			String lvSQLQuery = "SELECT id FROM tenants WHERE name = ? AND deletionTime = 0";

			odbcAccess.CreatePrepareStatement(lvSQLQuery);
			odbcAccess.SetField(1, pName);

			ResultSet r = odbcAccess.Select();
			if (r.next()) {
				return r.getLong("id");
			}
		} catch (SQLException e) {
			log.exception(e, "EXCEPTION: getTenantId");
		} finally {
			odbcAccess.Disconnect();
		}

		return null;
	}

	/**
	 * Fills lvAgent from the first matching users row, with the joined user and tenant columns; a
	 * missing joined row gives null strings and 0 for numeric columns, as JDBC getInt and getLong
	 * return 0 for SQL NULL. Returns GENERAL_ERROR when no row matches, as well as on driver,
	 * connection or SQL failure.
	 */
	private int loadUserFromDatabase(Long tenantId, Agent lvAgent, String username) {
		LoggerI log = Log5jImp.getInstance();
		log.debug("Agent[%s]:  loadUserFromDatabase", username);

		try {
			// The driver class load is repeated in most methods here; if it fails the method
			// returns before any connection is taken.
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			log.exception(e, "Agent[%s]:  loadUserFromDatabase - EXCEPTION drive name", username);
			return ErrorCodes.GENERAL_ERROR;
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (odbcAccess == null)
			return ErrorCodes.GENERAL_ERROR;

		try {

			String lvQuery = " SELECT users.id,users.email,users.password,users.fname,users.lname,users.role,users.tenantId, ";
			lvQuery += " users.URLimage,users.loginStatus,users.showProfiles,users.accessToken, ";
			lvQuery += " users.accessTokenTTL,users.chatWelcomeMessage,users.chatTerminateMessage,users.five9userId, users.maxChat,users.maxEmail, users.maxSocial, telligentusers.username, tenants.telligentVersion, tenants.withReplyAuthorCheck,tenants.showContentSearch, ";
			lvQuery += "  tenants.rnEndPoint, tenants.rnUsername, tenants.rnPassword ";
			lvQuery += " FROM users ";
			lvQuery += " left join  telligentusers ON telligentusers.userid = users.id ";
			lvQuery += " left join  tenants  ON tenants.id = users.tenantId ";

			// The same value is bound to both email and externalId, so a caller may log in with
			// either identifier.
			lvQuery += " WHERE (users.email = ? OR users.externalId = ?) AND users.tenantId = ? AND users.deletionTime = 0 ";

			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, username);
			odbcAccess.SetField(2, username);
			odbcAccess.SetField(3, tenantId);

			ResultSet r = odbcAccess.Select();
			if (r.next()) {
				lvAgent.setId(r.getLong("id"));
				lvAgent.setEmail(r.getString("email"));
				lvAgent.setPassword(r.getString("password"));
				lvAgent.setFname(r.getString("fname"));
				lvAgent.setLname(r.getString("lname"));
				lvAgent.setRole(r.getInt("role"));
				lvAgent.setURLimage(r.getString("URLimage"));
				// Overwrites the tenant id set by loginAgent with the row's value, which the WHERE
				// clause forces to be the same.
				lvAgent.setTenantId(r.getLong("tenantId"));
				lvAgent.setLoginStatus(r.getLong("loginStatus"));
				// Any positive showProfiles value counts as true; 0 or NULL counts as false.
				if (r.getInt("showProfiles") > 0)
					lvAgent.setShowProfiles(true);
				else
					lvAgent.setShowProfiles(false);
				lvAgent.setAccessToken(r.getString("accessToken"));
				lvAgent.setAccessTokenTTL(r.getInt("accessTokenTTL"));
				lvAgent.setTelligentUsername(r.getString("username"));
				lvAgent.setTelligentVersion(r.getInt("telligentVersion"));
				lvAgent.setWithReplyAuthorCheck(r.getInt("withReplyAuthorCheck"));
				lvAgent.setShowContentSearch(r.getInt("showContentSearch"));
				lvAgent.setWelcomeChatMessage(r.getString("chatWelcomeMessage"));
				lvAgent.setChatTerminateMessage(r.getString("chatTerminateMessage"));
				lvAgent.setFive9UserId(r.getLong("five9userId"));

				lvAgent.setMaxChats(r.getInt("maxChat"));
				lvAgent.setMaxEmails(r.getInt("maxEmail"));
				lvAgent.setMaxSocial(r.getInt("maxSocial"));

				lvAgent.setRnEndPoint(r.getString("rnEndPoint"));
				lvAgent.setRnUsername(r.getString("rnUsername"));
				lvAgent.setRnPassword(r.getString("rnPassword"));

				// The group list is replaced only when GroupManager returns a list; on null the
				// Agent keeps whatever group list it already had.
				List<Long> lvListOfGroups = GroupManager.getUserGroups(tenantId, lvAgent.getId());
				if (lvListOfGroups != null)
					lvAgent.setListOfGroups(lvListOfGroups);

				log.debug("Agent[%s]:  loadUserFromDatabase successfuly [%s]", username, lvAgent.getId());

				return ErrorCodes.GENERAL_SUCCESS;
			}

		} catch (SQLException e) {
			log.exception(e, "Agent[%s]:  loadUserFromDatabase - EXCEPTION select", username);
		} finally {
			odbcAccess.Disconnect();
		}
		return ErrorCodes.GENERAL_ERROR;
	}

	/**
	 * Runs the same user match as loadUserFromDatabase but reads one column. Returns null when
	 * nothing matches, when the column is NULL, or on driver, connection or SQL failure, so
	 * callers cannot tell these cases apart.
	 */
	public String loadUserchatTerminateMessage(Long tenantId, String email) {
		LoggerI log = Log5jImp.getInstance();
		log.debug("Agent[%s]:  loadUserchatTerminateMessage", email);

		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			log.exception(e, "Agent[%s]:  loadUserFromDatabase - EXCEPTION drive name", email);
			return null;
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (odbcAccess == null)
			return null;

		try {

			String lvQuery = " SELECT chatTerminateMessage ";
			lvQuery += " FROM users ";

			lvQuery += " WHERE (users.email = ? OR users.externalId = ?) AND users.tenantId = ? AND users.deletionTime = 0 ";

			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, email);
			odbcAccess.SetField(2, email);
			odbcAccess.SetField(3, tenantId);

			ResultSet r = odbcAccess.Select();
			if (r.next()) {
				return r.getString("chatTerminateMessage");
			}

		} catch (SQLException e) {
			log.exception(e, "Agent[%s]:  loadUserFromDatabase - EXCEPTION select", email);
		} finally {
			odbcAccess.Disconnect();
		}
		return null;
	}

	/**
	 * The tenant id arrives as text and is parsed with Long.valueOf, so non-numeric input throws
	 * NumberFormatException to the caller. Returns false when the tenant has no map or the name is
	 * not in it.
	 */
	private boolean setAgentsessionByUsername(String tenantId, String username, Session session) {
		Map<String, Agent> mapOfAgentsInTenant = agentMapByUsername.get(Long.valueOf(tenantId));
		if (mapOfAgentsInTenant == null)
			return false;

		Agent lvAgent = mapOfAgentsInTenant.get(username);
		if (lvAgent == null)
			return false;

		lvAgent.setSession(session);

		return true;
	}

	/**
	 * Tries the login-name map first and the email map only if that fails; the result of the email
	 * attempt is discarded, so a name found in neither map changes nothing.
	 */
	public void setAgentsession(String tenantId, String username, Session session) {
		if (setAgentsessionByUsername(tenantId, username, session) == false) {
			setAgentsessionByEmail(tenantId, username, session);
		}
	}

	/**
	 * The value passed as username is looked up as an email key here.
	 */
	public boolean setAgentsessionByEmail(String tenantId, String username, Session session) {
		Map<String, Agent> mapOfAgentsInTenant = agentMapByEmail.get(Long.valueOf(tenantId));
		if (mapOfAgentsInTenant == null)
			return false;

		Agent lvAgent = mapOfAgentsInTenant.get(username);
		if (lvAgent == null)
			return false;

		lvAgent.setSession(session);

		return true;
	}

	/**
	 * Only the socket the agent logged in on can log it out; any other session gets GENERAL_ERROR
	 * and the agent stays registered. The steps run in order: set the logged-out status on the
	 * stored session, record the logout with its duration, remove the agent from both maps, then
	 * remove it from direct messaging.
	 */
	public int logoutAgent(Long tenantId, String fromEmail, Session session) {
		Agent lvAgent = getAgent(tenantId, fromEmail, session);
		if (lvAgent == null)
			return ErrorCodes.GENERAL_ERROR;

		lvAgent.changeStatus(lvAgent.getSession(), Statuses.STATUS_LOGGEDOUT);
		// calculate duration and store for this session - report login to db
		reportLogin(lvAgent.getTenantId(), lvAgent.getId(), 2, lvAgent.logoutAgent(), lvAgent.getGroups(), false);

		// remove agent from agent Lists
		removeAgentFromMaps(lvAgent);

		// remove user from direct messaging
		DirectMessagingThread.getInstance().removeUser(lvAgent.getId(), lvAgent.getTelligentUsername());

		return ErrorCodes.GENERAL_SUCCESS;
	}

	/**
	 * Email map first, then login-name map; each step returns early on a null agent and skips a
	 * tenant with no map.
	 */
	private void removeAgentFromMaps(Agent agent) {
		removeAgentFromMapsByEmail(agent);
		removeAgentFromMapsByUsername(agent);
	}

	private void removeAgentFromMapsByEmail(Agent agent) {
		LoggerI log = Log5jImp.getInstance();

		if (agent == null)
			return;

		Map<String, Agent> mapOfAgentsInTenant = agentMapByEmail.get(agent.getTenantId());
		if (mapOfAgentsInTenant != null) {
			mapOfAgentsInTenant.remove(agent.getEmail());
			log.debug("Agent Removed: size of list of active [%d]", mapOfAgentsInTenant.size());
		}

	}

	private void removeAgentFromMapsByUsername(Agent agent) {
		LoggerI log = Log5jImp.getInstance();

		if (agent == null)
			return;

		Map<String, Agent> mapOfAgentsInTenant = agentMapByUsername.get(agent.getTenantId());
		if (mapOfAgentsInTenant != null) {
			mapOfAgentsInTenant.remove(agent.getUsername());
			log.debug("Agent Removed: size of list of active [%d]", mapOfAgentsInTenant.size());
		}
	}
	
	/**
	 * Only detaches the agent from direct messaging; it stays in both maps with its status and
	 * session, so sendMessageTo can still find it until logoutAgent runs.
	 */
	public void lostSession(Long tenantId, String fromEmail) {
		LoggerI log = Log5jImp.getInstance();
		log.debug("LOST SESSION: Getting Agent from Session ");
		Agent lvAgent = getAgent(tenantId, fromEmail);
		if (lvAgent == null)
			return;
		
		log.debug("LOST SESSION: Agent[%s] ", lvAgent.getEmail());
		
		DirectMessagingThread.getInstance().removeUser(lvAgent.getId(), lvAgent.getTelligentUsername());
		
	}

	/**
	 * The session check is a reference comparison, so a different Session object for the same
	 * agent returns null just like an unknown agent does.
	 */
	public Agent getAgent(Long tenantId, String username,Session session) {

		Agent lvAgent = getAgent(tenantId,username);
		// only the socket the agent logged in on acts as that agent
		if (lvAgent==null || lvAgent.getSession() != session) return null;
		
		return lvAgent;

	}
	
	/**
	 * The same string is tried against the login-name map first and then against the email map, so
	 * callers may pass either form.
	 */
	public Agent getAgent(Long tenantId, String username) {
		LoggerI log = Log5jImp.getInstance();

		log.debug("getAgent [%s]", username);

		Agent lvAgent = getAgentByUsername(tenantId,username);
		if (lvAgent!=null) return lvAgent;
		
		return getAgentByEmail(tenantId,username);
	}
	
	
	private Agent getAgentByEmail(Long tenantId, String username) {
		LoggerI log = Log5jImp.getInstance();
		log.debug("");
		log.debug("getAgentByEmail %s", username);

		Map<String, Agent> mapOfAgentsInTenant = agentMapByEmail.get(tenantId);
		if (mapOfAgentsInTenant == null) {
			log.debug("mapOfAgentsInTenant null");
			return null;
		}

		Agent lvAgent = mapOfAgentsInTenant.get(username);
		if (lvAgent == null) {
			log.debug("no lvAgent mapOfAgentsInTenant");
			return null;
		}
		
		return lvAgent;
	}
	
	private Agent getAgentByUsername(Long tenantId, String username) {
		LoggerI log = Log5jImp.getInstance();
		log.debug("  getAgentByUsername %s", username);

		Map<String, Agent> mapOfAgentsInTenant = agentMapByUsername.get(tenantId);
		if (mapOfAgentsInTenant == null) {
			log.debug("  no mapOfAgentsInTenant");
			return null;
		}

		Agent lvAgent = mapOfAgentsInTenant.get(username);
		if (lvAgent == null) {
			log.debug("  no lvAgent in this mapOfAgentsInTenant");
			return null;
		}
		
		return lvAgent;
	}

	/**
	 * Iterates the tenant's email map; ConcurrentHashMap iteration tolerates logins and logouts
	 * happening during the loop. Any exception ends the whole loop silently, so one failing agent
	 * stops the sync for every agent after it.
	 */
	public void syncAgentsWithACD(Long tenantId) {
		LoggerI log = Log5jImp.getInstance();

		try {
			Map<String, Agent> mapOfAgentsInTenant = agentMapByEmail.get(tenantId);
			if (mapOfAgentsInTenant == null)
				return;

			log.debug("syncAgentsWithACD:  number of Agents [%d]", mapOfAgentsInTenant.size());

			Iterator<Entry<String, Agent>> it = mapOfAgentsInTenant.entrySet().iterator();

			while (it.hasNext()) {
				Map.Entry<String, Agent> pairs = (Map.Entry<String, Agent>) it.next();
				Agent lvAgent = pairs.getValue();
				// only agents that belong to a group are sent to the ACD
				if (lvAgent.hasGroups()) {
					// The ACD payload is built with toJSONACD(null) and routed through Messaging
					// for the agent's own tenant.
					Messaging.getInstance().sendACDMessage(lvAgent.getTenantId(), lvAgent.toJSONACD(null).toString());
				}
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Every agent in the tenant's email map gets the message. The caller's pMsg is modified in
	 * place: tenantId and email are overwritten before each send, so after the loop it carries the
	 * last recipient's email. A failure on one socket is caught per agent and does not stop the
	 * others.
	 */
	public void sendMessageToAll(Long tenantId, JSONObject pMsg) {
		LoggerI log = Log5jImp.getInstance();

		try {
			Map<String, Agent> mapOfAgentsInTenant = agentMapByEmail.get(tenantId);
			if (mapOfAgentsInTenant == null)
				return;

			log.debug("sendMessageToAll:  number of Agents [%d]", mapOfAgentsInTenant.size());

			Iterator<Entry<String, Agent>> it = mapOfAgentsInTenant.entrySet().iterator();

			while (it.hasNext()) {
				Map.Entry<String, Agent> pairs = (Map.Entry<String, Agent>) it.next();
				Agent lvAgent = pairs.getValue();
				// Agents come from the tenant's own map, so this test passes for each of them
				// unless an agent's tenant id was changed after login.
				if (lvAgent.getTenantId().longValue() == tenantId.longValue()) {
					try {
						log.debug("sendMessageToAll:  sending to [%s]", lvAgent.getEmail());
						pMsg.put("tenantId", tenantId);
						pMsg.put("email", lvAgent.getEmail());
						// sendStringByFuture queues the text and returns without waiting, so a
						// logged "sent" line does not mean the client received it.
						lvAgent.getSession().getRemote().sendStringByFuture(pMsg.toString());
						log.debug("sendMessageToAll:  msg sent to [%s]", lvAgent.getEmail());
					} catch (Exception e) {

					}
				}
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Each distinct name is sent to once. For example ["a","b","a"] sends to a and b only: a name
	 * is remembered after its first attempt even when sendMessageTo returned false, because that
	 * method catches its own exceptions.
	 */
	public void sendMessageToUsers(Long tenantId,JSONArray usernames,JSONObject pMsg) {
		if (usernames == null) return;
		Map <String,String> usersMap = new HashMap <String,String>();

		for (int i=0;i < usernames.length();i++) {
			try {
				String username = usernames.getString(i);
				if (usersMap.get(username)==null) {
					sendMessageTo(tenantId,username,pMsg);
					usersMap.put(username,username);				
				}				
			} catch(Exception e) {}
		}
	}	
	
	/**
	 * No de-duplication here: a name listed twice is checked and possibly sent to twice. A null
	 * list or message returns before any send.
	 */
	public void sendMessageToCherryPickUsers(Long tenantId,List<String> users,JSONObject pMsg,int mediaType) {
		if (users == null) return;
		if (pMsg == null) return;
		
		for (String userId : users) {
			try {
				sendMessageToCherryPicking(tenantId,userId,pMsg,mediaType);				
			} catch(Exception e) {}
		}
	}
	
	/**
	 * Unlike the List overload this one does not test pMsg; any exception for one entry is caught
	 * and the loop moves on to the next.
	 */
	public void sendMessageToCherryPickUsers(Long tenantId,JSONArray usernames,JSONObject pMsg,int mediaType) {
		if (usernames == null) return;
		
		for (int i=0;i < usernames.length();i++) {
			try {
				sendMessageToCherryPicking(tenantId,usernames.getString(i),pMsg,mediaType);				
			} catch(Exception e) {}
		}
	}
	
	/**
	 * A name that appears twice in the list receives the message twice.
	 */
	public void sendMessageToUsers(Long tenantId,List<String> users,JSONObject pMsg) {
		if (users == null) return;
		if (pMsg == null) return;
		
		for (String userId : users) {
			try {
				sendMessageTo(tenantId,userId,pMsg);				
			} catch(Exception e) {}
		}
	}	
	
	/**
	 * Returns true as soon as the text is queued on the agent's socket, and false when no agent is
	 * found by name or email or when any exception occurs, such as a null session. The tenantId
	 * and email fields are written into the caller's pMsg object.
	 */
	public boolean sendMessageTo(Long tenantId,String userEmail,JSONObject pMsg) {
		LoggerI log = Log5jImp.getInstance();

		try {
				log.debug("sendMessageTo:  sending to [%s]", userEmail);
				
				// see if container has session for agent
				Agent lvAgent = getAgent(tenantId,userEmail);
				if (lvAgent == null)
					return false;
				
				log.debug("  lvAgentIsNotNull!");
				
				
				pMsg.put("tenantId", tenantId);
				pMsg.put("email", lvAgent.getEmail());
				
				lvAgent.getSession().getRemote().sendStringByFuture(pMsg.toString());
				log.debug("sendMessageTo:  msg sent to [%s]", lvAgent.getEmail());

				return true;
			
		} catch (Exception e) {
		}
		
		return false;
	}
	
	/**
	 * Same as sendMessageTo, but the agent must use cherry picking for the given channel. For
	 * example, with mediaType MEDIA_TYPE_CHAT and a chatACDtype other than ACD_CHERRY_PICKING it
	 * returns false and sends nothing.
	 */
	public boolean sendMessageToCherryPicking(Long tenantId,String userEmail,JSONObject pMsg,int mediaType) {
		LoggerI log = Log5jImp.getInstance();

		try {
				log.debug("sendMessageToCherryPicking:  sending to [%s] mediaType[%d]", userEmail,mediaType);
				
				// see if container has session for agent
				Agent lvAgent = getAgent(tenantId,userEmail);
				if (lvAgent == null)
					return false;
				
				// only accept if the agent is doing cherry pick, otherwise don't send
				if (mediaType == MEDIA_TYPE_SOCIAL && lvAgent.agentSettings.getSocialACDtype()!=AgentSettings.ACD_CHERRY_PICKING) return false;
				if (mediaType == MEDIA_TYPE_CHAT && lvAgent.agentSettings.getChatACDtype()!=AgentSettings.ACD_CHERRY_PICKING) return false;
				if (mediaType == MEDIA_TYPE_EMAIL && lvAgent.agentSettings.getEmailACDtype()!=AgentSettings.ACD_CHERRY_PICKING) return false;
				
				pMsg.put("tenantId", tenantId);
				pMsg.put("email", lvAgent.getEmail());
				
				lvAgent.getSession().getRemote().sendStringByFuture(pMsg.toString());
				log.debug("sendMessageToCherryPicking:  msg sent to [%s]", lvAgent.getEmail());

				return true;
			
		} catch (Exception e) {
		}
		
		return false;
	}


	/**
	 * Needs the agent's id and tenant id already set, which loadUserFromDatabase does. Returns
	 * GENERAL_SUCCESS only when a live usersfilter row exists; any exception, not only
	 * SQLException, is logged and turns into GENERAL_ERROR. The settings username is set to the
	 * agent's email, not the login name.
	 */
	public int loadUserSettingsFromDatabase(Agent lvAgent) {

		LoggerI log = Log5jImp.getInstance();
		if (lvAgent == null)
			return ErrorCodes.GENERAL_ERROR;

		log.debug("Agent[%s]:  loadUserSettingsFromDatabase", lvAgent.getEmail());

		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			log.exception(e, "Agent[%s]:  loadUserSettingsFromDatabase - EXCEPTION drive name", lvAgent.getEmail());
			return ErrorCodes.GENERAL_ERROR;
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(lvAgent.getTenantId(), TenantAccessManager.READ_CONNECTION);
		if (odbcAccess == null)
			return ErrorCodes.GENERAL_ERROR;

		try {
			odbcAccess.CreatePrepareStatement(SQL_SELECT_USER_SETTINGS);
			odbcAccess.SetField(1, lvAgent.getId());

			ResultSet r = odbcAccess.Select();
			if (r.next()) {
				lvAgent.agentSettings.setFIFO(r.getBoolean("isFIFO"));
				lvAgent.agentSettings.setDateRangeStart(r.getLong("daterangeStart"));
				lvAgent.agentSettings.setDateRangeEnd(r.getLong("daterangeEnd"));
				lvAgent.agentSettings.setProfileId(r.getLong("profileId"));
				lvAgent.agentSettings.setRefreshRate(r.getInt("refreshRate"));
				lvAgent.agentSettings.setDispositionId(r.getLong("dispositionId"));
				lvAgent.agentSettings.setClusterId(r.getLong("clusterId"));
				lvAgent.agentSettings.setIsSpam(r.getInt("isSpam"));
				lvAgent.agentSettings.setIsSentiment(r.getInt("isSentiment"));
				lvAgent.agentSettings.setPriority(r.getInt("priority"));
				lvAgent.agentSettings.setIncludeMine(r.getInt("includeMine"));
				lvAgent.agentSettings.setLockByUserId(r.getLong("lockByUserId"));
				lvAgent.agentSettings.setLockByDate(r.getLong("lockByDate"));
				lvAgent.agentSettings.setUsername(lvAgent.getEmail());
				lvAgent.agentSettings.setUserId(lvAgent.getId());
				lvAgent.agentSettings.setAutoLock(r.getInt("autoLock"));
				lvAgent.agentSettings.setSortInfluence(r.getInt("sortInfluence"));

				// Each JSON column is parsed in its own try; NULL or invalid text throws inside it
				// and leaves that setting as it was, while the other columns still load.
				String lvTMPString = r.getString("dispositions");
				try {
					JSONArray dispositions = new JSONArray(lvTMPString);
					lvAgent.agentSettings.setDispositions(dispositions);
				} catch (Exception e) {
				}

				lvTMPString = r.getString("clusters");
				try {
					JSONArray clusters = new JSONArray(lvTMPString);
					lvAgent.agentSettings.setClusters(clusters);
				} catch (Exception e) {
				}

				lvTMPString = r.getString("profiles");
				try {
					JSONArray profiles = new JSONArray(lvTMPString);
					lvAgent.agentSettings.setProfiles(profiles);
				} catch (Exception e) {
				}

				lvTMPString = r.getString("spams");
				try {
					JSONArray spams = new JSONArray(lvTMPString);
					lvAgent.agentSettings.setSpams(spams);
				} catch (Exception e) {
				}

				lvTMPString = r.getString("priorities");
				try {
					JSONArray priorities = new JSONArray(lvTMPString);
					lvAgent.agentSettings.setPriorities(priorities);
				} catch (Exception e) {
				}

				lvTMPString = r.getString("sentiments");
				try {
					JSONArray sentiments = new JSONArray(lvTMPString);
					lvAgent.agentSettings.setSentiments(sentiments);
				} catch (Exception e) {
				}

				// The three ACD types read here are what sendMessageToCherryPicking compares
				// against ACD_CHERRY_PICKING.
				lvAgent.agentSettings.setChatACDtype(r.getInt("chatACDtype"));
				lvAgent.agentSettings.setEmailACDtype(r.getInt("emailACDtype"));
				lvAgent.agentSettings.setSocialACDtype(r.getInt("socialACDtype"));

				log.debug("Agent[%s]:  loadUserSettingsFromDatabase successfuly [%s]", lvAgent.getEmail(), lvAgent.getId());

				return ErrorCodes.GENERAL_SUCCESS;
			}

		} catch (Exception e) {
			log.exception(e, "loadUserSettingsFromDatabase - EXCEPTION select");
		} finally {
			odbcAccess.Disconnect();
		}
		return ErrorCodes.GENERAL_ERROR;
	}

	/**
	 * loginType 2 means logout and removes the user's activelogins row; any other value adds or
	 * refreshes that row. A history row goes into logins on every call with the time in epoch
	 * seconds and the given duration. Exceptions are swallowed without logging, so callers get no
	 * sign of failure.
	 */
	private void reportLogin(Long tenantId, Long id, int loginType, Long duration, JSONArray groups, boolean isSupervisor) {
		LoggerI log = Log5jImp.getInstance();

		log.debug("Agent[%s]:  report Login  action [%d]", id.toString(), loginType);

		String insertGroups = "[]";

		// Supervisors are stored with a fixed one-element group list; others get their groups as
		// JSON text, or an empty array when groups is null.
		if (isSupervisor)
			insertGroups = "[{\"id\":1,\"name\":\"Supervisor\"}]";
		else if (groups != null)
			insertGroups = groups.toString();

		if (isSupervisor) {
			log.debug(" is Supervisor");
			log.debug("   -> insertGroups[%s]", insertGroups);
		}

		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			log.exception(e, "Agent[%s]:  report Login - EXCEPTION drive name", id.toString());
			return;
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		if (odbcAccess == null)
			return;

		try {

			// Save Loging in logins table for history tracking
			String lvQuery = "INSERT INTO logins (userId,loginType,loginTime,duration) VALUES(?,?,?,?) ";

			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, id);
			odbcAccess.SetField(2, loginType);
			// Login time is stored in whole seconds since the epoch, the unit used for every
			// timestamp written in this class.
			odbcAccess.SetField(3, System.currentTimeMillis() / 1000);
			odbcAccess.SetField(4, duration);
			odbcAccess.InsertUpdate();

			// keep track of who's logged in
			// on logout remove the agent from active logins

			if (loginType == 2) {
				lvQuery = "DELETE FROM activelogins WHERE userId = ?";

				odbcAccess.CreatePrepareStatement(lvQuery);
				odbcAccess.SetField(1, id);
				odbcAccess.InsertUpdate();
			} else {

				lvQuery = "INSERT INTO activelogins (tenantId,userId,groups,creationTime) VALUES(?,?,?,?) ";

				odbcAccess.CreatePrepareStatement(lvQuery);
				odbcAccess.SetField(1, tenantId);
				odbcAccess.SetField(2, id);
				odbcAccess.SetField(3, insertGroups);
				odbcAccess.SetField(4, System.currentTimeMillis() / 1000);

				int lvResult = odbcAccess.InsertUpdate();
				// The fallback update runs only when InsertUpdate reports no inserted row; if the
				// insert throws instead, the catch ends the method and creationTime is not
				// refreshed.
				if (lvResult <= 0) {
					// update
					lvQuery = "UPDATE activelogins  set creationTime = ? WHERE userId = ? ";
					odbcAccess.CreatePrepareStatement(lvQuery);
					odbcAccess.SetField(1, System.currentTimeMillis() / 1000);
					odbcAccess.SetField(2, id);
					odbcAccess.InsertUpdate();
				}
			}

		} catch (Exception e) {

		} finally {
			odbcAccess.Disconnect();

		}
	}

	/**
	 * Writes every in-memory setting back to the agent's usersfilter row. Returns GENERAL_SUCCESS
	 * only if a live row was updated; a user without such a row gets GENERAL_ERROR and no row is
	 * created. A null JSON array throws on toString and also ends in GENERAL_ERROR.
	 */
	public int updateUserSettingsInDB(Agent pAgent) {

		LoggerI log = Log5jImp.getInstance();
		log.debug("Agent[%s]:  updateUserSettingsInDB", pAgent.getEmail());

		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			log.exception(e, "Agent[%s]:  updateUserSettingsInDB - EXCEPTION drive name", pAgent.getEmail());
			return ErrorCodes.GENERAL_ERROR;
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(pAgent.getTenantId(), TenantAccessManager.WRITE_CONNECTION);
		if (odbcAccess == null)
			return ErrorCodes.GENERAL_ERROR;

		try {
			String lvSQLQuery = " UPDATE usersfilter SET isFIFO=?,daterangeStart=?, daterangeEnd=?,profileId=?,refreshRate= ?, dispositionId = ?, clusterId = ? , isSpam = ? , isSentiment = ? , priority = ? , includeMine = ?, modificationTime = ?,lockByUserId = ?, lockByDate = ?, autoLock = ?,sortInfluence =?,  dispositions = ?,clusters = ?,profiles = ?, spams = ?,priorities =?,sentiments=?,chatACDtype = ?, emailACDtype =? ,socialACDtype =?  WHERE id = ? AND deletionTime = 0";

			// The 26 SetField positions below must follow the column order in the statement; the
			// final one, position 26, is the WHERE id.
			odbcAccess.CreatePrepareStatement(lvSQLQuery);

			// The boolean is stored as 1 or 0; loadUserSettingsFromDatabase reads it back with
			// getBoolean.
			odbcAccess.SetField(1, pAgent.agentSettings.isFIFO() ? 1 : 0);
			odbcAccess.SetField(2, pAgent.agentSettings.getDateRangeStart());
			odbcAccess.SetField(3, pAgent.agentSettings.getDateRangeEnd());
			odbcAccess.SetField(4, pAgent.agentSettings.getProfileId());
			odbcAccess.SetField(5, pAgent.agentSettings.getRefreshRate());
			odbcAccess.SetField(6, pAgent.agentSettings.getDispositionId());
			odbcAccess.SetField(7, pAgent.agentSettings.getClusterId());
			odbcAccess.SetField(8, pAgent.agentSettings.getIsSpam());
			odbcAccess.SetField(9, pAgent.agentSettings.getIsSentiment());
			odbcAccess.SetField(10, pAgent.agentSettings.getPriority());
			odbcAccess.SetField(11, pAgent.agentSettings.getIncludeMine());
			odbcAccess.SetField(12, (System.currentTimeMillis() / 1000));
			odbcAccess.SetField(13, pAgent.agentSettings.getLockByUserId());
			odbcAccess.SetField(14, pAgent.agentSettings.getLockByDate());
			odbcAccess.SetField(15, pAgent.agentSettings.getAutoLock());
			odbcAccess.SetField(16, pAgent.agentSettings.getSortInfluence());
			odbcAccess.SetField(17, pAgent.agentSettings.getDispositions().toString());
			odbcAccess.SetField(18, pAgent.agentSettings.getClusters().toString());
			odbcAccess.SetField(19, pAgent.agentSettings.getProfiles().toString());
			odbcAccess.SetField(20, pAgent.agentSettings.getSpams().toString());
			odbcAccess.SetField(21, pAgent.agentSettings.getPriorities().toString());
			odbcAccess.SetField(22, pAgent.agentSettings.getSentiments().toString());
			odbcAccess.SetField(23, pAgent.agentSettings.getChatACDtype());
			odbcAccess.SetField(24, pAgent.agentSettings.getEmailACDtype());
			odbcAccess.SetField(25, pAgent.agentSettings.getSocialACDtype());
			odbcAccess.SetField(26, pAgent.getId());

			int lvDBResult = odbcAccess.InsertUpdate();

			if (lvDBResult > 0) {
				log.debug("Agent[%s]:  updateUserSettingsInDB successfully", pAgent.getEmail());
				return ErrorCodes.GENERAL_SUCCESS;
			} else {
				log.error("Agent[%s]:  updateUserSettingsInDB failed", pAgent.getEmail());
				return ErrorCodes.GENERAL_ERROR;
			}

		} catch (Exception e) {
			log.exception(e, "EXCEPTION:: updateUserSettingsInDB");
		} finally {
			odbcAccess.Disconnect();
		}
		return ErrorCodes.GENERAL_ERROR;

	}

	/**
	 * The history row is written first, on its own connection, and its result is ignored, so a
	 * status can appear in agentstatushistory even when the users update fails.
	 */
	public int changeStatusInDatbase(Agent pAgent, long statusId) {

		LoggerI log = Log5jImp.getInstance();
		log.debug("Agent[%s]:  changeStatus [%d]", pAgent.getEmail(), statusId);

		statusHistory(pAgent, statusId);

		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			log.exception(e, "Agent[%s]:  changeStatus - EXCEPTION drive name", pAgent.getEmail());
			return ErrorCodes.GENERAL_ERROR;
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(pAgent.getTenantId(), TenantAccessManager.WRITE_CONNECTION);
		if (odbcAccess == null)
			return ErrorCodes.GENERAL_ERROR;

		try {

			odbcAccess.CreatePrepareStatement(SQL_UPDATE_STATUS);

			odbcAccess.SetField(1, statusId);
			odbcAccess.SetField(2, pAgent.getId());

			int lvDBResult = odbcAccess.InsertUpdate();

			if (lvDBResult > 0) {
				log.debug("Agent[%s]:  changeStatus successfully", pAgent.getEmail());
				return ErrorCodes.GENERAL_SUCCESS;
			} else {
				log.error("Agent[%s]:  changeStatus failed", pAgent.getEmail());
				return ErrorCodes.GENERAL_ERROR;
			}

		} catch (Exception e) {
			log.exception(e, "EXCEPTION:: changeStatus");
		} finally {
			odbcAccess.Disconnect();
		}
		return ErrorCodes.GENERAL_ERROR;

	}

	/**
	 * Appends one row per status change with tenant, user, status and epoch seconds; returns
	 * GENERAL_SUCCESS when the insert reports at least one row.
	 */
	public int statusHistory(Agent pAgent, long statusId) {
		LoggerI log = Log5jImp.getInstance();
		log.debug("Agent[%s]:  statusHistory [%d]", pAgent.getEmail(), statusId);

		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			log.exception(e, "Agent[%s]:  statusHistory - EXCEPTION drive name", pAgent.getEmail());
			return ErrorCodes.GENERAL_ERROR;
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(pAgent.getTenantId(), TenantAccessManager.WRITE_CONNECTION);
		if (odbcAccess == null)
			return ErrorCodes.GENERAL_ERROR;

		try {

			String lvQuery = "INSERT INTO agentstatushistory(tenantId,userId,statusId,creationTime) VALUES(?,?,?,?)";

			odbcAccess.CreatePrepareStatement(lvQuery);

			odbcAccess.SetField(1, pAgent.getTenantId());
			odbcAccess.SetField(2, pAgent.getId());
			odbcAccess.SetField(3, statusId);
			odbcAccess.SetField(4, System.currentTimeMillis() / 1000);

			int lvDBResult = odbcAccess.InsertUpdate();

			if (lvDBResult > 0) {
				log.debug("Agent[%s]:  changeStatus successfully", pAgent.getEmail());
				return ErrorCodes.GENERAL_SUCCESS;
			} else {
				log.error("Agent[%s]:  changeStatus failed", pAgent.getEmail());
				return ErrorCodes.GENERAL_ERROR;
			}

		} catch (Exception e) {
			log.exception(e, "EXCEPTION:: changeStatus");
		} finally {
			odbcAccess.Disconnect();
		}
		return ErrorCodes.GENERAL_ERROR;
	}

	/**
	 * Stores the note with an empty author column; the given authorId and the agent's own id are
	 * kept in separate columns.
	 */
	public int addNote(Agent pAgent, String socialItemId, String authorId, String note) {

		LoggerI log = Log5jImp.getInstance();
		log.debug("Agent[%s]:  addNote id[%s]", pAgent.getEmail(), socialItemId);

		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			log.exception(e, "Agent[%s]:  addNote - EXCEPTION drive name", pAgent.getEmail());
			return ErrorCodes.GENERAL_ERROR;
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(pAgent.getTenantId(), TenantAccessManager.WRITE_CONNECTION);
		if (odbcAccess == null)
			return ErrorCodes.GENERAL_ERROR;

		try {

			String lvQuery = "INSERT INTO itemsnotes (socialItemId,authorId,creationTime,note,author,tenantId,userId) VALUES (?,?,?,?,?,?,?)";
			odbcAccess.CreatePrepareStatement(lvQuery);

			odbcAccess.SetField(1, socialItemId);
			odbcAccess.SetField(2, authorId);
			odbcAccess.SetField(3, System.currentTimeMillis() / 1000);
			odbcAccess.SetField(4, note);
			// The author column always gets an empty string here; the author is identified by
			// authorId instead.
			odbcAccess.SetField(5, "");
			odbcAccess.SetField(6, pAgent.getTenantId());
			odbcAccess.SetField(7, pAgent.getId());

			int lvDBResult = odbcAccess.InsertUpdate();

			if (lvDBResult > 0) {
				log.debug("Agent[%s]:  addNote successfully", pAgent.getEmail());
				return ErrorCodes.GENERAL_SUCCESS;
			} else {
				log.error("Agent[%s]:  addNote failed", pAgent.getEmail());
				return ErrorCodes.GENERAL_ERROR;
			}

		} catch (Exception e) {
			log.exception(e, "EXCEPTION:: addNote");
		} finally {
			odbcAccess.Disconnect();
		}
		return ErrorCodes.GENERAL_ERROR;

	}

	/**
	 * Returns every live assistance row of the agent's tenant, with no filtering by profile; an
	 * empty array means none exist, and null means a driver, connection or SQL failure. The nested
	 * try lets the outer finally disconnect even after the early return.
	 */
	public JSONArray getAssistance(Agent lvAgent) {
		LoggerI log = Log5jImp.getInstance();
		log.debug("Agent[%s]:  loadAssistance", lvAgent.getEmail());

		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			log.exception(e, "Agent[%s]:  loadAssistance - EXCEPTION drive name", lvAgent.getEmail());
			return null;
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(lvAgent.getTenantId(), TenantAccessManager.READ_CONNECTION);
		if (odbcAccess == null)
			return null;

		try {
			try {

				String lvQuery = "SELECT id,profileId,tenantId,assist,response FROM usersassistance WHERE tenantId = ? AND deletionTime = 0 ";
				odbcAccess.CreatePrepareStatement(lvQuery);
				odbcAccess.SetField(1, lvAgent.getTenantId());

				ResultSet r = odbcAccess.Select();
				JSONArray lvJsonArray = new JSONArray();
				while (r.next()) {
					Assistance lvAssistance = new Assistance();
					lvAssistance.setId(r.getLong("id"));
					lvAssistance.setProfileId(r.getLong("profileId"));
					lvAssistance.setTenantId(r.getLong("tenantId"));
					lvAssistance.setAssist(r.getString("assist"));
					lvAssistance.setResponse(r.getString("response"));

					lvJsonArray.put(lvAssistance.toJSON());
				}

				return lvJsonArray;
			} catch (SQLException e) {
				log.exception(e, "Agent[%s]:  loadAssistance - EXCEPTION select", lvAgent.getEmail());
			}
		} finally {
			odbcAccess.Disconnect();
		}
		return null;
	}

	/**
	 * Static lookup of a live user's externalId by email; returns null when the user is missing or
	 * deleted, when the column is NULL, or on failure.
	 */
	public static String getExternalIdFromEmail(Long tenantId, String emailAddress) {
		LoggerI log = Log5jImp.getInstance();
		log.debug("getExternalIdFromEmail [%s]", emailAddress);
		
		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			log.exception(e, "Agent[%s]:  getExternalIdFromEmail - EXCEPTION drive name", emailAddress);
			return null;
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (odbcAccess == null)
			return null;

		try {

			String lvQuery = "SELECT externalId ";
			lvQuery += " FROM users WHERE tenantId = ? AND email = ? AND deletionTime = 0 ";
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, emailAddress);

			ResultSet r = odbcAccess.Select();
			if (r.next()) {
				return r.getString("externalId");

			}

		} catch (SQLException e) {
			log.exception(e, "Agent[%s]:  getExternalIdFromEmail - EXCEPTION select", emailAddress);
		} finally {
			odbcAccess.Disconnect();
		}
		return null;
	}

	/**
	 * Reverse of getExternalIdFromEmail; returns null on no match, on a NULL email or on failure.
	 */
	public static String getEmailFromExternalId(Long tenantId, String externalId) {
		LoggerI log = Log5jImp.getInstance();
		log.debug("getEmailFromExternalId [%s]", externalId);
		
		
		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			log.exception(e, "Agent[%s]:  getEmailFromExternalId - EXCEPTION drive name", externalId);
			return null;
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (odbcAccess == null)
			return null;

		try {

			String lvQuery = "SELECT email ";
			lvQuery += " FROM users WHERE tenantId = ? AND externalId = ? AND deletionTime = 0 ";
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, externalId);

			ResultSet r = odbcAccess.Select();
			if (r.next()) {
				return r.getString("email");

			}

		} catch (SQLException e) {
			log.exception(e, "Agent[%s]:  getEmailFromExternalId - EXCEPTION select", externalId);
		} finally {
			odbcAccess.Disconnect();
		}
		return null;
	}
	
	/**
	 * The argument named externalId is matched against users.id, not users.externalId.
	 */
	public static String getEmailFromAgentId(Long tenantId, long externalId) {
		LoggerI log = Log5jImp.getInstance();
		log.debug("getEmailFromAgentId [%s]", externalId);
		
		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			log.exception(e, "Agent[%s]:  getEmailFromAgentId - EXCEPTION drive name", externalId);
			return null;
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (odbcAccess == null)
			return null;

		try {

			String lvQuery = "SELECT email";
			lvQuery += " FROM users WHERE tenantId = ? AND id = ? AND deletionTime = 0 ";
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, externalId);

			ResultSet r = odbcAccess.Select();
			if (r.next()) {
				return r.getString("email");

			}

		} catch (SQLException e) {
			log.exception(e, "Agent[%s]:  getEmailFromAgentId - EXCEPTION select", externalId);
		} finally {
			odbcAccess.Disconnect();
		}
		return null;
	}
	
	/**
	 * Updates the manual sentiment of an item and, when no row was affected, inserts one through
	 * addSentiment, which opens its own write connection while this one is still open. Returns the
	 * affected row count, or -1 on failure.
	 */
	public static int setSentiment(Long tenantId,String pUsername,String itemId,int id) {
		LoggerI log = Log5jImp.getInstance();
		log.debug("Agent[%s]:  setSentiment itemd[%s] id[%d]", pUsername, itemId, id);

		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			log.exception(e, "Agent[%s]:  setSentiment - EXCEPTION drive name", pUsername);
			return -1;
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		if (odbcAccess == null)
			return -1;

		try {
			String lvQuery = "UPDATE socialitemstags SET manualsentiment = ?  WHERE socialItemid = ?";
			log.debug("Agent[%s]:  setSentiment query [%s] ", pUsername, lvQuery);

			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, id);
			odbcAccess.SetField(2, itemId);

			int lvResult = odbcAccess.InsertUpdate();
			log.debug("Agent[%s]:  setSentiment update sentiment result [%d] ", pUsername, lvResult);

			// A count of 0 from the update is taken to mean the item has no tags row yet.
			if (lvResult >= 1) {
				return lvResult;
			}
			else {
				return addSentiment(tenantId,pUsername,itemId,id);
			}

		} catch (Exception e) {
			log.exception(e, "Agent[%s]:  setSentiment - EXCEPTION update", pUsername);
		} finally {
			odbcAccess.Disconnect();
		}

		return -1;
	}
	
	/**
	 * Inserts a tags row carrying only the item id and the manual sentiment; returns the inserted
	 * row count or -1.
	 */
	public static int addSentiment(Long tenantId,String pUsername,String itemId,int id) {
		LoggerI log = Log5jImp.getInstance();
		log.debug("Agent[%s]:  addSentiment itemd[%s] id[%d]", pUsername, itemId, id);

		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			log.exception(e, "Agent[%s]:  addSentiment - EXCEPTION drive name", pUsername);
			return -1;
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		if (odbcAccess == null)
			return -1;

		try {
			String lvQuery = "INSERT into socialitemstags (socialItemid,manualsentiment) VALUES (?,?)";
			log.debug("Agent[%s]:  addSentiment query [%s] ", pUsername, lvQuery);

			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, itemId);
			odbcAccess.SetField(2, id);

			int lvResult = odbcAccess.InsertUpdate();
			log.debug("Agent[%s]:  addSentiment add cluster result [%d] ", pUsername, lvResult);

			return lvResult;

		} catch (Exception e) {
			log.exception(e, "Agent[%s]:  addSentiment - EXCEPTION select", pUsername);
		} finally {
			odbcAccess.Disconnect();
		}

		return -1;
	}
	
	/**
	 * Same update-then-insert pattern as setSentiment, applied to the manualspam column.
	 */
	public static int setSpam(Long tenantId,String pUsername,String itemId,int id) {
		LoggerI log = Log5jImp.getInstance();
		log.debug("Agent[%s]:  setSpam itemd[%s] id[%d]", pUsername, itemId, id);

		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			log.exception(e, "Agent[%s]:  setSpam - EXCEPTION drive name", pUsername);
			return -1;
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		if (odbcAccess == null)
			return -1;

		try {
			String lvQuery = "UPDATE socialitemstags SET manualspam = ?  WHERE socialItemid = ?";
			log.debug("Agent[%s]:  setSpam query [%s] ", pUsername, lvQuery);

			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, id);
			odbcAccess.SetField(2, itemId);

			int lvResult = odbcAccess.InsertUpdate();
			log.debug("Agent[%s]:  setSpam update Spam result [%d] ", pUsername, lvResult);

			if (lvResult >= 1) {
				return lvResult;
			}
			else {
				return addSpam(tenantId,pUsername,itemId,id);
			}

		} catch (Exception e) {
			log.exception(e, "Agent[%s]:  setSpam - EXCEPTION select", pUsername);
		} finally {
			odbcAccess.Disconnect();
		}

		return -1;
	}
	
	/**
	 * Inserts a tags row carrying only the item id and the manual spam value; returns the inserted
	 * row count or -1.
	 */
	public static int addSpam(Long tenantId,String pUsername,String itemId,int id) {
		LoggerI log = Log5jImp.getInstance();
		log.debug("Agent[%s]:  addSpam itemd[%s] id[%d]", pUsername, itemId, id);

		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			log.exception(e, "Agent[%s]:  addSpam - EXCEPTION drive name", pUsername);
			return -1;
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		if (odbcAccess == null)
			return -1;

		try {
			String lvQuery = "INSERT into socialitemstags (socialItemid,manualspam) VALUES (?,?)";
			log.debug("Agent[%s]:  addSpam query [%s] ", pUsername, lvQuery);

			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, itemId);
			odbcAccess.SetField(2, id);

			int lvResult = odbcAccess.InsertUpdate();
			log.debug("Agent[%s]:  addSpam add spam result [%d] ", pUsername, lvResult);

			return lvResult;

		} catch (Exception e) {
			log.exception(e, "Agent[%s]:  addSpam - EXCEPTION select", pUsername);
		} finally {
			odbcAccess.Disconnect();
		}

		return -1;
	}

	/**
	 * The test on groups.tenantId drops group-user rows that have no matching group, so the LEFT
	 * JOIN acts like an inner join. Returns an empty array when the user has no groups and null on
	 * failure.
	 */
	public static JSONArray getGroups(Agent lvAgent) {
		LoggerI log = Log5jImp.getInstance();
		log.debug("Agent[%s]:  getGroups", lvAgent.getEmail());

		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			log.exception(e, "Agent[%s]:  getGroups - EXCEPTION drive name", lvAgent.getEmail());
			return null;
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(lvAgent.getTenantId(), TenantAccessManager.READ_CONNECTION);
		if (odbcAccess == null)
			return null;

		try {
			try {

				String lvQuery = "SELECT groupId,name from groupusers LEFT JOIN groups ON groupusers.groupId = groups.id where userId = ? AND groups.tenantId = ?";
				odbcAccess.CreatePrepareStatement(lvQuery);
				odbcAccess.SetField(1, lvAgent.getId());
				odbcAccess.SetField(2, lvAgent.getTenantId());
				ResultSet r = odbcAccess.Select();
				JSONArray lvJsonArray = new JSONArray();
				while (r.next()) {
					Group lvGroup = new Group(r.getLong("groupId"), r.getString("name"));

					lvJsonArray.put(lvGroup.toJSON());
				}

				return lvJsonArray;

			} catch (Exception e) {
				log.exception(e, "Agent[%s]:  getGroups - EXCEPTION select", lvAgent.getEmail());
			}
		} finally {
			odbcAccess.Disconnect();
		}
		return null;

	}

	/**
	 * Writes the agent's in-memory password field as it stands; returns true only when at least
	 * one row was updated.
	 */
	public static boolean savePassword(Agent lvAgent) {
		LoggerI log = Log5jImp.getInstance();
		log.debug("Agent[%s]:  savePassword", lvAgent.getEmail());

		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			log.exception(e, "Agent[%s]:  savePassword - EXCEPTION drive name", lvAgent.getEmail());
			return false;
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(lvAgent.getTenantId(), TenantAccessManager.WRITE_CONNECTION);
		if (odbcAccess == null)
			return false;

		try {
			try {

				String lvQuery = "update users set password = ?  where id = ?";
				odbcAccess.CreatePrepareStatement(lvQuery);
				odbcAccess.SetField(1, lvAgent.getPassword());
				odbcAccess.SetField(2, lvAgent.getId());
				int r = odbcAccess.InsertUpdate();
				if (r < 1)
					return false;
				return true;

			} catch (Exception e) {
				log.exception(e, "Agent[%s]:  savePassword - EXCEPTION select", lvAgent.getEmail());
			}
		} finally {
			odbcAccess.Disconnect();
		}
		return false;

	}

	/**
	 * Persists the agent's loginStatus, which loginAgent reuses as the starting status when it is
	 * positive.
	 */
	public static boolean saveLoginStatus(Agent lvAgent) {
		LoggerI log = Log5jImp.getInstance();
		log.debug("Agent[%s]:  saveLoginStatus", lvAgent.getEmail());

		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			log.exception(e, "Agent[%s]:  savePassword - EXCEPTION drive name", lvAgent.getEmail());
			return false;
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(lvAgent.getTenantId(), TenantAccessManager.WRITE_CONNECTION);
		if (odbcAccess == null)
			return false;

		try {
			try {

				String lvQuery = "update users set loginStatus = ?  where id = ?";
				odbcAccess.CreatePrepareStatement(lvQuery);
				odbcAccess.SetField(1, lvAgent.getLoginStatus());
				odbcAccess.SetField(2, lvAgent.getId());
				int r = odbcAccess.InsertUpdate();
				if (r < 1)
					return false;
				return true;

			} catch (Exception e) {
				log.exception(e, "Agent[%s]:  saveLoginStatus - EXCEPTION select", lvAgent.getEmail());
			}
		} finally {
			odbcAccess.Disconnect();
		}
		return false;

	}

	/**
	 * Returns the agent's and the tenant's figures for the last 30 days as percentages of the
	 * tenant totals. Driver or connection failure returns null, but a query failure returns the
	 * partly filled object. With no rows every division is 0.0/0, which gives NaN, and
	 * Math.round(NaN) is 0, so every percentage becomes 0.
	 */
	public static UserTotalsHomePage getHomePageTotals(Agent lvAgent) {
		LoggerI log = Log5jImp.getInstance();
		log.debug("Agent[%s]:  getHomePageTotals", lvAgent.getEmail());

		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			log.exception(e, "Agent[%s]:  getHomePageTotals - EXCEPTION drive name", lvAgent.getEmail());
			return null;
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(lvAgent.getTenantId(), TenantAccessManager.READ_CONNECTION);
		if (odbcAccess == null)
			return null;

		UserTotalsHomePage lvHomeTotals = new UserTotalsHomePage();

		Long endDate = System.currentTimeMillis() / 1000;
		// 30 days of 86400 seconds each, so the window starts 2,592,000 seconds before now.
		Long startDate = endDate - (30 * 86400);

		try {

			log.debug("Agent[%s]:  getHomePageTotals  startTime [%s] endtime [%s]", lvAgent.getEmail(), startDate.toString(), endDate.toString());

			// Counts responded items per agent (workedById above 1) and averages resDate minus
			// startTime; each average is read back as an int, dropping any fraction.
			String lvQuery = "SELECT workedById,count(1) as total ,AVG( (resDate - startTime)) as avgHandleTime FROM socialitems WHERE tenantId = ? AND  wasResponded = 1 AND workedById > 1  AND resDate BETWEEN ? AND ? GROUP BY workedById";

			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, lvAgent.getTenantId());
			odbcAccess.SetField(2, startDate);
			odbcAccess.SetField(3, endDate);

			ResultSet r = odbcAccess.Select();

			int lvCountUsers = 0;
			int lvTopOutreached = 0;
			int lvTotalOutreached = 0;
			int lvTopAvgHandletime = 0;
			int lvTotalAvgHandletime = 0;
			Long lvWorkedById;

			while (r.next()) {
				lvCountUsers++;
				lvTotalOutreached += r.getInt("total");
				lvTotalAvgHandletime += r.getInt("avgHandleTime");
				if (r.getInt("total") > lvTopOutreached)
					lvTopOutreached = r.getInt("total");

				if (r.getInt("avgHandleTime") > lvTopAvgHandletime)
					lvTopAvgHandletime = r.getInt("avgHandleTime");

				lvWorkedById = r.getLong("workedById");
				if (lvWorkedById == lvAgent.getId()) {
					lvHomeTotals.setMyOutreached(r.getInt("total"));
					lvHomeTotals.setMyAvgHandleTime(r.getInt("avgHandleTime"));
				}

			}

			// Worked example: agents with 30 and 10 items give a total of 40; if this agent has
			// 30, mine and top are both round(3000/40)=75, and the average round(40/2)=20 becomes
			// round(2000/40)=50.
			lvHomeTotals.setMyOutreached((int) Math.round(lvHomeTotals.getMyOutreached() * 100.0 / lvTotalOutreached));
			lvHomeTotals.setTopOutreached((int) Math.round(lvTopOutreached * 100.0 / lvTotalOutreached));

			// Handle-time percentages use the sum of the per-agent averages as the denominator,
			// not a total time.
			lvHomeTotals.setMyAvgHandleTime((int) Math.round(lvHomeTotals.getMyAvgHandleTime() * 100.0 / lvTotalAvgHandletime));
			lvHomeTotals.setTopAvgHandleTime((int) Math.round(lvTopAvgHandletime * 100.0 / lvTotalAvgHandletime));
			int lvAvgOutreached = (int) Math.round((double) lvTotalOutreached / lvCountUsers);
			lvHomeTotals.setAvgOutreached((int) Math.round(lvAvgOutreached * 100.0 / lvTotalOutreached));
			int lvAvgHandleTime = (int) Math.round((double) lvTotalAvgHandletime / lvCountUsers);
			lvHomeTotals.setAvgAvgHandleTime((int) Math.round(lvAvgHandleTime * 100.0 / lvTotalAvgHandletime));

			// The second query counts items assigned but not yet responded, filtered by
			// assignedTime instead of resDate.
			lvQuery = "SELECT workedById,count(1) as totalAssigned  FROM socialitems WHERE tenantId = ? AND  wasResponded = 0 AND workedById > 1  AND assignedTime BETWEEN ? AND ? GROUP BY workedById";

			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, lvAgent.getTenantId());
			odbcAccess.SetField(2, startDate);
			odbcAccess.SetField(3, endDate);

			r = odbcAccess.Select();

			lvCountUsers = 0;
			int lvTopAssigned = 0;
			int lvTotalAssigned = 0;

			while (r.next()) {
				lvCountUsers++;
				lvTotalAssigned += r.getInt("totalAssigned");
				if (r.getInt("totalAssigned") > lvTopAssigned)
					lvTopAssigned = r.getInt("totalAssigned");

				lvWorkedById = r.getLong("workedById");
				if (lvWorkedById == lvAgent.getId()) {
					lvHomeTotals.setMyAssigned(r.getInt("totalAssigned"));
				}

			}

			// Assigned percentages follow the same scheme as outreached ones, with lvCountUsers
			// reset so the average covers only agents who appear in this second query.
			lvHomeTotals.setMyAssigned((int) Math.round(lvHomeTotals.getMyAssigned() * 100.0 / lvTotalAssigned));
			lvHomeTotals.setTopAssigned((int) Math.round(lvTopAssigned * 100.0 / lvTotalAssigned));
			int lvAvgAssigned = (int) Math.round((double) lvTotalAssigned / lvCountUsers);
			lvHomeTotals.setAvgAssigned((int) Math.round(lvAvgAssigned * 100.0 / lvTotalAssigned));

		} catch (Exception e) {
			log.exception(e, "Agent[%s]:  getHomePageTotals - EXCEPTION select", lvAgent.getEmail());
			return lvHomeTotals;
		} finally {
			odbcAccess.Disconnect();
		}
		return lvHomeTotals;
	}

	/**
	 * Looks up the callback number and URL for the group (or for the agent when groupId is 0 or
	 * less), then stores a random request code that points to that redirect. Returns the short
	 * link on the first stored code and null when nothing is configured or nothing could be
	 * stored. groupId must not be null, since it is dereferenced for logging.
	 */
	public String handleCallbackURL(Agent lvAgent, String itemId, Long groupId) {

		LoggerI log = Log5jImp.getInstance();
		log.debug("Agent[%s]:  handleCallbackURL  itemId [%s]", lvAgent.getEmail(), itemId);

		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			log.exception(e, "Agent[%s]:  handleCallbackURL - EXCEPTION drive name", lvAgent.getEmail());
			return null;
		}

		CallbackRequest callbackRequest = getCallbackData(lvAgent, groupId);

		if (callbackRequest == null) {
			log.debug("Agent[%s]:  handleCallbackURL  no Data configured groupId[%s]", lvAgent.getEmail(), groupId.toString());
			return null;
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(lvAgent.getTenantId(), TenantAccessManager.WRITE_CONNECTION);
		if (odbcAccess == null)
			return null;

		try {
			try {
				int lvInsertResult = 0;
				int lvRetries = 0;
				String lvShortURL = null;

				// The redirect is the configured URL with the number appended as a query
				// parameter; for example "x" and "123" give "x?number=123".
				String lvRedirectURL = callbackRequest.getCallbackURL() + "?number=" + callbackRequest.getCallbackNumber();

				// Up to 10 attempts, each with a new code; the loop ends on the first insert that
				// reports a row. If InsertUpdate throws instead of returning 0, the catch below
				// ends the method without further attempts.
				while ((lvInsertResult < 1) && (lvRetries < 10)) {

					// Seven characters drawn from letters and digits by commons-lang, giving 62^7
					// possible codes.
					String lvRequestedCode = RandomStringUtils.randomAlphanumeric(7);
					lvShortURL = "https://shortlink.example/cb/" + lvRequestedCode;

					String lvQuery = "INSERT INTO callbacks(tenantId,requestCode,redirectURL,itemId,creationTime) VALUES(?,?,?,?,?)";
					odbcAccess.CreatePrepareStatement(lvQuery);
					odbcAccess.SetField(1, lvAgent.getTenantId());
					odbcAccess.SetField(2, lvRequestedCode);
					odbcAccess.SetField(3, lvRedirectURL);
					odbcAccess.SetField(4, itemId);
					odbcAccess.SetField(5, System.currentTimeMillis() / 1000);

					lvInsertResult = odbcAccess.InsertUpdate();
					lvRetries++;
				}

				// no code could be stored after all retries
				if (lvInsertResult < 1)
					return null;

				return lvShortURL;
			} catch (Exception e) {
				log.exception(e, "Agent[%s]:  handleCallbackURL - EXCEPTION insert falied", lvAgent.getEmail());
			}
		} finally {
			odbcAccess.Disconnect();
		}
		return null;
	}

	/**
	 * Reads the user's own row when groupId is 0 or less and the group's row otherwise. A number
	 * of two characters or fewer, such as "12", counts as not configured and yields null, as do no
	 * row and any failure.
	 */
	private CallbackRequest getCallbackData(Agent lvAgent, Long groupId) {

		LoggerI log = Log5jImp.getInstance();
		log.debug("getCallbackData() From Database email [%s] groupId[%s]", lvAgent.getEmail(), groupId.toString());

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(lvAgent.getTenantId(), TenantAccessManager.READ_CONNECTION);
		if (odbcAccess == null)
			return null;

		try {
			if (groupId<=0L) {
				odbcAccess.CreatePrepareStatement("SELECT callbackNumber,callbackURL FROM users WHERE id = ? AND  callbackNumber IS NOT NULL");
				odbcAccess.SetField(1, lvAgent.getId());
			}
			else {
				odbcAccess.CreatePrepareStatement("SELECT callbackNumber,callbackURL FROM groups WHERE id = ? AND  callbackNumber IS NOT NULL");
				odbcAccess.SetField(1, groupId);
			}

			ResultSet r = odbcAccess.Select();

			if (r.next()) {
				if (r.getString("callbackNumber").length() > 2) {
					CallbackRequest callbackRequest = new CallbackRequest(r.getString("callbackNumber"), r.getString("callbackURL"));
					return callbackRequest;
				}
			}

		} catch (Exception e) {
			log.exception(e, "EXCEPTION: getURLFromCode");
		} finally {
			odbcAccess.Disconnect();
		}

		return null;
	}

	/**
	 * Filled once by loadSocialAppKeys during construction; these four keys and secrets are only
	 * ever read through the getters.
	 */
	private String	facebookKey;
	private String	facebookSecret;
	private String	twitterKey;
	private String	twitterSecret;

	/**
	 * Reads the first row of socialappskeys on the shared connection (tenant -1), so all four
	 * values come from the same row; an empty table leaves them all null.
	 */
	private void loadSocialAppKeys() {
		LoggerI log = Log5jImp.getInstance();
		log.debug("loadSocialAppKeys(): ");

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(-1L, TenantAccessManager.READ_CONNECTION);
		if (odbcAccess == null)
			return;

		try {

			odbcAccess.CreatePrepareStatement("SELECT twitterKey,twitterSecret,facebookKey,facebookSecret FROM socialappskeys");

			ResultSet r = odbcAccess.Select();

			if (r.next()) {
				twitterKey = r.getString("twitterKey");
				twitterSecret = r.getString("twitterSecret");
				facebookKey = r.getString("facebookKey");
				facebookSecret = r.getString("facebookSecret");
			}

		} catch (Exception e) {
			log.exception(e, "EXCEPTION: loadSocialAppKeys");
		} finally {
			odbcAccess.Disconnect();
		}
	}

}
