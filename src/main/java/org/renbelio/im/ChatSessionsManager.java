/*
 * Keeps an in-memory registry of live chat sessions and runs a background watchdog that drops
 * stale ones. It also has static helpers that read and write chat records in the tenant database.
 * Sessions are stored by chat id in two maps: one holds every registered session and the other
 * holds the sessions the watchdog still checks; a third map records which agent email holds each
 * session. addChatSession and removeChatSession report new and terminated chats to ACD through
 * Messaging, and keep-alive calls refresh a per-session timestamp in seconds. Once the thread is
 * started, run scans every 20 seconds until stopThread is called, and each database helper
 * disconnects its connection in a finally block.
 */
package org.renbelio.im;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;
import com.sococare.authorManager.Author;
import com.sococare.authorManager.AuthorAccount;
import com.sococare.authorManager.AuthorManager;

import java.sql.ResultSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.websocket.api.Session;
import org.json.JSONArray;

/**
 * Extends Thread so the same object serves as the shared session registry and as the watchdog; run
 * only executes once the thread has been started.
 */
public class ChatSessionsManager extends Thread
{
    /**
     * Lazily created shared instance returned by getInstance; the watchdog looks sessions up
     * through it.
     */
    private static ChatSessionsManager cInstance = null;
    /**
     * Sessions the watchdog checks for keep-alive timeouts; run removes a timed-out unassigned
     * entry only from this map.
     */
    private Map<String, ChatSession> mMapOfSessionsKeepAliveById = null;
    /**
     * Every registered session keyed by chat id; the add methods ignore a chat id that is already
     * present here.
     */
    private Map<String, ChatSession> mMapOfChatsSessionsById = null;
    /**
     * Keyed by the ChatSession object itself, so when a chat's session object is replaced the
     * entry has to be moved by hand, as modifyChatSession does.
     */
    private Map<ChatSession, String> mMapOfAssignedSessions = null; //session -> email of the assigned agent
    /**
     * Returned by getWaitMessage whenever the profile lookup cannot produce a row.
     */
    private static String mDefaultWaitMessage = "Please Hold While We Find an Available Agent";
    private static String mDefaultWelcomeMessage = "You are now Connected to an Agent";
    /**
     * Volatile so a stopThread call made on another thread is seen by the run loop.
     */
    private volatile boolean alive;
    
    public void stopThread() {
        // The loop only sees this at its next check, so stopping can take up to one 20-second
        // sleep.
        this.alive = false;
    }
       
    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized ChatSessionsManager getInstance()
    {
        if(cInstance == null) {
            cInstance = new ChatSessionsManager();
        }
        return cInstance;
    }

    public ChatSessionsManager()
    {
        // Concurrent maps let request threads add and remove sessions while the watchdog iterates
        // over the keep-alive map.
        mMapOfSessionsKeepAliveById = new ConcurrentHashMap<String, ChatSession>();
        mMapOfChatsSessionsById = new ConcurrentHashMap<String, ChatSession>();
        mMapOfAssignedSessions = new ConcurrentHashMap<ChatSession,String>();
        alive = true;
    }

    /**
     * Refreshes the timestamp the watchdog compares against; ids not in the keep-alive map, such
     * as chats never added or already dropped by the watchdog, are silently ignored.
     */
    public void setKeepAlive(String chatId)
    {
        ChatSession chatSession = mMapOfSessionsKeepAliveById.get(chatId);
        if(chatSession == null)
            return;
        
        // Stored in seconds to match the seconds-based current time that run compares it with.
        chatSession.setLastKeepAlive(System.currentTimeMillis()/1000);
    }

    /**
     * Registers a new chat and announces it to ACD as a new chat item; a null or already
     * registered chat id returns early, so ACD is not notified twice for one chat.
     */
    public void addChatSession(Long tenantId, String chatId,Session session, Long startTime, Long groupId, String socialItemId)
    {
    	if(chatId == null)
    		return;
    	
        LoggerI log = Log5jImp.getInstance();			
        log.debug("ChatSessionsManager::addChatSession [%s]", chatId);

        if(mMapOfChatsSessionsById.get(chatId) != null) {
        	 log.debug("ChatSessionsManager::addChatSession ALREADY IN MAP IGNORE IT [%s]", chatId);
             return;
        }
        
        // The session goes into both maps, so the watchdog checks it from its next pass.
        ChatSession chatSession = new ChatSession(tenantId,session, chatId,true);
        mMapOfChatsSessionsById.put(chatId, chatSession);

        mMapOfSessionsKeepAliveById.put(chatId, chatSession);
     
        // groupId and socialItemId pass to ACD unchanged, with status NEW and the caller's start
        // time.
        ACDItem lvItem = new ACDItem(chatId,startTime,ACDItem.MEDIA_TYPE_CHAT,groupId,ACDItem.STATUS_NEW,socialItemId);
     
        // A failure to notify ACD is logged; the session stays registered locally.
        try {
            Messaging.getInstance().sendACDMessage(tenantId,lvItem.toJSON().toString());
		} catch (Exception e){
            log.exception(e,"ChatSessionsManager::addChatSession EXCEPTION sending to ACD [%s]", chatId);
		}

    }
    
    /**
     * Registers a chat that has no websocket and, if the database already links a user to the
     * chat, assigns the session to that user's email. Any exception is logged and swallowed,
     * including the one raised when a null tenantId reaches toString or a null chatId reaches the
     * map lookup.
     */
    public void addSimulatedChatSession(Long tenantId, String chatId)
    {
        LoggerI log = Log5jImp.getInstance();			

        try
        {
            log.debug("addSimulatedChatSession::chatId[%s] tenantId[%s]",chatId,tenantId.toString());

            if(mMapOfChatsSessionsById.get(chatId) != null) {
            	 log.debug("ChatSessionsManager::addSimulatedChatSession ALREADY IN MAP IGNORE IT [%s]", chatId);
                 return;
            }

            //simulated sessions have no websocket session
            ChatSession chatSession = new ChatSession(tenantId,null, chatId,true);
            mMapOfChatsSessionsById.put(chatId, chatSession);
            mMapOfSessionsKeepAliveById.put(chatId, chatSession);
            //if a user is already linked to the chat, assign the session to that agent
            String userEmail = getWorkedByIdForChatSession(tenantId, chatId);
            if(userEmail != null)
            {
                assignSessionToAgent(chatSession, userEmail);
            }

        }
        catch(Exception ex)
        {
            log.exception(ex,"ChatSessionsManager::addSimulatedChatSession EXCEPTION ");
            
        }
    }
    
    /**
     * The explicit null check is needed because ConcurrentHashMap rejects null keys.
     */
    public ChatSession getChatSessionFromId(String chatId)
    {
        if(chatId == null)
            return null;
        
        return mMapOfChatsSessionsById.get(chatId);
    }
    
    /**
     * Replaces the ChatSession for a chat id with a new one that wraps the given websocket, and
     * carries any agent assignment over to the new object; a null session or chat id does nothing.
     */
    public void modifyChatSession(Long tenantId, String chatId,Session session,boolean forwardMsg)
    {
        if(session == null || chatId == null)
            return;
    
        String userEmailAssigned = null;
        
        ChatSession lvPreviousSession = mMapOfChatsSessionsById.get(chatId);
        if(lvPreviousSession != null)
        {
            // The old object is removed so the watchdog stops checking it; the new object is put
            // back in its place below.
            mMapOfSessionsKeepAliveById.remove(chatId);
            // The email must be moved because the old object is the map key; for example, an old
            // session held by a@x leaves a new session held by a@x.
            userEmailAssigned = mMapOfAssignedSessions.get(lvPreviousSession);
            if(userEmailAssigned != null)
                mMapOfAssignedSessions.remove(lvPreviousSession);
        }
        
        // This runs even when no previous session existed, so the method can also register a chat;
        // no ACD message is sent in either case.
        ChatSession chatSession = new ChatSession(tenantId,session, chatId,true);
        mMapOfSessionsKeepAliveById.put(chatId, chatSession);
        mMapOfChatsSessionsById.put(chatId, chatSession);
        
        if(userEmailAssigned != null)
        {
            mMapOfAssignedSessions.put(chatSession, userEmailAssigned);
        }
            
    }

    /**
     * Removes a chat from all three maps and reports it to ACD as terminated; it returns false
     * without sending anything when the id is null or unknown.
     */
    public boolean removeChatSession(String chatId,Long tenantId, boolean forwardMsg)
    {
        if(chatId == null)
            return false;
        
        LoggerI log = Log5jImp.getInstance();			
        
        log.debug("ChatSessionsManager::removeChatSession [%s]",chatId);
        
        // remove it if it exists
        ChatSession chatSession = mMapOfChatsSessionsById.get(chatId);
        if(chatSession == null)
        {
        	log.error("ChatSessionsManager::removeChatSession Unknown ChatId[%s]",chatId);
        	return false;
        }

        mMapOfChatsSessionsById.remove(chatId);
       
        // remove assignment records
        mMapOfAssignedSessions.remove(chatSession);
        
        mMapOfSessionsKeepAliveById.remove(chatId);
        
        // The terminated item uses the current time in seconds, group -1 and the chat id as its
        // social item id. An exception from sendACDMessage is not caught here, so it reaches the
        // caller after the maps have already been cleared.
        ACDItem lvItem = new ACDItem(chatId,System.currentTimeMillis()/1000,ACDItem.MEDIA_TYPE_CHAT,-1L,ACDItem.STATUS_TERMINATED,chatId);
        Messaging.getInstance().sendACDMessage(tenantId,lvItem.toJSON().toString());
        
        return true;
    }
    
    public ChatSession getSession(String chatId)
    {
        return  mMapOfChatsSessionsById.get(chatId);
    }
    
    /**
     * Assigns the session only if no one holds it yet, and reports the outcome: 2 when newly
     * assigned, 1 when the same email already holds it ignoring case (for example "Agent@x"
     * against "agent@X"), and 0 when a different email holds it. It is synchronized, so two
     * callers of this method cannot both get 2 for one session.
     */
    public synchronized int assignedChatSessionToAgent(ChatSession session, String userEmail)
    {
        String lvUserId = mMapOfAssignedSessions.get(session);
        if(lvUserId != null) //already assigned
        {
            if(lvUserId.compareToIgnoreCase(userEmail) == 0)
                return 1; //assigned to this user already
            else
                return 0; //already assigned but not this user
            
        }
        //not assigned, assign
        mMapOfAssignedSessions.put(session, userEmail);
        
        return 2; //was actually assigned
    }

    /**
     * Overwrites any existing holder without checking, unlike assignedChatSessionToAgent.
     */
    public void assignSessionToAgent(ChatSession session, String userEmail)
    {
        mMapOfAssignedSessions.put(session, userEmail);
    }
    
    public void unassignChatSessionFromAgent(ChatSession session)
    {
        mMapOfAssignedSessions.remove(session);
    }
    
    /**
     * Null when the session is unassigned; the watchdog treats null as a chat that nobody is
     * working on.
     */
    public String getAssignedChatSessionToAgent(ChatSession session)
    {
        return mMapOfAssignedSessions.get(session);
    }
    
    /**
     * Reads the profile's wait text from chatprofiles. It falls back to the default when the
     * driver class is missing, no read connection is available, no row matches, or the query
     * throws. A row whose column is NULL comes back as null rather than the default.
     */
    public static String getWaitMessage(Long tenantId,Long profileId)
    {
        LoggerI log = Log5jImp.getInstance();			
        log.debug("ChatSessionsManager::getWaitMessage");
        
        try {
            // Loads the MySQL JDBC driver class so it is registered before a connection is used.
            Class.forName("com.mysql.jdbc.Driver");
        }
        catch(ClassNotFoundException ex)
        {
            log.exception(ex,"ChatSessionsManager::getWaitMessage EXCEPTION drive name");              
            return mDefaultWaitMessage;
        }
    
        ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);
    	if(odbcAccess == null) {
    		return mDefaultWaitMessage;
    	}
    	
        try
        {
            ResultSet r;
            odbcAccess.CreatePrepareStatement("SELECT waitMessage FROM chatprofiles WHERE id = ?");
            odbcAccess.SetField(1, profileId);
            r = odbcAccess.Select();
            if(r.next())
            {
                // Returning inside try still runs the finally block, so the connection is
                // disconnected on every path after it was obtained.
                return r.getString("waitMessage");
            }
        }
        catch (Exception ex)
        {
            log.exception(ex,"ChatSessionsManager::getWaitMessage EXCEPTION select");
        }
        finally
        {
            odbcAccess.Disconnect();
        }     

        return mDefaultWaitMessage;
    }

    /**
     * Same lookup and fallbacks as getWaitMessage, but for the welcomeMessage column and
     * mDefaultWelcomeMessage.
     */
    public static String getWelcomeMessage(Long tenantId,Long profileId)
    {
        LoggerI log = Log5jImp.getInstance();			
        log.debug("ChatSessionsManager::getWelcomeMessage");
        
        try {
            Class.forName("com.mysql.jdbc.Driver");
         }
         catch(ClassNotFoundException ex)
         {
             log.exception(ex,"ChatSessionsManager::getWelcomeMessage EXCEPTION drive name");              
             return mDefaultWelcomeMessage;
         }

        ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);
    	if(odbcAccess == null) {
    		return mDefaultWelcomeMessage;
    	}
        try
        {
            ResultSet r;
            odbcAccess.CreatePrepareStatement("SELECT welcomeMessage FROM chatprofiles WHERE id = ?");
            odbcAccess.SetField(1, profileId);
            r = odbcAccess.Select();
            if(r.next())
            {
                return r.getString("welcomeMessage");
            }
        }
        catch (Exception ex)
        {
            log.exception(ex,"ChatSessionsManager::getWelcomeMessage EXCEPTION select");
        }
        finally
        {
            odbcAccess.Disconnect();
        }     

        return mDefaultWelcomeMessage;
    }

    /**
     * Builds the item for a customer-started chat from the request and its author, with source
     * ACCOUNT_CHAT and media type 1000; a null request returns null.
     */
    public static com.sococare.data.Item createCustomerToAgentChatItem(ChatRequest chatRequest)
    {
        if(chatRequest == null)
            return null;
        
        return createChatItem(chatRequest.getTenantId(),   
                            chatRequest.getId(),
                            chatRequest.getProfileId(),
                            chatRequest.getTitle(),
                            chatRequest.getChatAuthor().getName(),
                            chatRequest.getStartTime(),
                            chatRequest.getChatAuthor().getId(),
                            chatRequest.getCustomFieldsJSON(),
                            chatRequest.getChatAuthor().isLoadFromDB(),
                            chatRequest.getChatAuthor().getFirstname(),
                            chatRequest.getChatAuthor().getLastname(),
                            chatRequest.getChatAuthor().getEmail(),
                            chatRequest.getChatAuthor().getLocation(),
                            AuthorAccount.ACCOUNT_CHAT,
                            1000);
    }
    
    /**
     * Builds the item for an agent-to-agent chat. The start time is the current time in seconds,
     * the author id is a fresh random UUID with empty name fields, and loadAuthorFromDB is false,
     * so createChatItem always creates and saves a new author.
     */
    public static com.sococare.data.Item createAgentToAgentChatItem(Long tenantId,String chatId,Long profileId,String title)
    {
        Long startTime = System.currentTimeMillis()/1000;
        String authorId = UUID.randomUUID().toString();
 
        return createChatItem(tenantId,   
                            chatId,
                            profileId,
                            title,
                            "",
                            startTime,
                            authorId,
                            null,
                            false,
                            "",
                            "",
                            "",
                            "",
                            "Agent Chat",
                            1010);      
    }
    
    /**
     * Fills an Item with the chat id as both id and social item id, the given profile, title and
     * start time, and neutral defaults for every other field, then attaches an author. tenantId,
     * profileId and publishedDate must be non-null because toString is called on each of them.
     */
    private static com.sococare.data.Item createChatItem(Long tenantId,   
                                                        String chatId,
                                                        Long profileId,
                                                        String title,
                                                        String authorName,
                                                        Long publishedDate,
                                                        String authorId,
                                                        JSONArray customFields,
                                                        boolean loadAuthorFromDB,
                                                        String authorFirstName,
                                                        String authorLastName,
                                                        String authorEmail,
                                                        String authorLocation,
                                                        String source,
                                                        int mediaType)
    {
        LoggerI log = Log5jImp.getInstance();			
        log.debug("ChatSessionsManager::createChatItem tenantId[%s][%s]",tenantId.toString(),chatId);

        com.sococare.data.Item lvItem = new com.sococare.data.Item();
        
        lvItem.setLIFO(true);
        lvItem.setId(chatId);
        lvItem.setTenantId(tenantId.toString());
        lvItem.setProfileId(profileId.toString());
        lvItem.setSocialItemId(chatId);
        lvItem.setSource(source);
        lvItem.setUrl("");
        lvItem.setTitle(title);
        lvItem.setPublicationId("");
        lvItem.setAuthorAccount(authorName);
        lvItem.setDatePublished(publishedDate.toString());
        lvItem.setMediatype(mediaType);
        lvItem.setInfluenceScore(0.0);
        lvItem.setRelevancy(0.0);
        lvItem.setStartTime(publishedDate);
        lvItem.setWorkedById(0L);
        lvItem.setDispositionId("-1");
        lvItem.setWasResponded(0L);
        lvItem.setItemStartData("");
        lvItem.setNLUTask(0);
        lvItem.setNLUTime(0L);
        lvItem.setRulesTask(0);
        lvItem.setRulesTime(0L);
        lvItem.setNBATask(0);
        lvItem.setNBATime(0L);
        lvItem.setLang("");
        lvItem.setLinkURL("");
        lvItem.setLinkCaption("");
        lvItem.setIconURL("");
        lvItem.setLikeCount(0L);
        lvItem.setPictureURL("");
        lvItem.setDescription("");
        lvItem.setPlace("");
        lvItem.setVideoURL("");
        lvItem.setParentId("");
        lvItem.setTelligentId("");
        lvItem.setItemResponseData("0");
        lvItem.setTopicThreadId("-1");
        lvItem.setTopic("");
        lvItem.setAssignedTime(0L);
        lvItem.setPersonId(authorId);
        lvItem.setLockByName("");
        lvItem.setSentiment(0.0);
        lvItem.setSpam(0.0);
        lvItem.setCluserId(-1L);
        
        // Custom fields are stored twice, as the JSON array and as its text in the reply data;
        // when customFields is null, both are left unset.
        if(customFields != null) {
        	lvItem.setChatCustomFields(customFields);
        	lvItem.setReplyData(customFields.toString());
        }
        
        // The author is loaded only when asked; a skipped load or a null result falls through to
        // building a new author from the passed fields, which is saved to the database before use.
        Author lvAuthor = null;
        if(loadAuthorFromDB)
            lvAuthor = AuthorManager.getAuthor(tenantId,authorId);
        
        if(lvAuthor == null)
        {
            lvAuthor = new Author();
            
            lvAuthor.setItemId(lvItem.getId());
            lvAuthor.setTenantId(tenantId);
            lvAuthor.setId(authorId);
            lvAuthor.setName(authorName);
            lvAuthor.setFname(authorFirstName);
            lvAuthor.setMname("");
            lvAuthor.setLname(authorLastName);
            lvAuthor.setEmail(authorEmail);
            lvAuthor.setInfluenceScore(0.0);
            lvAuthor.setSpamScore(0);
            lvAuthor.setEnterpriseScore(0);
            lvAuthor.setGender(0);
            lvAuthor.setBirthDate(0L);
            lvAuthor.setTimezone("");
            lvAuthor.setLocale("");
            lvAuthor.setLocationName(authorLocation);
            lvAuthor.setBio("");
            lvAuthor.saveNewAuthorInDatabase();
        } 
        
        // The item's author name is taken from the Author, so a loaded author's stored name wins
        // over authorName.
        lvItem.setAuthor(lvAuthor.getName());
        lvItem.setmAuthor(lvAuthor);
        
        return lvItem;
    }

    /**
     * Appends one message's history JSON, prefixed by a comma, to the fulldata column of the
     * chat's socialitemsdata row. Returns false when no connection is available, no row changes,
     * or the update throws.
     */
    public static boolean updateChatData(Long tenantId,String chatId,ChatMessage chatMessage)
    {
        LoggerI log = Log5jImp.getInstance();			
        log.debug("ChatSessionsManager::updateChatData");
        
        try {
            Class.forName("com.mysql.jdbc.Driver");
        }
        catch(ClassNotFoundException ex)
        {
            log.exception(ex,"ChatSessionsManager::updateChatData EXCEPTION drive name");              
            return false;
        }

        ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.WRITE_CONNECTION);
    	if(odbcAccess == null) {
    		return false;
    	}
        
        try
        {

            // The leading comma separates this entry from the data already stored, so repeated
            // calls build a comma-separated sequence.
            String lvDisplayData = ","+chatMessage.toJSONHistory();
            
            odbcAccess.CreatePrepareStatement("UPDATE socialitemsdata SET fulldata = CONCAT(fulldata,?) WHERE id = ?");
            odbcAccess.SetField(1,lvDisplayData);
            odbcAccess.SetField(2,chatId);
            int r = odbcAccess.InsertUpdate();
            if(r <= 0)
                return false;
            return true;
        }
        catch (Exception ex)
        {
            log.exception(ex,"ChatSessionsManager::updateChatData EXCEPTION select");
            return false;
        }
        finally
        {
            odbcAccess.Disconnect();
        }     
    }
    
    /**
     * Creates the chatitems row for a chat with wasTerminated 0 and an empty JSON array of
     * usernames; returns true only when the insert reports at least one affected row.
     */
    public static boolean insertChatSpecificData(Long tenantId,String chatId)
    {
        LoggerI log = Log5jImp.getInstance();			
        log.debug("ChatSessionsManager::insertChatSpecificData");

        try {
            Class.forName("com.mysql.jdbc.Driver");
        }
        catch(ClassNotFoundException ex)
        {
            log.exception(ex,"ChatSessionsManager::insertChatSpecificData EXCEPTION drive name");              
            return false;
        }
    
        ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.WRITE_CONNECTION);
    	if(odbcAccess == null) {
    		return false;
    	}
    
        try
        {
            odbcAccess.CreatePrepareStatement("INSERT INTO chatitems(id,tenantId,wasTerminated,usernames) VALUES(?,?,?,?)");
            odbcAccess.SetField(1, chatId);
            odbcAccess.SetField(2, tenantId);
            odbcAccess.SetField(3, 0);
            odbcAccess.SetField(4, "[]");
            int r = odbcAccess.InsertUpdate();
            if(r <= 0)
                return false;
            return true;
        }
        catch (Exception ex)
        {
            log.exception(ex,"ChatSessionsManager::insertChatSpecificData EXCEPTION insert");
            return false;
        }
        finally
        {
            odbcAccess.Disconnect();
        }
    }
    
    /**
     * Always updates wasTerminated, and updates the usernames column only when usernames is
     * non-null, so a null leaves the stored list unchanged. Returns false when no row matches or
     * on any failure.
     */
    public static boolean updateChatSpecificData(Long tenantId,String chatId, int wasTerminated,String usernames)
    {
        LoggerI log = Log5jImp.getInstance();			
        log.debug("ChatSessionsManager::updateChatSpecificData");
        
        try {
            Class.forName("com.mysql.jdbc.Driver");
        }
        catch(ClassNotFoundException ex)
        {
            log.exception(ex,"ChatSessionsManager::updateChatSpecificData EXCEPTION drive name");              
            return false;
        }
    
        ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.WRITE_CONNECTION);
    	if(odbcAccess == null) {
    		return false;
    	}
    
        try
        {

            if(usernames != null)
            {
                odbcAccess.CreatePrepareStatement("UPDATE chatitems set wasTerminated= ?,usernames=? WHERE id = ?");
                odbcAccess.SetField(1, wasTerminated);
                odbcAccess.SetField(2, usernames);
                odbcAccess.SetField(3, chatId);
            }
            else
            {
                odbcAccess.CreatePrepareStatement("UPDATE chatitems set wasTerminated= ? WHERE id = ?");
                odbcAccess.SetField(1, wasTerminated);
                odbcAccess.SetField(2, chatId);
            }
            
            int r = odbcAccess.InsertUpdate();
            if(r <= 0)
                return false;
            return true;
        }
        catch (Exception ex)
        {
            log.exception(ex,"ChatSessionsManager::updateChatSpecificData EXCEPTION update");
            return false;
        }
        finally
        {
            odbcAccess.Disconnect();
        }
    }
    
    /**
     * Returns the email of the user in socialitems.workedById for the chat. It returns null for a
     * null id, a missing row, an unworked item (the left join yields a NULL email) or any failure.
     */
    public static String getWorkedByIdForChatSession(Long tenantId, String chatId)
    {		
        LoggerI log = Log5jImp.getInstance();

    	if(chatId == null)
    		return null;
    			
        log.debug("ChatSessionsManager::getWorkedByIdForChatSession [%s]",chatId);

        try {
            Class.forName("com.mysql.jdbc.Driver");
        }
        catch(ClassNotFoundException ex)
        {
            log.exception(ex,"ChatSessionsManager::getWorkedByIdForChatSession EXCEPTION drive name");              
            return null;
        }
    
        ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.WRITE_CONNECTION);
    	if(odbcAccess == null) {
    		return null;
    	}
    
        try
        {
            ResultSet r;
            odbcAccess.CreatePrepareStatement("SELECT users.email FROM socialitems  left join users ON socialitems.workedById = users.id WHERE socialitems.id = ?");
            odbcAccess.SetField(1, chatId);
            r = odbcAccess.Select();
            if(r.next())
            {
                return r.getString("email");
            }
        }
        catch (Exception ex)
        {
            log.exception(ex,"ChatSessionsManager::getWorkedByIdForChatSession EXCEPTION select");
        }
        finally
        {
            odbcAccess.Disconnect();
        }     

        return null;
    }

    /**
     * Watchdog loop: every 20 seconds it looks for keep-alive entries older than 300 seconds,
     * treats an unassigned one as dropped, and then asks AutoPushBack to check its queue.
     * Exceptions are logged and the loop carries on.
     */
    @Override
    public void run() 
    {
        LoggerI log = Log5jImp.getInstance();			
        log.debug("ChatSessionsManager");
    	
        while(alive)
        {
        	try
        	{   
        		Long lvNow = System.currentTimeMillis()/1000;
        		for (Map.Entry<String, ChatSession> currentChatSession : mMapOfSessionsKeepAliveById.entrySet())
        		{
        			// The session is looked up again by chat id, so an entry whose chat is no
        			// longer in the main map is skipped.
        			ChatSession lvChatSession = getInstance().getChatSessionFromId(currentChatSession.getValue().getChatId());
        			if(lvChatSession == null)
    			        continue;
        				
    		        // For example, now 10000 and a last keep-alive of 9650 gives 350, which is
    		        // over 300, so the session is stale; 9750 gives 250 and the session is kept.
    		        if((lvNow - lvChatSession.getLastKeepAlive()) <= 300)
                        continue; //keep-alive still recent
            
    		        // Stale sessions held by an agent stay in the map and are checked again on
    		        // every later pass.
    		        String lvAgentAssigned = getInstance().getAssignedChatSessionToAgent(lvChatSession);
    		        if(lvAgentAssigned == null) //not assigned to an agent: treat as dropped
    		        {
    		            HandleChatMessages.handleDroppedChat(lvChatSession); //handle timeout
    		            mMapOfSessionsKeepAliveById.remove(currentChatSession.getKey());
    		            // Ends the scan after one dropped chat, so at most one is handled per
    		            // pass; other stale chats wait for later passes.
    		            break;
    		        }
        		}
        		// Runs on every pass whose scan finishes without an exception.
        		AutoPushBack.getInstance().checkItemsInQueue();
                Thread.sleep(20000); //every 20 seconds 
                
        	} catch(Exception ex) {
        		// An exception skips the sleep, so the next pass starts straight away.
        		log.exception(ex,"EXCEPTION:: ChatSessionsManager Thread");
        	}
        }
    }
}
