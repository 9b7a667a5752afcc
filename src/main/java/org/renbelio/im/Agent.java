/*
 * Represents one signed-in agent within a tenant. It holds the agent's profile, WebSocket session,
 * capacity limits, live chat, email and social counters, and the settings used to query items.
 * getItems merges the agent's own items with the general pool, recounts the counters through
 * countMyItems, and returns the result through getItemsResults and itemsListJSON. The counters
 * rise through the static setWorkBy and fall through setWorkByAbandon and the remove methods,
 * which push a status update through changeStatus. Whenever the agent has groups, these paths
 * broadcast toJSONACD to the tenant. itemReply and submitEmail send replies by media type and
 * record them through agentSettings and TopicManager.
 */
package org.renbelio.im;

import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;
import com.sococare.authorManager.Author;
import com.sococare.authorManager.AuthorAccount;
import com.sococare.authorManager.AuthorManager;
import com.sococare.data.DispositionManager;
import com.sococare.data.Item;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jetty.websocket.api.Session;
import org.json.JSONArray;
import org.json.JSONObject;

public class Agent {
	
	/**
	 * Source codes returned by getSourceFromURL and switched on in getAuthorInformation; only the
	 * codes for Twitter and Facebook lead to any work.
	 */
	public static final int ITEM_SOURCE_UNKNOWN = 0;
	public static final int ITEM_SOURCE_TWITTER = 1;
	public static final int ITEM_SOURCE_FACEBOOK = 2;
	public static final int ITEM_SOURCE_LINKEDIN = 3;
	public static final int ITEM_SOURCE_GOOGLEPLUS = 4;

	
	private Long		id;
	private Long		tenantId;
	private String		email;
	private String		password;
	private String		fname;
	private String		lname;
	private int			role;
	private String		URLimage="";
	
	/**
	 * WebSocket session that status replies are written to; setSession never replaces it with
	 * null, so the last non-null session stays in use.
	 */
	private Session 	session;
	/**
	 * Despite its name, this holds the epoch second of the last successful getItemsResults call,
	 * not a count.
	 */
	private Long		mLastSearchCount=0L;
	/**
	 * Starts at -1 until setLoginStatus or saveLoginStatus stores a value; toJSON sends it as is.
	 */
	private long		loginStatus=-1;
	private boolean		acdLogin=false;
	private boolean		showProfiles=false;
	
	private String		accessToken=null;
	/**
	 * 24*60 gives 1440; the value is only stored and returned here.
	 */
	private int			accessTokenTTL=(24*60);

	public           AgentSettings agentSettings;
	
	private String		telligentUsername=null;
	/**
	 * Epoch seconds from loginAgent; 0 means not logged in, which isLoggedIn and logoutAgent rely
	 * on.
	 */
	private Long		loginTime=0L;
	private int 		telligentVersion=6; // default is version 6
	private String		welcomeChatMessage="";
	private String		chatTerminateMessage="";
	private int			withReplyAuthorCheck=0; // default is 0
	private String		lastReplyError="";
	private int			showContentSearch=0;
	private long		five9UserId=0;
	private boolean		usingVCC=false;
	
	/**
	 * Capacity limits start at -1 and are only stored and reported in the JSON messages; add*Count
	 * does not check them.
	 */
	private int			maxChats=-1;
	private int			maxEmails=-1;
	private int			maxSocial=-1;
	
	/**
	 * Live counts of assigned items by media kind. countMyItems rebuilds them from a search,
	 * setWorkBy raises them and the remove methods lower them, never below zero.
	 */
	private int			currentChats=0;
	private int			currentEmails=0;
	private int			currentSocial=0;
	
	/**
	 * Changed only through setCurrentStatus, which logs each change; changeStatus decides which
	 * value lands here.
	 */
	private Long		currentStatus = Statuses.STATUS_AVAILABLE;
	private String		tenantName;
	/**
	 * Group ids that decide whether ACD messages go out (see hasGroups); the list is stored by
	 * reference.
	 */
	private List<Long>	lvListOfGroupsId;
	/**
	 * Lazily filled cache for getGroups; once non-null it is returned on every later call.
	 */
	JSONArray			mGroupsArray = null;
	
	private Long		rightNowId=-1L;
	private String		rnEndPoint=null;
	private String		rnUsername=null;
	private String		rnPassword=null;
	
	private String		rightNowChatId=null;
	
	String username;

	/**
	 * Role value 5 marks a supervisor; changeStatus skips the ACD broadcast for supervisors on a
	 * status restore.
	 */
	public boolean isSupervisor() {
		return (this.role==5);
	}
	public String getRightNowChatId() {
		return rightNowChatId;
	}
	public void setRightNowChatId(String rightNowChatId) {
		this.rightNowChatId = rightNowChatId;
	}

	public String getUsername() {
		return this.username;
	}
	
	public String getRnEndPoint() {
		return rnEndPoint;
	}
	public void setRnEndPoint(String rnEndPoint) {
		this.rnEndPoint = rnEndPoint;
	}
	public String getRnUsername() {
		return rnUsername;
	}
	public void setRnUsername(String rnUsername) {
		this.rnUsername = rnUsername;
	}
	public String getRnPassword() {
		return rnPassword;
	}
	public void setRnPassword(String rnPassword) {
		this.rnPassword = rnPassword;
	}
	public Long getRightNowId() {
		return rightNowId;
	}
	public void setRightNowId(Long rightNowId) {
		this.rightNowId = rightNowId;
	}
	public int getCurrentChats() {
		return currentChats;
	}
	public void setCurrentChats(int currentChats) {
		this.currentChats = currentChats;
	}
	public int getCurrentEmails() {
		return currentEmails;
	}
	public void setCurrentEmails(int currentEmails) {
		this.currentEmails = currentEmails;
	}
	public int getCurrentSocial() {
		return currentSocial;
	}
	public void setCurrentSocial(int currentSocial) {
		this.currentSocial = currentSocial;
	}
	public Long getCurrentStatus() {
		return currentStatus;
	}
	public void setCurrentStatus(Long currentStatus) {
		// currentStatus.toString() runs before the assignment, so a null status throws here and
		// the field keeps its old value.
		LoggerI log = Log5jImp.getInstance();
		log.debug("AGENT:: %s Current Status [%s]", email, currentStatus.toString());
		this.currentStatus = currentStatus;
	}
	public int getMaxChats() {
		return maxChats;
	}
	public void setMaxChats(int maxChats) {
		this.maxChats = maxChats;
	}
	public int getMaxEmails() {
		return maxEmails;
	}
	public void setMaxEmails(int maxEmails) {
		this.maxEmails = maxEmails;
	}
	public int getMaxSocial() {
		return maxSocial;
	}
	public void setMaxSocial(int maxSocial) {
		this.maxSocial = maxSocial;
	}
	public String getTenantName() {
		return tenantName;
	}
	public void setTenantName(String tenantName) {
		this.tenantName = tenantName;
	}
	public boolean isUsingVCC() {
		return usingVCC;
	}
	public void setUsingVCC(boolean usingVCC) {
		this.usingVCC = usingVCC;
	}
	public void setListOfGroups(List<Long> listOfGroups) {
		// A null list is ignored, so the previous group list and hasGroups result stay as they
		// were.
		if (listOfGroups==null) {
			return;
		}
		lvListOfGroupsId = listOfGroups;
	}
	
	public long getFive9UserId() {
		return five9UserId;
	}
	public void setFive9UserId(long five9UserId) {
		this.five9UserId = five9UserId;
	}

	public String getWelcomeChatMessage() {
		return welcomeChatMessage;
	}

	public String getChatTerminateMessage() {
		// Messages shorter than 5 characters fall back to the default, e.g. "Bye" (3 chars) yields
		// "Goodbye" while "See you" (7) is kept; toJSON sends the value through this getter.
		if(chatTerminateMessage!=null && chatTerminateMessage.length()>=5) {
			return chatTerminateMessage;
		} else {
			return "Goodbye";
		}
	}

	public void setChatTerminateMessage(String chatTerminateMessage) {
		this.chatTerminateMessage = chatTerminateMessage;
	}

	public void setWelcomeChatMessage(String welcomeChatMessage) {
		this.welcomeChatMessage = welcomeChatMessage;
	}
	public void setLastReplyError(String lastReplyError) {
		this.lastReplyError = lastReplyError;
	}
	public void setShowContentSearch(int showContentSearch) {
		this.showContentSearch = showContentSearch;
	}
	public int getWithReplyAuthorCheck() {
		return withReplyAuthorCheck;
	}

	public void setWithReplyAuthorCheck(int withReplyAuthorCheck) {
		this.withReplyAuthorCheck = withReplyAuthorCheck;
	}

	public String getLastReplyError() {
		return lastReplyError;
	}
	public int getTelligentVersion() {
		return telligentVersion;
	}

	public void setTelligentVersion(int telligentVersion) {
		this.telligentVersion = telligentVersion;
	}

	public boolean isAcdLogin() {
		return acdLogin;
	}
	
	// agent specific
	public boolean isLoggedIn() {
		// Only a positive loginTime counts as logged in; logoutAgent resets it to 0.
		if (loginTime > 0) {
			return true;
		} else {
			return false;
		}
	}

	// agent specific
	public void loginAgent() {
		// Stored in whole seconds, so logoutAgent can subtract directly.
		loginTime = System.currentTimeMillis() / 1000;
	}
	
	// agent specific
	public long logoutAgent() {
		// Duration is in seconds, e.g. login at 1000 and logout at 1600 returns 600. Without a
		// prior loginAgent, loginTime is 0 and the result equals the current epoch second.
		Long now = System.currentTimeMillis() / 1000;
		long duration = now - loginTime;
		loginTime = 0L;
		return duration;
	}
	
	public String getTelligentUsername() {
		return telligentUsername;
	}

	public void setTelligentUsername(String telligentUsername) {
		// Both null and the literal text "null" in any case are ignored, so a stored username is
		// never overwritten by them.
		if (telligentUsername == null) {
			return;
		}
		if (telligentUsername.equalsIgnoreCase("null")) {
			return;
		}
		this.telligentUsername = telligentUsername;
	}

	public int getAccessTokenTTL() {
		return accessTokenTTL;
	}

	public void setAccessTokenTTL(int accessTokenTTL) {
		this.accessTokenTTL = accessTokenTTL;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
	public void setShowProfiles(boolean showProfiles) {
		this.showProfiles = showProfiles;
	}
	public void setAcdLogin(boolean acdLogin) {
		this.acdLogin = acdLogin;
	}
	public long getLoginStatus() {
		return loginStatus;
	}
	public void setLoginStatus(long loginStatus) {
		this.loginStatus = loginStatus;
	}
	public Long getmLastSearchCount() {
		return mLastSearchCount;
	}
	public void setmLastSearchCount(Long mLastSearchCount) {
		this.mLastSearchCount = mLastSearchCount;
	}
	public long getId() {
		// Unboxes the Long id; the constructor leaves it null, so calling this before setId throws
		// NullPointerException (getIdAsString likewise).
		return id;
	}
	public String getIdAsString() {
		return this.id.toString();
	}
	public String getURLimage() {
		return URLimage;
	}
	public void setURLimage(String uRLimage) {
		// Null is stored as an empty string, so toJSON always carries a string for URLimage.
		if (uRLimage == null) {
			URLimage = "";
		} else {
			URLimage = uRLimage;
		}
		
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		// Null is ignored here and in the password and name setters, so they can only replace a
		// value, never clear it.
		if (email != null) {
			this.email = email;
		}
	}
	
	public String getPassword() {
		return password;
	}
	
	public void setPassword(String password) {
		if (password != null) {
			this.password = password;
		}
	}
	
	public String getFname() {
		return fname;
	}
	public String getName() {
		// Plain concatenation, so an unset name part shows as the text "null", e.g. "null null"
		// before any name is set.
		return fname + " " + lname;
	}
	public void setFname(String fname) {
		if (fname != null) {
			this.fname = fname;
		}
	}
	public String getLname() {
		return lname;
	}
	public void setLname(String lname) {
		if (lname!= null) {
			this.lname = lname;
		}
	}
	public int getRole() {
		return role;
	}
	public void setRole(int role) {
		this.role = role;
	}
	public Long getTenantId() {
		return tenantId;
	}
	public void setTenantId(Long tenantId) {
		this.tenantId = tenantId;
	}

	public Session getSession() {
		return session;
	}
	public void setSession(Session session) { 
		// A null session is ignored, so the previously stored session remains the one written to.
		if (session == null) {
			return;
		}
		LoggerI log = Log5jImp.getInstance();
		log.debug("Agent[%s]:  setConnection [%s]", this.email, session.toString());
		this.session=session;
	}

	public Agent(String username) {
		// id stays null until setId; groups stay null, so hasGroups is false until setListOfGroups
		// gets a list.
		this.id=null;
		agentSettings = new AgentSettings();
		lvListOfGroupsId=null;
		this.username=username;
	}

	private JSONObject getAuthorParentItems(Session session, int startId, int stopId, 
														String authorId, String topicThreadId, String parentId) {
		LoggerI log = Log5jImp.getInstance();
		log.debug("Agent[%s]: getAuthorParentItems");
		
		try {
			// we are searching for specific user or itemParent
			log.debug("Agent[%s]:  getAuthorParentItems specific author or parentId ", this.email);
			// Searches with the given author, topic thread and parent filters and false for the
			// own-items flag; a null search or any exception yields an empty list with total 0.
			ItemsSearch lvFinalListItems = agentSettings.getItems(this.id, this.tenantId, this.email, 
																startId, stopId, authorId, topicThreadId, 
																false, parentId, null,this.acdLogin, null,0,false);
			if (lvFinalListItems != null) {
				return getItemsResults(lvFinalListItems.getListOfItems());
			}
		} catch (Exception e) {
			log.exception(e, "getAuthorItems:: EXCEPTION");
		}
		JSONArray lvJSONEmptyList = new JSONArray();
		return itemsListJSON(0, lvJSONEmptyList);
		
	}
	
	public JSONObject getItems(Session session, int startId, int stopId, String authorId, String topicThreadId, String parentId) {
		LoggerI log = Log5jImp.getInstance();
		log.debug("Agent[%s]:  getItems authorId[%s] topicThreadId[%s]", this.email, authorId,topicThreadId );
		
		try {
			// The merged view is used only when no real author filter is given (null or under 3
			// characters) and no parentId; any other combination goes to getAuthorParentItems.
			if (authorId == null || authorId.length() < 3) {
				// we want non of preserved items
				if(parentId == null) {
					ItemsSearch lvAllItems=null;
					ItemsSearch lvMyItems=null;
					
					log.debug("Agent[%s]:  getItems my assigned social /Chat / Email items only ", this.email);
					// First query, flagged true and logged as the agent's own assigned items, with
					// "-1" for author and topic; its list also drives countMyItems, which rebuilds
					// the live counters.
					lvMyItems = agentSettings.getItems(this.id, this.tenantId, this.email, 
																startId, stopId, "-1", "-1", 
																true, null, null, this.acdLogin, null,0,false);
					int lvCountOfMyItems=0;
					if (lvMyItems != null) {
						// Counters are recounted on every merged search, and countMyItems(null)
						// still zeroes them and sends the ACD message when the agent has groups.
						countMyItems(lvMyItems.getListOfItems());
						lvCountOfMyItems += lvMyItems.getListOfItems().size();
					} else {
						countMyItems(null);
					}
					
					// The second window is shortened by the number of own items, e.g. startId 1,
					// stopId 50 with 12 own items asks for up to 38.
					lvAllItems =  agentSettings.getItems(this.id, this.tenantId, this.email, 
								startId, stopId-lvCountOfMyItems, "-1", "-1", 
								false, null, null, this.acdLogin, null,0,false);

					List<Item> lvFinalListItems=null;
					// The own-items list object is reused and extended in place, so own items come
					// first before sorting.
					if (lvMyItems != null) {
						lvFinalListItems = lvMyItems.getListOfItems();
					}
					if (lvAllItems != null) {
						if (lvFinalListItems == null) {
							lvFinalListItems = lvAllItems.getListOfItems();
						} else {
							// Items from the general search are appended only if contains() finds
							// no equal item already in the list, which removes duplicates between
							// the two queries.
							Iterator<Item> iterator = lvAllItems.getListOfItems().iterator();
							while (iterator.hasNext()) {
								Item lvTmp = iterator.next();
								if (lvFinalListItems.contains(lvTmp) == false) {
									lvFinalListItems.add(lvTmp);
								}
							}
						}
					}
					return getItemsResults(lvFinalListItems);
				} else {
					log.debug("Agent[%s]:  getItems specific author or parentId ", this.email);
					return getAuthorParentItems(session, startId, stopId, authorId, topicThreadId, parentId);
				}
			} else {
				log.debug("Agent[%s]:  getItems specific author or parentId ", this.email);
				return getAuthorParentItems(session, startId, stopId, authorId, topicThreadId, parentId);
			}
		} catch (Exception e) {
			log.exception(e, "EXCEPTION: getitems Crash");
		}	
		
		JSONArray lvJSONEmptyList = new JSONArray();
		return itemsListJSON(0, lvJSONEmptyList);
	}
	
	public void removeChatCount() {
		// Floors the counter at zero, then always pushes a status update, even when the count was
		// already 0.
		if (currentChats > 0) {
			currentChats--;
		}
		sendStatusChangeAfterInteractionTerminate();
	}

	public void removeSocialCount() {
		if (currentSocial > 0) {
			currentSocial--;
		}
		sendStatusChangeAfterInteractionTerminate();
	}

	public void removeEmailCount() {
		if (currentEmails > 0) {
			currentEmails--;
		}
		sendStatusChangeAfterInteractionTerminate();
	}

	public void addChatCount() {
		// No upper bound is checked against maxChats; the increment alone is the record of a newly
		// taken item.
		currentChats++;
	}

	public void addSocialCount() {
		currentSocial++;
	}

	public void addEmailCount() {
		currentEmails++;
	}

	public void sendStatusChangeAfterInteractionTerminate() {
		// A positive current status is kept; otherwise AVAILABLE is used.
		Long lvNewStatus=-1L;
		
		lvNewStatus = Statuses.STATUS_AVAILABLE;
		if (currentStatus > 0) {
			lvNewStatus = currentStatus;
		}
		// changeStatus already sends a changeStatusSuccess message to the session, so the next
		// line sends a second one with the chosen status. Unlike in changeStatus, this write is
		// not wrapped in a try, so a null session throws here.
		changeStatus(getSession(), lvNewStatus);
		session.getRemote().sendStringByFuture(AgentMessages.changeStatusSuccess(getTenantId(),
													this.getEmail(), lvNewStatus).toString()); 
		
	}
	
	private void countMyItems(List<Item> myItems) {
		// Counters are zeroed first, so a null list leaves all three at 0.
		currentChats=0;
		currentEmails=0;
		currentSocial=0;
		
		if (myItems == null) {
			if (hasGroups()) {
				Messaging.getInstance().sendACDMessage(getTenantId(), toJSONACD(null).toString());
			}
			return;
		}
		LoggerI log = Log5jImp.getInstance();
		log.debug("Agent[%s]: count my assigned items [%d]", email, myItems.size());
		Iterator<Item> iterator = myItems.iterator();
		while (iterator.hasNext()) {
			Item lvItem = iterator.next();
			// media types below 1000 are social, 1000 is chat, 2000 is email
			if (lvItem.getMediatype() <  1000) {
					this.currentSocial++;
			} else if (lvItem.getMediatype() ==  2000) {
				this.currentEmails++;
			} else if (lvItem.getMediatype() ==  1000) {
				this.currentChats++;
			}
		}
		
		if (hasGroups()) {
			Messaging.getInstance().sendACDMessage(getTenantId(), toJSONACD(null).toString());
		}
		
	}
	
	private JSONObject getItemsResults(List<Item> finalListItems) {
		LoggerI log = Log5jImp.getInstance();
		JSONArray lvJSONListOfItems;
		
		try {
			if (finalListItems == null) {
				// empty list. there was a search error
				JSONArray lvJSONEmptyList = new JSONArray();
				return itemsListJSON(0, lvJSONEmptyList);
			} else {
				// Sorts the caller's list in place by Item's natural order before serializing.
				Collections.sort(finalListItems);
				log.debug("Agent[%s]:   getItemsResults Prepare result", this.email);
				lvJSONListOfItems =  new JSONArray();
				
				for (Item lvItem : finalListItems) {
					lvJSONListOfItems.put(lvItem.toJSON());
				}
				// Timestamp is set only when a non-null list serializes without error.
				mLastSearchCount = System.currentTimeMillis() / 1000;
				log.debug("Agent[%s]:   getItemsResults Prepare result done", this.email);
			}
			// The total field is written as 0 in every reply built here, so the number of items
			// comes from the array length.
			return itemsListJSON(0, lvJSONListOfItems);
		} catch (Exception e) {
			log.exception(e, "EXCEPTION: getItemsResults");
			JSONArray lvJSONEmptyList = new JSONArray();
			return itemsListJSON(0, lvJSONEmptyList);
		}	
	}
	
	public Item getSpecificItem(String itemId) {
		LoggerI log = Log5jImp.getInstance();
		log.debug("Agent[%s]:  getSpecificItem d[%s]", this.email, itemId );
		
		try {
			// The id is passed in the parent-id slot with a 1 to 200 window; only the first match
			// is returned, and a search failure or empty result gives null.
			ItemsSearch lvSpecificSearch = agentSettings.getItems(this.id, this.tenantId, this.email, 1, 200, null, null,false,
															itemId, null, this.acdLogin, null,0,false);
			if (lvSpecificSearch != null && lvSpecificSearch.getListOfItems().size() > 0) {
				return lvSpecificSearch.getListOfItems().get(0); // always return the first from array
			}
		} catch (Exception e) {
			log.exception(e, "EXCEPTION:: getSpecificItem");
		}
		return null;
	}
	
	//////////////////////////////////////////////////////
	/////// SocoCare Commands Handlers ... BEGIN /////////
	//////////////////////////////////////////////////////
	
	public JSONArray getProfileTotals(Session session) {
		setSession(session);
		return Tenants.getProfileTotals(this.getEmail(), this.getTenantId());
	}
	public int setDisposition(Session session, String pItemId, Long pDispositionId, int isClosed, int lvMediaType) {
		setSession(session);
		// The disposition result is returned as is; the later steps run whether or not it
		// succeeded.
		int lvResult= DispositionHandler.setDisposition(getTenantId(), pItemId, pDispositionId, isClosed);
		
		// not for chat (1000) or 1010 media types
		if (isClosed == 2 && (lvMediaType != 1000 && lvMediaType != 1010)) {
			agentSettings.setWorkByAbandon(getEmail(), tenantId, getId(), 
				pItemId, false);

			Agents.getInstance().sendMessageToAll(tenantId, AgentMessages.workByAbandonSuccess(pItemId));
		}
		
	    // History is recorded on every call, including failed dispositions.
	    agentSettings.setDispositionHistory(this.getEmail(), pItemId, pDispositionId, getTenantId(), getId());
		// Only a closed item (isClosed 1) on an agent with usingVCC set triggers the summary dump.
		if (isClosed == 1 && isUsingVCC()) {
			Five9DataManager.getInstance().five9ItemSummaryDump(this.getTenantName(), getTenantId(), pItemId);
		}
		return lvResult;
	}
	public static int setWorkBy(Long tenantId, String pItemId, String agentEmail, Long agentId, boolean forceWorkById, int mediaType) {
		// On success the counter of the live Agent with that tenant and email is raised, using the
		// same media split as countMyItems. Success is returned even when that agent is not in the
		// Agents registry.
		if (AgentSettings.setWorkBy(tenantId, agentEmail, agentId, pItemId, forceWorkById) == ErrorCodes.GENERAL_SUCCESS) {
			// now let's increase counting
			Agent lvAgent = Agents.getInstance().getAgent(tenantId, agentEmail);
			if (lvAgent != null ) {
				if (mediaType < 1000) {
					lvAgent.addSocialCount();
				} else if (mediaType == 2000) {
					lvAgent.addEmailCount();
				} else if (mediaType == 1000) {
					lvAgent.addChatCount();
				}
			}
			
			return ErrorCodes.GENERAL_SUCCESS;
		}
		return ErrorCodes.GENERAL_ERROR;
		
	}
	
	public long getWorkBy(Session session, String pItemId) {
		setSession(session);
		return agentSettings.getWorkBy(this.getTenantId(), this.email, pItemId);
	}
	public int setWorkByAbandon(Session session, String pItemId, int mediaType) {
		// Releases with true as the flag; on success the matching counter drops and a status
		// update is pushed. Other media types, e.g. 1010, succeed without any counter change or
		// status push.
		if (agentSettings.setWorkByAbandon(this.email, tenantId, id, pItemId, Boolean.valueOf(true)) == ErrorCodes.GENERAL_SUCCESS ) { 
			if (mediaType < 1000) {
				removeSocialCount();
			} else if (mediaType == 2000) {
				removeEmailCount();
			} else if (mediaType == 1000) {
				removeChatCount();
			}
			return ErrorCodes.GENERAL_SUCCESS;
		} 
		return ErrorCodes.GENERAL_ERROR;
	}
	public int submitEmail(String pInteractionId, String pEmailBody, Long profileId, String authorName, String title, 
			String toAddresses, JSONArray listOfAttachments, String ccAddresses, String bccAddresses, String authorId) {
		// The error text is cleared first, so after a success lastReplyError reads empty.
		setLastReplyError("");
		LoggerI log = Log5jImp.getInstance();
		
		// tenantId and profileId are dereferenced in the log call, so both must be non-null.
		log.debug("submitEmail:: EMAIL:  tenantId[%s], profileId[%s] toAddresses[%s]", tenantId.toString(), profileId.toString(), toAddresses);
		
		MailAccountSendData lvMailAccountSendData = Profiles.loadAccountsSendData(this.tenantId, profileId);
		if (lvMailAccountSendData == null) {
			this.lastReplyError = "Error loading profile settings.";
			return ErrorCodes.GENERAL_ERROR;
		}

		log.debug("submitEmail:  tenantId[%s], profileId[%s] to[%s] from [%s] title[%s]", tenantId.toString(), profileId.toString(), toAddresses,
				lvMailAccountSendData.getReplyEmailAddress(), title);
		
		// Sends through the profile's SMTP host, port and credentials, with the profile's reply
		// address as sender. The interaction is stored only after the send succeeds.
		if (Utilities.sendEmail(this.tenantId,lvMailAccountSendData.getSmtpHost(), toAddresses, ccAddresses, 
				lvMailAccountSendData.getReplyEmailAddress(), 
				title,
				pEmailBody, listOfAttachments, lvMailAccountSendData.getSmtpPort(), lvMailAccountSendData.getSmtpUsername(),
				lvMailAccountSendData.getSmtpPassword(), bccAddresses) == true) {

			// Records the sent email as an interaction with media type 2000 and the agent as
			// owner.
			Interaction interaction =  Utilities.createInteraction(this.tenantId, pInteractionId, profileId , -1L,
					title, authorName,
					null, "", "",
					toAddresses, "", 
					AuthorAccount.ACCOUNT_EMAIL, 2000 /*EMAIL*/, this.getId(), 1, authorId);
			
			// The body is stored as a JSON array holding a single text body part.
			EmailBodyPart lvBodyPart = new EmailBodyPart(1, EmailBodyPart.BODY_PART_TEXT);
			lvBodyPart.setBodyText(pEmailBody);
			JSONArray lvBodyParts = new JSONArray();
			lvBodyParts.put(lvBodyPart.toJSON());
			interaction.setItemContentData(lvBodyParts.toString());
			Interaction.saveItem(interaction);
			
			return ErrorCodes.GENERAL_SUCCESS;
		} else {
			this.lastReplyError = "Error sending email, please check account settings.";
			return ErrorCodes.GENERAL_ERROR;
		}
	}
	
	// Returns an error code; the error text is kept in lastReplyError
	public int itemReply(Session session, String pItemId, String pReplyMsg, String lvAuthorHandle, int mediaType, 
			Long profileId, String socialItemId, String url, int msgType, String authorName, String containerId,
			String title, String parentId, String authorId, String authorEmail,
			JSONArray listOfAttachments, String ccAddresses,
			String bccAddresses) {
		
				
		setLastReplyError("");
		LoggerI log = Log5jImp.getInstance();
		
		// msgType 0 sends nothing outward: it records the reply and adds a default topic if the
		// item has none, for every media type.
		if (msgType==0) {
			// this is a regular interaction message, store the reply so agent can see the history
			if (TopicManager.itemHasTopic(this.getEmail(), this.getTenantId(), pItemId) == false) {
				TopicManager.addDefaultTopic(this.getEmail(), this.getTenantId(), pItemId, authorName);
			}
			return agentSettings.itemReply(this.tenantId, profileId, this.id, this.email, pItemId, pReplyMsg);
		}
		
		// Media types 24 and 31 go through the profile's Twitter account; a load failure sets
		// "Configuration Error", and a reply failure copies the account's own error text.
		if (mediaType==24 || mediaType==31) {
			
			TwitterAccount lvAccount = new TwitterAccount();
			if (lvAccount.loadAccount(this.getTenantId(),profileId) == false) {
				setLastReplyError("Configuration Error");
				return ErrorCodes.GENERAL_ERROR;
			}

			if (lvAccount.reply(pReplyMsg, url,  msgType, getWithReplyAuthorCheck()) == false) {
				this.lastReplyError = lvAccount.getLastError();
				return ErrorCodes.GENERAL_ERROR;
			}
			
			// msgType 1 posts without recording anything locally; other msgType values are also
			// stored on the item.
			if (msgType == 1) {
				log.debug("CREATE NEW TWITTER SUCCESS");
				return ErrorCodes.GENERAL_SUCCESS;
			}

			
			
			log.debug("Twitter Submit type [%d] Saving in Database", msgType);
			if (TopicManager.itemHasTopic(this.getEmail(), this.getTenantId(), pItemId) == false) {
				TopicManager.addDefaultTopic(this.getEmail(), this.getTenantId(), pItemId, authorName);
			}

			return agentSettings.itemReply(this.tenantId, profileId, this.id, this.email, pItemId, pReplyMsg);
			
		} else if (mediaType == 7 || mediaType == 47){
			FacebookAccount lvAccount = new FacebookAccount();
			if (lvAccount.loadAccount(this.getTenantId(),profileId) == false) {
				setLastReplyError("Configuration Error");
				return ErrorCodes.GENERAL_ERROR;
			}

			// Media types 7 and 47 go through the profile's Facebook account and follow the same
			// rules: msgType 1 only posts, other types are also recorded.
			if (lvAccount.reply(this.getTenantId(), url, pReplyMsg, msgType, mediaType, socialItemId, parentId, authorId) == false) {
				this.lastReplyError = lvAccount.getLastError();
				return ErrorCodes.GENERAL_ERROR;
			}

			if (msgType == 1) {
				return ErrorCodes.GENERAL_SUCCESS;
			}

			if (TopicManager.itemHasTopic(this.getEmail(), this.getTenantId(), pItemId) == false) {
				TopicManager.addDefaultTopic(this.getEmail(), this.getTenantId(), pItemId, authorName);
			}

			return agentSettings.itemReply(this.tenantId, profileId, this.id, this.email, pItemId, pReplyMsg);

		} else if (mediaType >= 25000 || 
				mediaType == 43 ||
				mediaType == 45 ||  
				mediaType == 44 || 
				mediaType == 46 ) {
			// Telligent items
			if (msgType!= 0 && TelligentManager.submit(this, msgType, profileId, socialItemId, pReplyMsg, mediaType,containerId, title, parentId, lvAuthorHandle) == true) {
				if (TopicManager.itemHasTopic(this.getEmail(), this.getTenantId(), pItemId) == false) {
					TopicManager.addDefaultTopic(this.getEmail(), this.getTenantId(), pItemId, authorName);
				}
				agentSettings.itemReply(this.tenantId, profileId, this.id, this.email, pItemId, pReplyMsg);
				return ErrorCodes.GENERAL_SUCCESS;
			} return ErrorCodes.GENERAL_ERROR;
		}  else {
			// Remaining types send outward only for email (2000), to authorEmail. Any other media
			// type, e.g. 1000, is just recorded locally and reported as success.
			if (mediaType == 2000) {
				log.debug("REPLYING TO EMAIL:  tenantId[%s], profileId[%s] authorEmail[%s]", tenantId.toString(), profileId.toString(), authorEmail);
				
				MailAccountSendData lvMailAccountSendData = Profiles.loadAccountsSendData(this.tenantId, profileId);
				if (lvMailAccountSendData == null) {
					this.lastReplyError = "Error loading profile settings.";
					return ErrorCodes.GENERAL_ERROR;
				}

				log.debug("REPLYING TO EMAIL:  tenantId[%s], profileId[%s] to[%s] from [%s] title[%s]", tenantId.toString(), profileId.toString(), authorEmail,
						lvMailAccountSendData.getReplyEmailAddress(), title);
				if (Utilities.sendEmail(this.tenantId,lvMailAccountSendData.getSmtpHost(), authorEmail, ccAddresses, 
															lvMailAccountSendData.getReplyEmailAddress(), 
															title,
															pReplyMsg, listOfAttachments, lvMailAccountSendData.getSmtpPort(), lvMailAccountSendData.getSmtpUsername(),
															lvMailAccountSendData.getSmtpPassword(), bccAddresses) == false) {
					this.lastReplyError = "Error sending email, please check account settings.";
					return ErrorCodes.GENERAL_ERROR;
				}
			}
			
			
			if (TopicManager.itemHasTopic(this.getEmail(), this.getTenantId(), pItemId) == false) {
				TopicManager.addDefaultTopic(this.getEmail(), this.getTenantId(), pItemId, authorName);
			}
			agentSettings.itemReply(this.tenantId, profileId, this.id, this.email, pItemId, pReplyMsg);
			
			return ErrorCodes.GENERAL_SUCCESS;
		}
	}
	
	public int sourceAssociation(Session session, Long profileId, int mediaType, String personId, String sourceHandle) {
		setSession(session);
		// Only media type 24 is handled; every other type returns an error without work.
		if (mediaType==24) {
			TwitterAccount lvAccount = new TwitterAccount();
			if (lvAccount.loadAccount(this.getTenantId(),profileId) == false) {
				return ErrorCodes.GENERAL_ERROR;
			}

			String lvAccountHandle = sourceHandle;
			
			// With no handle given, the handle of the author's Twitter account is used; if neither
			// exists, the handle stays null and is passed on as is.
			if (sourceHandle == null) {
				Author lvAuthor = AuthorManager.getAuthor(this.tenantId, personId);
				if (lvAuthor != null) {
					AuthorAccount lvAuthorAccount = lvAuthor.getAccount(AuthorAccount.ACCOUNT_TWITTER);
					if (lvAuthorAccount != null) {
						lvAccountHandle = lvAuthorAccount.getHandleName();
					}
				}
			}
			LoggerI log = Log5jImp.getInstance();
			log.debug("sourceAssociation::  Using handle [%s]", lvAccountHandle);
			if (lvAccount.createFriendShip(lvAccountHandle) == false) {
				return ErrorCodes.GENERAL_ERROR;
			}
			return ErrorCodes.GENERAL_SUCCESS;
		}
		return ErrorCodes.GENERAL_ERROR;
	}
	
	public JSONArray getDispositions() {
		JSONArray lvListOfItemsArray = DispositionManager.getDispositions(this.email, this.tenantId);
		return lvListOfItemsArray;
	}
	
	public JSONArray  getAssistance() {
		JSONArray lvListOfItemsArray = Agents.getInstance().getAssistance(this);
		return lvListOfItemsArray;
	}
	
	public void setSettings(AgentSettings pSettings) {
		
		// The new settings are persisted and then broadcast to the tenant unconditionally, unlike
		// countMyItems, which broadcasts only when the agent has groups.
		agentSettings=null;	
		agentSettings = pSettings;
		Agents.getInstance().updateUserSettingsInDB(this);
		Messaging.getInstance().sendACDMessage(this.tenantId, toJSONACD(null).toString()); 
	}
	
	public boolean hasGroups() {
		// True only for a non-null, non-empty group list.
		if (lvListOfGroupsId==null) {
			return false;
		}
		
		if (lvListOfGroupsId.size() > 0) {	
			return true;
		}
		return false;
	}
	
	////////////////////////////////////////////////////
	/////////////// JSON /////////////////////////////////
	//////////////////////////////////////////////////
	
	public JSONObject toJSONACD(Long lvCurrentStatus) {
		try {
			JSONObject lvJSON = new JSONObject();
			// msgType 25000 marks an ACD update. A non-null argument replaces currentStatus in the
			// message, which lets changeStatus announce a requested status before storing it.
			lvJSON.put("msgType", 25000);
			lvJSON.put("id", this.id);
			lvJSON.put("userEmail", this.email);
			lvJSON.put("tenantId", this.tenantId);
			
			lvJSON.put("maxChat", getMaxChats());
			lvJSON.put("maxEmail", getMaxEmails());
			lvJSON.put("maxSocial", getMaxSocial());
			
			lvJSON.put("currentChats", getCurrentChats());
			lvJSON.put("currentEmails", getCurrentEmails());
			lvJSON.put("currentSocial", getCurrentSocial());
			
			if (lvCurrentStatus!=null) {
				lvJSON.put("currentStatus", lvCurrentStatus);
			}else {
				lvJSON.put("currentStatus", getCurrentStatus());
			}
			
			lvJSON.put("acdChats", agentSettings.getChatACDtype());
			lvJSON.put("acdEmails", agentSettings.getEmailACDtype());
			lvJSON.put("acdSocial", agentSettings.getSocialACDtype());
			
			// The groups key is present only when the agent has groups.
			if(lvListOfGroupsId!=null && lvListOfGroupsId.size() > 0 ) {
			JSONArray lvGroups = new JSONArray();
			for (long l : lvListOfGroupsId) {
				lvGroups.put(l);
			}
			lvJSON.put("groups", lvGroups);
			}
			return lvJSON;
		} catch (Exception e) {
		}
		return null;
		
	}
	
	public JSONObject toJSON() {
		try {
			JSONObject lvJSON = new JSONObject();
			lvJSON.put("id", this.id);
			lvJSON.put("tenantId", this.tenantId);
			// The username key carries the agent's email, not the username field.
			lvJSON.put("username", this.email);
			lvJSON.put("fname", this.fname);
			lvJSON.put("lname", this.lname);
			lvJSON.put("role",this.role);
			lvJSON.put("URLimage",this.URLimage);
			lvJSON.put("loginStatus",this.loginStatus);
			// showProfiles is sent as the strings "1" or "0", not as a boolean.
			if (showProfiles == true) {
				lvJSON.put("showProfiles", "1");
			} else {
				lvJSON.put("showProfiles", "0");
			}
			lvJSON.put("contentSearch", this.showContentSearch);
			
			if(lvListOfGroupsId!=null && lvListOfGroupsId.size() > 0 ) {
			JSONArray lvGroups = new JSONArray();
			for (long l : lvListOfGroupsId) {
				lvGroups.put(l);
			}
			lvJSON.put("groups", lvGroups);
			}
			lvJSON.put("five9UserId", five9UserId);
			lvJSON.put("chatWelcomeMessage", getWelcomeChatMessage());
			lvJSON.put("chatTerminateMessage", getChatTerminateMessage());
			
			lvJSON.put("maxChat", getMaxChats());
			lvJSON.put("maxEmail", getMaxEmails());
			lvJSON.put("maxSocial", getMaxSocial());
			
			return lvJSON;
		} catch (Exception e) {
		}
		return null;
		
	}

	public JSONObject itemsListJSON(int pTotalCount, JSONArray pItems) {
		try {
			JSONObject lvJSON = new JSONObject();
			lvJSON.put("total", pTotalCount);
			lvJSON.put("items", pItems);
			
			return lvJSON;
		} catch (Exception e) {
		}
		return null;
		
	}
	public JSONObject hapinessMeterTotalsJSON(JSONArray pItems, int duration, int newCount) {
		try {
			JSONObject lvJSON = new JSONObject();
			
			lvJSON.put("duration", duration);
			lvJSON.put("items", pItems);
			lvJSON.put("count", newCount);
			
			return lvJSON;
		} catch (Exception e) {
		}
		return null;
		
	}
	public int changeStatus(Session session, Long statusId) {
		
		// A negative id that is not one of the four named statuses acts as a restore. The agent
		// leaves a refused, offline, logged-out or logged-in state for AVAILABLE, and otherwise
		// keeps its current status. statusId must be non-null, since it is unboxed in this test.
		if (statusId < 0 && statusId.longValue() != Statuses.STATUS_REFUSED_ITEM && statusId.longValue() != Statuses.STATUS_OFFLINE
				&& statusId.longValue() != Statuses.STATUS_LOGGEDOUT && statusId.longValue() != Statuses.STATUS_LOGGEDIN) {
			// negative status that is not one of the special ones: keep the current status or fall back to available
			if (getCurrentStatus().longValue() == Statuses.STATUS_REFUSED_ITEM || getCurrentStatus().longValue() == Statuses.STATUS_OFFLINE 
					|| getCurrentStatus().longValue() == Statuses.STATUS_LOGGEDOUT || getCurrentStatus().longValue() == Statuses.STATUS_LOGGEDIN) {
				
				setCurrentStatus(Statuses.STATUS_AVAILABLE);
			} else {
				setCurrentStatus(getCurrentStatus());
			}
			// Supervisors do not broadcast the restored status.
			if (hasGroups() && !isSupervisor()) {
				Messaging.getInstance().sendACDMessage(tenantId, toJSONACD(null).toString());
			}
		} else {
			// The broadcast goes out with the requested id before the local status changes, so
			// listeners see statusId even when it is not stored below.
			if (hasGroups()) {
				Messaging.getInstance().sendACDMessage(getTenantId(), toJSONACD(statusId).toString());
			}
				
			// A refusal while the current status is positive keeps that status, e.g. an agent at a
			// positive status that refuses an item stays at that status locally. The requested id
			// is still broadcast and saved to the database.
			if (statusId.longValue() == Statuses.STATUS_REFUSED_ITEM  && getCurrentStatus() > 0) {
				setCurrentStatus(getCurrentStatus());
			} else {
				setCurrentStatus(statusId);
			}
		}
		
		try {
			// The session gets the effective status when it is positive, otherwise the requested
			// id; write errors, including a null session, are swallowed.
			if (getCurrentStatus() > 0) {
				session.getRemote().sendStringByFuture(AgentMessages.changeStatusSuccess(getTenantId(),
														this.getEmail(), getCurrentStatus()).toString());
				
			}else { 
				session.getRemote().sendStringByFuture(AgentMessages.changeStatusSuccess(getTenantId(),
															this.getEmail(), statusId).toString());
			}
		} catch (Exception e) {
			
		}
		
		
		// The requested statusId is persisted, not the effective current status, so the two can
		// differ after a restore or refusal.
		return Agents.getInstance().changeStatusInDatbase(this, statusId);
	}
	
	public int addNote(String socialItemId, String authorId, String note) {
		return Agents.getInstance().addNote(this, socialItemId, authorId, note);
	}

	public JSONArray getGroupsFromDatabase( ) {
		JSONArray lvGroupsArray = Agents.getGroups(this);
		return lvGroupsArray;
	}
	
	public JSONArray getGroups( ) {
		// Loads from the database only while the cache is null; nothing in this class clears it. A
		// null result from the database is not cached, so the next call loads again.
		if ( mGroupsArray == null) {
			mGroupsArray = getGroupsFromDatabase();
		}
		return mGroupsArray;
	}
	
	public boolean savePassword(String Password) {
		// setPassword ignores null, so a null argument saves the previously held password.
		this.setPassword(Password);
		return Agents.savePassword(this);
	}
	
	public boolean saveLoginStatus(Long loginStatus) {
		this.setLoginStatus(loginStatus);
		return Agents.saveLoginStatus(this);
	}
	
	public void getAuthorInformation(String authorId, String URL, Long profileId, String itemId) {
		LoggerI log = Log5jImp.getInstance();
		try {
			log.debug("Agent[%s]:  GetAuthorInformation  [%s]", this.email, URL );
			// The source comes from the URL text; unknown sources, LinkedIn and Google+ fall
			// through without work.
			int lvSource = getSourceFromURL(URL);
			
			switch (lvSource) {
			case ITEM_SOURCE_TWITTER: // twitter	
				// Both a handle from the URL and an OAuth token and secret stored on the profile
				// are required; if either is missing an error is logged and nothing is queued.
				String lvAuthorHandle= TwitterAccount.getTwitterHandle(URL);
				if (lvAuthorHandle == null) {
					log.error("Agent[%s]: Twitter getAuthorInformation NO HANDLE available from URL[%s]", email, URL);
					return;
				}
				
				OAuthAccessInformation lvOauthInfo = TwitterAccount.loadAccessTokenFromProfile(this.getTenantId(), profileId);
				if (lvOauthInfo == null) {
					log.error("Agent[%s]: Twitter getAuthorInformation accesstoken is not set on profile[%s]", email, profileId.toString());
					return;
				}
				
				log.debug("Agent[%s]: Twitter getAuthorInformation sending request to thread [%s]", email, lvAuthorHandle);
				AssociationRequest lvRequest = new AssociationRequest();
				lvRequest.setAuthorId(authorId);
				lvRequest.setTenantId(this.getTenantId());
				lvRequest.setProfileId(profileId);
				lvRequest.setItemId(itemId);
				lvRequest.setAuthorHandle(lvAuthorHandle);
				lvRequest.setAccessToken(lvOauthInfo.getAccessToken());
				lvRequest.setAccessTokenSecrect(lvOauthInfo.getAccessTokenSecret());
				lvRequest.setType(AssociationRequest.TYPE_LOAD_TWITTER_DATA);
				
				// Queued for SocialRelationsThread, so this method returns before the author data
				// is loaded.
				SocialRelationsThread.getInstance().putRequest(lvRequest);
				break;
			case ITEM_SOURCE_FACEBOOK: // facebook
				// Facebook needs a handle id from the URL and the profile's access token; the
				// request carries no token secret.
				String lvAuthorHandle2 = FacebookAccount.getHandleIDFromURL(URL);
				if (lvAuthorHandle2 == null) {
					log.error("Agent[%s]: Facebook getAuthorInformation NO HANDLE available from URL[%s]", email, URL);
					return;
				}
				
				String fbAccessToken = FacebookAccount.getAccessTokenFromProfile(this.getTenantId(), profileId);
				if (fbAccessToken == null) {
					log.error("Agent[%s]: Facebook getAuthorInformation accesstoken is not set on profile[%s]", email, profileId.toString());
					return;
				}
				
				log.debug("Agent[%s]: Facebook getAuthorInformation sending request to thread", email);
				AssociationRequest lvRequest2 = new AssociationRequest();
				lvRequest2.setAuthorId(authorId);
				lvRequest2.setTenantId(this.getTenantId());
				lvRequest2.setProfileId(profileId);
				lvRequest2.setItemId(itemId);
				lvRequest2.setAuthorHandle(lvAuthorHandle2);
				lvRequest2.setAccessToken(fbAccessToken);
				lvRequest2.setType(AssociationRequest.TYPE_LOAD_FACEBOOK_DATA);
				
				SocialRelationsThread.getInstance().putRequest(lvRequest2);
				
				break;
			case ITEM_SOURCE_LINKEDIN: // linkedin
				
				break;
				
			case ITEM_SOURCE_GOOGLEPLUS: // GooglePlus
				
				break;
			}
		} catch (Exception e) {
			// Any exception, e.g. a null URL failing in getSourceFromURL, is logged and the call
			// returns quietly.
			log.exception(e, "EXCEPTION:getAuthorInformation ");
		} 
	}
	
	private int getSourceFromURL(String URL) {
		if (URL.toLowerCase().contains("twitter.com")) {
			return ITEM_SOURCE_TWITTER;
		}
		if (URL.toLowerCase().contains("facebook.com")) {
			return ITEM_SOURCE_FACEBOOK;
		}
		return ITEM_SOURCE_UNKNOWN;
	}
	public JSONArray getAgentSupervisorTotals(Long groupId) {
		LoggerI log = Log5jImp.getInstance();
		
		SupervisorGroupTotals lvTotals = new SupervisorGroupTotals();
		String lvString;
		// A negative groupId means every group of this user, joined into one parameter string;
		// otherwise only the named group's users are used. groupId must be non-null.
		if (groupId < 0) {	// get all available groups
			String lvGroupIds = Tenants.getListOfUserGroupAsParam(getTenantId(), getId());
			lvString =Tenants.getGroupUsersFromMultipleGroups(this.getTenantId(), lvGroupIds);	
		} else {
			lvString = Tenants.getGroupUsers(this.getTenantId(), groupId);
		}
		
		JSONArray lvResult = lvTotals.getSupervisorTotals(this.getTenantId(), groupId, lvString);
		log.debug("getAgentSupervisorTotals:: for group[%s] results [%s]", groupId.toString(), lvResult.toString());
		return lvResult;
	}
	
	public boolean createNewTopic(String topicName, String topicId, String itemId) {
		// The item is linked to topicId even when creating the topic fails; only the create result
		// is returned.
		boolean lvResult = TopicManager.createTopic(this.getEmail(), this.getTenantId(), topicName, topicId);
		TopicManager.updateItemWithTopic(this.getTenantId(), this.getEmail(), itemId, topicId);
		return lvResult;
	}
	
	public JSONArray getWallboardTotalsOLD(Session session) {
		setSession(session);
		return WallboardThread.getInstance().getTotals(getTenantId());
	}
	public JSONObject getWallboardTotals(Session session) {
		setSession(session);
		return WallboardThread.getInstance().getWallboardTotals(getTenantId());
	}

	// returns true when the update incident request was queued, false otherwise
	public boolean assignItemToRightNowServer(String itemId, String socialItemId) {
		LoggerI log = Log5jImp.getInstance();
		
		// Only ids starting with "RN-" are handled; everything else returns false without work.
		if (itemId == null || !itemId.startsWith("RN-")) {
			log.debug("agent::assignItemToRightNowServer NOT a Right Now Item");
			return false;
		}
		
		try {
			log.debug("");
			log.debug("agent::assignItemToRightNowServer itemId[%s] rnEndPoint[%s] socialItemId[%s]",
							itemId, rnEndPoint, socialItemId);
			log.debug("");
			log.debug(" -> rightNowId [%s]", rightNowId );
			log.debug("");
			// A missing socialItemId is looked up from the database by itemId; if that lookup is
			// also empty, nothing is queued.
			if (socialItemId == null || socialItemId.isEmpty() ) {
				log.debug("agent::assignItemToRightNowServer wrong socialItemId. Try to get it from Database");
				socialItemId = Utilities.getSocialItemId(this.tenantId, itemId);
				
				if (socialItemId == null || socialItemId.isEmpty() ) {
					log.debug("agent::assignItemToRightNowServer wrong socialItemId in DB as well. Interaction will not be assigned.");
					return false;
				}
				
			}
			
			RightnowOperationRequest request = new RightnowOperationRequest();
			log.debug("agent::assignItemToRightNowServer RightnowOperationRequest created. socialItemId[%s]", socialItemId);
			request.setType(RightnowOperationRequest.TYPE_UPDATE_INCIDENT);
			request.setSocialItemId(socialItemId);
			
			// this is needed for operation with RightNow server
			request.setRnUsername(rnUsername);
			request.setRnPassword(rnPassword);
			request.setRnEndPoint(rnEndPoint);
			request.setRightNowId(rightNowId);
			
			RightnowOperationThread.getInstance().putRequest(request);
			
			log.debug("agent::assignItemToRightNowServer Update Incident queued");
			
			// True means only that the request was queued on RightnowOperationThread, not that the
			// remote update succeeded.
			return true;
		} catch (Exception e) {
			log.exception(e, "EXCEPTION:: agent::assignItemToRightNowServer");
		}
		return false;
	}
	
	public void sendIncidentBackToQueueRightNowServer(String itemId) {
		LoggerI log = Log5jImp.getInstance();
		
		try {
			log.debug("agent::sendIncidentBackToQueueRightNowServer itemId[%s] rnEndPoint[%s]",
					itemId, rnEndPoint);
			
			if (itemId == null || !itemId.startsWith("RN-")) {
				log.debug("agent::sendIncidentBackToQueueRightNowServer NOT a Right Now Item");
				return;
			}
			// Unlike assignItemToRightNowServer, the socialItemId always comes from the database
			// here; if it is empty the item is left as it is on the remote side.
			String socialItemId = Utilities.getSocialItemId(this.tenantId, itemId);
			if (socialItemId == null || socialItemId.isEmpty() ) {
				log.debug("agent::sendIncidentBackToQueueRightNowServer unable to get socialItemId");
				// we do not have the data, leave it as it is, queued in right now.
				return;	
			}
			
			RightnowOperationRequest request = new RightnowOperationRequest();
			log.debug("agent::sendIncidentBackToQueueRightNowServer RightnowOperationRequest created. socialItemId[%s]", socialItemId);
			request.setType(RightnowOperationRequest.TYPE_SEND_INCIDENT_BACK_TO_QUEUE);
			request.setSocialItemId(socialItemId);
			
			// this is needed for operation with RightNow server
			request.setRnUsername(rnUsername);
			request.setRnPassword(rnPassword);
			request.setRnEndPoint(rnEndPoint);
			request.setRightNowId(rightNowId);
			
			// Queued like the assign request, but typed TYPE_SEND_INCIDENT_BACK_TO_QUEUE; the
			// caller gets no result and failures are only logged.
			RightnowOperationThread.getInstance().putRequest(request);
			
			log.debug("agent::sendIncidentBackToQueueRightNowServer Update Incident queued");
			
		} catch (Exception e) {
			log.exception(e, "EXCEPTION:: agent::sendIncidentBackToQueueRightNowServer");
		}
	}
}
