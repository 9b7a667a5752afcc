package org.renbelio.im;

import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;
import com.sococare.authorManager.Author;
import com.sococare.authorManager.AuthorAccount;
import com.sococare.data.GroupManager;

import java.util.List;
import java.util.UUID;

import org.eclipse.jetty.websocket.api.Session;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no fields, so concurrent calls share only what the ChatSessionsManager and Agents
 * singletons and the persistence calls keep.
 */
public class HandleChatMessages {

    // RightNow specific chat
    public static void handleRNChatClientTerminate(JSONObject chatMessage) {
        // Handles a client-side end of a chat that entered through handleRNChatRequest, keyed by
        // tenantId and interactionId in the incoming JSON. If no agent holds the chat, it is
        // treated as dropped. Otherwise a terminate line is stored and the assigned agent is told.
        // A missing key makes getLong or getString throw; the exception goes to the outer catch
        // and is only logged.
        LoggerI log = Log5jImp.getInstance();
        try {
            Long tenantId = chatMessage.getLong("tenantId");
            String interactionId = chatMessage.getString("interactionId");
            log.debug("HandleChatMessages::handleRNChatClientTerminate tenantId[%s] chatId[%s]  ", tenantId.toString(), interactionId);

            // The lookup may return null for an unknown interaction id. The null is passed on as
            // is, and handleDroppedChat returns at once on null.
            ChatSession chatSession = ChatSessionsManager.getInstance().getChatSessionFromId(interactionId);

            // The flag starts true and is cleared only in the unassigned branch. So whenever
            // removal runs below, lvAgentAssigned is non-null.
            boolean lvShouldRemoveChatSession = true;
            String lvAgentAssigned  = ChatSessionsManager.getInstance().getAssignedChatSessionToAgent(chatSession);
            if(lvAgentAssigned == null) {
                // handleDroppedChat already stores the history line, broadcasts removal, removes
                // the session and sets the dropped disposition. The flag is cleared so this
                // handler does not remove the session again.
                handleDroppedChat(chatSession);                
                lvShouldRemoveChatSession = false;
            }
            else {
                // The one-element list naming the assigned agent addresses the stored terminate
                // message and is saved as the chat's user list. For an agent "a@x", the list is
                // ["a@x"].
                JSONArray usernames = new JSONArray();
                usernames.put(lvAgentAssigned);
                ChatMessage terminateMessage = new ChatMessage(interactionId, -1, "",
                        ChatMessage.TYPE_TEXT, "Terminated By Client",
                        ChatMessage.FROM_SERVER, tenantId, usernames);
                ChatSessionsManager.updateChatData(tenantId, interactionId, terminateMessage);
                // The value 1 is the same one every terminate path in this class passes. Accept
                // and transfer pass 0.
                ChatSessionsManager.updateChatSpecificData(tenantId, interactionId, 1, usernames.toString());
            }
            if (chatSession != null) {
                // The session is marked terminated before the disposition is set, so the
                // disposition step sees a chat that is already closed on the client side.
                chatSession.setWasTerminatedOnly(1);
                if (lvAgentAssigned != null) {
                    Agent lvAgent = Agents.getInstance().getAgent(tenantId, lvAgentAssigned);
                    if( lvAgent != null) {
                        // The disposition is written through the agent's own session, with the
                        // same 1000 media value that other handlers compare mediaType against. It
                        // is skipped if the agent is no longer registered.
                        lvAgent.setDisposition(lvAgent.getSession(), interactionId, -1L, 1, 1000);
                    }
                }

                // A 18010 message carrying the item id tells every agent of the tenant to drop the
                // item. The inner try only guards the two puts, so the broadcast is still sent.
                JSONObject chatRemoveMsgJSON = new JSONObject();
                try {
                    chatRemoveMsgJSON.put("msgType", 18010);
                    chatRemoveMsgJSON.put("itemId", interactionId);
                   
                } catch (Exception e) {
                }
                Agents.getInstance().sendMessageToAll(tenantId, chatRemoveMsgJSON);
            }
            // The 17003 notice goes only to an assigned agent. In the dropped case,
            // handleDroppedChat has already sent 17003 to the client itself.
            JSONObject chatClientJSON = new JSONObject();
            chatClientJSON.put("msgType", 17003);
            chatClientJSON.put("id", interactionId);
            if (lvAgentAssigned != null) {
                Agents.getInstance().sendMessageTo(tenantId, lvAgentAssigned, chatClientJSON);
            }
            // Unlike handleChatClientTerminate, this path removes the session without checking the
            // disposition, because the disposition was just set above.
            if (lvShouldRemoveChatSession) {
                // The agent's chat count is decremented only when removeChatSession returns true,
                // and only if the agent can still be found.
                if (ChatSessionsManager.getInstance().removeChatSession(interactionId, tenantId, false)) {
                    if (lvAgentAssigned != null) {
                        Agent lvAgent = Agents.getInstance().getAgent(tenantId, lvAgentAssigned);
                        if (lvAgent != null) {
                            lvAgent.removeChatCount();
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.exception(e, "HandleChatMessages::handleChatClientTerminate EXCEPTION", new Object[0]);
        }
    }

    /**
     * Builds and stores a chat-source Item whose id is the caller's itemId and whose title is the
     * subject. Analytics, link and media fields are set to zero, empty or -1 values. The result of
     * Item.saveItem is returned. Any exception, such as a null tenantId or profileId failing on
     * toString, is swallowed and reported as false, with nothing logged beyond the entry line.
     */
    public static boolean saveItem(Long tenantId, Long profileId, String itemId, String socialItemId, String subject,
            String personId, String authorName) {
        LoggerI log = Log5jImp.getInstance();
        log.debug("HandleChatMessages::saveItem", new Object[0]);
        try {
            com.sococare.data.Item lvItem = new com.sococare.data.Item();
            lvItem.setId(itemId);
            lvItem.setLIFO(true);
            lvItem.setTenantId(tenantId.toString());
            lvItem.setProfileId(profileId.toString());
            lvItem.setSocialItemId(socialItemId);
            lvItem.setSource(AuthorAccount.ACCOUNT_CHAT);
            lvItem.setUrl("");
            lvItem.setTitle(subject);
            lvItem.setPublicationId("");
            lvItem.setAuthorAccount(authorName);
            // Both publish and start times are epoch seconds. For example, 1,700,000,000,123 ms
            // becomes 1,700,000,000.
            lvItem.setDatePublished(System.currentTimeMillis() / 1000L);
            // 1000 is the same media value that the agent handlers test mediaType against before
            // they forward to a client.
            lvItem.setMediatype(1000);
            lvItem.setInfluenceScore(0);
            lvItem.setRelevancy(0);
            lvItem.setStartTime(System.currentTimeMillis() / 1000L);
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
            lvItem.setAssignedTime(0);
            lvItem.setPersonId(personId);
            lvItem.setLockByName("");
            lvItem.setSentiment(0.0);
            lvItem.setSpam(0.0);
            lvItem.setCluserId(-1L);

            // authorName is stored both as the author account and as the author. personId links
            // the item to the Author record found or created by the caller.
            lvItem.setAuthor(authorName);

            // A server-side ChatMessage with empty text and null usernames seeds the item's
            // content data before the first save.
            ChatMessage waitMessage = new ChatMessage(lvItem.getId(), -1, "Server",
                    ChatMessage.TYPE_TEXT, "", ChatMessage.FROM_SERVER, tenantId, null);
            lvItem.setItemContentData(waitMessage.toJSON());
            return com.sococare.data.Item.saveItem(lvItem);
        } catch (Exception e) {
            return false;
        }
    }

    // RightNow specific chat
    public static void handleRNChatRequest(JSONObject chatMessage) {
        // Every field read below is required. A missing key throws, skips to the catch and is
        // logged, so no author, item or session is created.
        LoggerI log = Log5jImp.getInstance();
        try {
            log.debug("HandleChatMessages::handleRNChatRequest message[%s] ", chatMessage.toString());
            Long tenantId = chatMessage.getLong("tenantId");
            Long profileId = chatMessage.getLong("profileId");
            String interactionId = chatMessage.getString("interactionId");
            String emailAddress = chatMessage.getString("emailAddress");
            String chatId = chatMessage.getString("chatId");
            String question = chatMessage.getString("question");
            String fname = chatMessage.getString("fname");
            String lname = chatMessage.getString("lname");

            // The group comes from the profile and is stored with the session for later routing. A
            // null result would fail in the following log call and end the request in the catch.
            Long groupId = GroupManager.getGroupIdFromProfileId(tenantId, profileId);
            log.debug("HandleChatMessages::handleRNChatRequest message[%s] groupId [%s]", chatMessage.toString(),
                    groupId.toString());
            // The person is matched by email within the tenant. When none exists, a new Author is
            // saved with a random UUID id, the full name "fname lname" (for example "Ana" and
            // "Lee" give "Ana Lee"), zero scores and empty profile fields.
            String personId = Author.getAuthorFromEmail(tenantId, emailAddress);
            if (personId == null) {
                personId = UUID.randomUUID().toString();
                Author lvAuthor = new Author();
                lvAuthor.setTenantId(tenantId);
                lvAuthor.setId(personId);
                lvAuthor.setName(fname + " " + lname);
                lvAuthor.setFname(fname);
                lvAuthor.setMname("");
                lvAuthor.setLname(lname);
                lvAuthor.setEmail(emailAddress);
                lvAuthor.setInfluenceScore(0.0);
                lvAuthor.setSpamScore(0);
                lvAuthor.setEnterpriseScore(0);
                lvAuthor.setGender(0);
                lvAuthor.setBirthDate(0);
                lvAuthor.setTimezone("");
                lvAuthor.setLocale("");
                lvAuthor.setLocationName("");
                lvAuthor.setBio("");
                lvAuthor.saveNewAuthorInDatabase();
            }

            // The item is keyed by interactionId and carries chatId as its social item id. It must
            // be stored before any session is registered, so a failed save leaves no session
            // behind.
            if (!saveItem(tenantId, profileId, interactionId, chatId, question, personId, fname + " " + lname)) {
                log.debug("HandleChatMessages::handleRNChatRequest message[%s] ERROR saving email. Ignore request ",
                        chatMessage.toString());
                return;
            }

            // The session is registered with a null websocket. sendChatClientMessage therefore
            // always takes the queued remote path for this chat. The last argument is chatId
            // rather than the interactionId used as the session key.
            ChatSessionsManager.getInstance().addChatSession(tenantId, interactionId, null,
                    System.currentTimeMillis() / 1000L, groupId, chatId);
            // Runs after the session exists. The later updateChatSpecificData calls in this class
            // address the same tenant and interactionId.
            ChatSessionsManager.insertChatSpecificData(tenantId, interactionId);
            log.debug("HandleChatMessages::handleRNChatRequest message[%s] Success sent to ACD ", chatMessage.toString());
        } catch (Exception e) {
            log.exception(e, "HandleChatMessages::handleRNChatRequest EXCEPTION", new Object[0]);
        }
    }

    /**
     * Opens a chat from a client's websocket. The order is: parse the request, build the wait
     * text, build the 17001 success reply, register the session, reply to the client, offer the
     * item to the group's cherry-pick agents, then store the item and its chat data. Every failure
     * answers the client with a 17001 error built from the caller's tenantId and chatId, not from
     * the body.
     */
    public static void handleNewChatRequest(Long tenantId, String chatId, JSONObject body, Session session) {
        LoggerI log = Log5jImp.getInstance();
        try {
            log.debug("HandleChatMessages::handleNewChatRequest body[%s] Session[%s] ", body.toString(),
                    session.toString());
            ChatRequest chatRequest = ChatRequest.parseNewChatRequest(body, chatId);
            // A null from parseNewChatRequest marks an unusable body. The client is told before
            // anything is registered.
            if (chatRequest == null) {
                log.error("HandleChatMessages::handleNewChatRequest INVALID REQUEST[%s]", body.toString());
                session.getRemote().sendStringByFuture(ChatResponse.responseError(tenantId, chatId, 17001));
                return;
            }
            // The wait text is looked up per tenant and profile. A null becomes the empty string,
            // so the server's first message always has text.
            String waitMessageTEXT = ChatSessionsManager.getWaitMessage(chatRequest.getTenantId(),
                    chatRequest.getProfileId());
            if (waitMessageTEXT == null) {
                waitMessageTEXT = "";
            }
            ChatMessage waitMessage = new ChatMessage(chatRequest.getId(), -1, "Server",
                    ChatMessage.TYPE_TEXT, waitMessageTEXT, ChatMessage.FROM_SERVER, chatRequest.getTenantId(), null);
            String response = ChatResponse.responseSuccess(17001, chatRequest.getId(), 0,
                    waitMessage, chatRequest.getTenantId());
            // The reply is checked before the session is registered, so a failed reply build never
            // leaves a registered session.
            if (response == null) {
                log.error("HandleChatMessages::handleNewChatRequest error creating response  REQUEST[%s]",	body.toString());
                session.getRemote().sendStringByFuture(ChatResponse.responseError(tenantId, chatId, 17001));
                return;
            }
            // The request id is passed both as the session key and as the last argument, unlike
            // handleRNChatRequest, which passes a separate chatId there.
            ChatSessionsManager.getInstance().addChatSession(chatRequest.getTenantId(), chatRequest.getId(), session,
                    chatRequest.getStartTime(), chatRequest.getGroupId(), chatRequest.getId());
            session.getRemote().sendStringByFuture(response);

            // Now send new Item message and add item to database
            com.sococare.data.Item lvItem = ChatSessionsManager.createCustomerToAgentChatItem(chatRequest);
            // The agents' offer uses the same 17001 type as the client reply. It goes only to the
            // cherry-pick users in the request's group, as email addresses from GroupManager.
            JSONObject lvChatRequestToAgents = ChatResponse.responseChatRequestToAgents(
                    17001, lvItem);
            List<String> lvUsersInGroup = GroupManager.getUsersEmailFromGroup(chatRequest.getTenantId(),
                    chatRequest.getGroupId());
            log.debug("HandleChatMessages::handleNewChatRequest Sending to Cherry Picking users [%s] ",
                    lvUsersInGroup.toString());

            Agents.getInstance().sendMessageToCherryPickUsers(chatRequest.getTenantId(), lvUsersInGroup,
                    lvChatRequestToAgents, Agents.MEDIA_TYPE_CHAT);

            // The stored item's content is the same wait message sent to the client. The boolean
            // from saveItem is not checked, so a failed save is not reported to the client.
            lvItem.setItemContentData(waitMessage.toJSON());
            com.sococare.data.Item.saveItem(lvItem);
            ChatSessionsManager.insertChatSpecificData(chatRequest.getTenantId(), chatRequest.getId());
        } catch (Exception e) {
            log.exception(e, "HandleChatMessages::handleNewChatRequest EXCEPTION", new Object[0]);
            try {
                // The inner try keeps a broken websocket, which may itself be the cause of the
                // exception, from throwing out of the catch.
                session.getRemote().sendStringByFuture(ChatResponse.responseError(tenantId, chatId, 17001));
            } catch (Exception ex) { }
        }
    }

    /**
     * Offers a stored email interaction to agents as a 19506 message. With groupId > 0, the
     * interaction gets that group and goes only to that group's cherry-pick users under the email
     * media type. Otherwise, for example with 0 or -1, its group is set to -1 and it goes to every
     * agent of the tenant. A null groupId fails on unboxing in the comparison and is only logged.
     */
    public static void offerEmailInteractionToCherryPickingUsers(Long tenantId, String interactionId,
            Long groupId) {
        LoggerI log = Log5jImp.getInstance();
        try {
            Interaction lvInteraction = InteractionSearch.getItem(tenantId, interactionId);
            // An unknown interaction is logged and ignored, so no agent receives an offer.
            if (lvInteraction == null) {
                log
                        .debug(
                                "EmailServer::offerEmailInteractionToCherryPickingUsers INVALID INTERACTION tenantId[%s] interactionId[%s]",
                                tenantId.toString(), interactionId);
                return;
            }
            if (groupId > 0) {
                lvInteraction.setGroupId(groupId);
                JSONObject lvJSONOfferItem = new JSONObject();
                lvJSONOfferItem.put("msgType", 19506);
                lvJSONOfferItem.put("item", lvInteraction.toJSON());
                List<String> lvUsersInGroup = GroupManager.getUsersEmailFromGroup(tenantId, groupId);
                log.debug("EmailServer::offerEmailInteractionToCherryPickingUsers Sending to Cherry Picking users [%s] ", lvUsersInGroup.toString());
                Agents.getInstance().sendMessageToCherryPickUsers(tenantId, lvUsersInGroup, lvJSONOfferItem,
                        Agents.MEDIA_TYPE_EMAIL);
            } else {
                lvInteraction.setGroupId(-1L);
                JSONObject lvJSONOfferItem = new JSONObject();
                lvJSONOfferItem.put("msgType", 19506);
                lvJSONOfferItem.put("item", lvInteraction.toJSON());
                log.debug("EmailServer::offerEmailInteractionToCherryPickingUsers Sending to all users");
                Agents.getInstance().sendMessageToAll(tenantId, lvJSONOfferItem);
            }
        } catch (Exception e) {
            log.exception(e,
                    "offerEmailInteractionToCherryPickingUsers::offerEmailInteractionToCherryPickingUsers EXCEPTION",
                    new Object[0]);
        }

    }

    /**
     * Registers a session for a chat request forwarded from another node, with chatId taken from
     * the body. It sends no reply, creates no item and makes no agent offer. An unparseable body
     * is only logged.
     */
    public static void handleNewChatRequestFwd(JSONObject body, Session session) {
        LoggerI log = Log5jImp.getInstance();
        try {
            log.debug("HandleChatMessages::handleNewChatRequestFwd body[%s] Session[%s] ", body.toString(),
                    session.toString());
            String chatId = body.getString("chatId");
            ChatRequest chatRequest = ChatRequest.parseNewChatRequest(body, chatId);
            if (chatRequest == null) {
                log.error("HandleChatMessages::handleNewChatRequestFwd INVALID REQUEST[%s]", body.toString());
                return;
            }
            ChatSessionsManager.getInstance().addChatSession(chatRequest.getTenantId(), chatRequest.getId(), session,
                    chatRequest.getStartTime(), chatRequest.getGroupId(), chatRequest.getId());
        } catch (Exception e) {
            log.exception(e, "HandleChatMessages::handleNewChatRequest EXCEPTION", new Object[0]);
        }
    }

    /**
     * Reattaches a returning client's new websocket to its existing chat session. The body is
     * parsed first; a parse failure yields a 17006 error. isForward is only logged.
     */
    public static void handleChatClientRenew(Long tenantId, String chatId, JSONObject body, Session session,
            int isForward) {
        LoggerI log = Log5jImp.getInstance();
        try {
            log.debug("HandleChatMessages::handleChatClientRenew body[%s] chatId[%s] isForward[%d]", body.toString(),
                    chatId.toString(), isForward);
            ChatRequest chatRequest = ChatRequest.parseNewChatRequest(body, chatId);
            if (chatRequest == null) {
                log.error("HandleChatMessages::handleNewChatRequest INVALID REQUEST[%s]", body.toString());
                session.getRemote()
                        .sendStringByFuture(ChatResponse.responseError(tenantId, chatId, 17006));
                return;
            }

            // Only the websocket on the stored session changes. Group, start time and agent
            // assignment remain as they were.
            ChatSessionsManager.getInstance().modifyChatSession(chatRequest.getTenantId(), chatRequest.getId(), session,
                    false);
            JSONObject chatRenewJSON = new JSONObject();
            // Same fields as chatResponse(tenantId, chatId, 17006, 1), with email set to the chat
            // id, built inline.
            chatRenewJSON.put("tenantId", tenantId);
            chatRenewJSON.put("email", chatId);
            chatRenewJSON.put("msgType", 17006);
            chatRenewJSON.put("status", 1);
            session.getRemote().sendStringByFuture(chatRenewJSON.toString());
        } catch (Exception e) {
            log.exception(e, "HandleChatMessages::handleChatClientRenew EXCEPTION", new Object[0]);
            try {
                session.getRemote()
                        .sendStringByFuture(ChatResponse.responseError(tenantId, chatId, 17006));
            } catch (Exception ex) { }
        }
    }

    /**
     * Handles a client closing a chat on its websocket. The optional usernames list, or null when
     * absent, addresses both the stored terminate line and the 17003 notice to agents. Removal
     * needs an assigned agent and, when the session exists, a disposition already set. Otherwise
     * the session is kept for the disposition step.
     */
    public static void handleChatClientTerminate(Long tenantId, String chatId, JSONObject body, Session session) {
        LoggerI log = Log5jImp.getInstance();
        try {
            log.debug("HandleChatMessages::handleChatClientTerminate chatId[%s] body[%s] ", chatId, body.toString());
            JSONArray usernames = null;
            try {
                usernames = body.getJSONArray("usernames");
            } catch (Exception ex) {    }
            // The message is built up front but is used only in the assigned branch, where it is
            // appended to the chat history.
            ChatMessage terminateMessage = new ChatMessage(chatId, -1, "",
                    ChatMessage.TYPE_TEXT, "Terminated By Client", ChatMessage.FROM_SERVER, tenantId, usernames);
            ChatSession chatSession = ChatSessionsManager.getInstance().getChatSessionFromId(chatId);

            boolean lvShouldRemoveChatSession = true;
            String lvAgentAssigned  = ChatSessionsManager.getInstance().getAssignedChatSessionToAgent(chatSession);
            // Unassigned chats are handled as dropped, and the flag is cleared because
            // handleDroppedChat removes the session itself.
            if(lvAgentAssigned == null) {
                handleDroppedChat(chatSession);                
                lvShouldRemoveChatSession = false;
            }
            else {
                ChatSessionsManager.updateChatData(tenantId, chatId, terminateMessage);
                ChatSessionsManager.updateChatSpecificData(tenantId, chatId, 1, usernames == null ? null : usernames.toString());
            }
            if (chatSession != null) {
                chatSession.setWasTerminatedOnly(1);
                // If the chat is already dispositioned, agents are told to drop the item and
                // removal may proceed. If not, the flag is cleared so the session stays until it
                // is dispositioned.
                if (chatSession.getWasDisposioned() > 0) {
                    JSONObject chatRemoveMsgJSON = new JSONObject();
                    try {
                        chatRemoveMsgJSON.put("msgType", 18010);
                        chatRemoveMsgJSON.put("itemId", chatId);
                       
                    } catch (Exception e) {
                    }
                    Agents.getInstance().sendMessageToAll(tenantId, chatRemoveMsgJSON);
                } else {
                    lvShouldRemoveChatSession = false;
                }
            }
            JSONObject chatClientJSON = new JSONObject();
            chatClientJSON.put("msgType", 17003);
            chatClientJSON.put("id", chatId);
            // The 17003 notice goes to whichever agents the client listed. This happens even when
            // the chat was treated as dropped above.
            Agents.getInstance().sendMessageToUsers(tenantId, usernames, chatClientJSON);
            if (lvShouldRemoveChatSession) {
                if (ChatSessionsManager.getInstance().removeChatSession(chatId, tenantId, false)) {
                    // lvAgentAssigned is non-null here, because the flag can only still be true if
                    // the assigned branch ran.
                    Agent lvAgent = Agents.getInstance().getAgent(tenantId, lvAgentAssigned);
                    if (lvAgent != null) {
                        lvAgent.removeChatCount();
                    }
                }
            }
        } catch (Exception e) {
            log.exception(e, "HandleChatMessages::handleChatClientTerminate EXCEPTION", new Object[0]);
        }
    }

    /**
     * Relays a client chat line. The parsed message is forwarded as 17002 to the agents named
     * inside the message. The client is then acknowledged with status 1 before the line is
     * appended to the chat history. An exception from the history update reaches the catch, so the
     * client can receive both a status 1 and a status -1 reply for one message.
     */
    public static void handleChatClientMessage(Long tenantId, String chatId, JSONObject body, Session session) {
        LoggerI log = Log5jImp.getInstance();
        try {
            log.debug("HandleChatMessages::handleChatClientMessage body[%s] ", body.toString());
            ChatMessage chatMessage = ChatMessage.parseChatMessage(body, ChatMessage.FROM_CLIENT);
            // An unparseable body gets a 17002 reply with status -1, and nothing is forwarded.
            if (chatMessage == null) {
                log.debug("HandleChatMessages::handleChatClientMessage Invalid Message [%s] ", body.toString());
                session.getRemote()
                        .sendStringByFuture(chatResponse(tenantId, chatId, 17002, -1));
                return;
            }
            log.debug("HandleChatMessages::handleChatClientMessage  Session[%s] SUCCESS", session.toString());
            JSONObject chatClientJSON = new JSONObject();
            chatClientJSON.put("msgType", 17002);
            chatClientJSON.put("body", chatMessage.toJSON());
            // Forwarding uses the tenant and recipients parsed from the message, while the client
            // reply uses the caller's tenantId and chatId.
            Agents.getInstance().sendMessageToUsers(chatMessage.getTenantId(), chatMessage.getUsernames(),
                    chatClientJSON);
            session.getRemote().sendStringByFuture(chatResponse(tenantId, chatId, 17002, 1));
            ChatSessionsManager.updateChatData(chatMessage.getTenantId(), chatMessage.getId(), chatMessage);
        } catch (Exception e) {
            log.exception(e, "HandleChatMessages::handleChatClientMessage EXCEPTION", new Object[0]);
            try {
                session.getRemote()
                        .sendStringByFuture(chatResponse(tenantId, chatId, 17002, -1));
            } catch (Exception ex) { }
        }
    }

    /**
     * Relays a client typing signal to the listed agents as 17005 and acknowledges the client. The
     * signal is not stored. A missing usernames list is passed on as null.
     */
    public static void handleChatClientMessageTyping(Long tenantId, String chatId, JSONObject body, Session session) {
        LoggerI log = Log5jImp.getInstance();
        try {
            log.debug("HandleChatMessages::handleChatClientMessageTyping body[%s] chatId[%s] ", body.toString(),	chatId);
            JSONArray usernames = null;
            try {
                usernames = body.getJSONArray("usernames");
            } catch (Exception ex) {    }
            JSONObject chatClientJSON = new JSONObject();
            chatClientJSON.put("msgType", 17005);
            chatClientJSON.put("id", chatId);
            Agents.getInstance().sendMessageToUsers(tenantId, usernames, chatClientJSON);
            session.getRemote().sendStringByFuture(chatResponse(tenantId, chatId, 17005, 1));
        } catch (Exception e) {
            log.exception(e, "HandleChatMessages::handleChatClientMessageTyping EXCEPTION", new Object[0]);
            try {
                session.getRemote()
                        .sendStringByFuture(chatResponse(tenantId, chatId, 17005, -1));
            } catch (Exception ex) { }
        }
    }

    /**
     * Relays a client read receipt as 17004 with the message id. messageId is required: without it
     * the call throws, no agent is told and the client gets status -1.
     */
    public static void handleChatClientMessageReceived(Long tenantId, String chatId, JSONObject body, Session session) {
        LoggerI log = Log5jImp.getInstance();
        try {
            log.debug("HandleChatMessages::handleChatClientMessageReceived body[%s] chatId[%s] ", body.toString(),chatId);
            JSONArray usernames = null;
            try {
                usernames = body.getJSONArray("usernames");
            } catch (Exception ex) {   }
            String messageId = body.getString("messageId");
            JSONObject chatClientJSON = new JSONObject();
            chatClientJSON.put("msgType", 17004);
            chatClientJSON.put("id", chatId);
            chatClientJSON.put("messageId", messageId);
            Agents.getInstance().sendMessageToUsers(tenantId, usernames, chatClientJSON);
            session.getRemote().sendStringByFuture(chatResponse(tenantId, chatId, 17004, 1));
        } catch (Exception e) {
            log.exception(e, "HandleChatMessages::handleChatClientMessageReceived EXCEPTION", new Object[0]);
            try {
                session.getRemote().sendStringByFuture(chatResponse(tenantId, chatId, 17004, -1));
            } catch (Exception ex) { }
        }
    }

    /**
     * Refreshes the chat's keep-alive mark and answers 17000 with status 1. On failure the
     * exception is only logged and the client gets no reply.
     */
    public static void handleClientKeepAlive(Long tenantId, String chatId, Session session) {
        LoggerI log = Log5jImp.getInstance();
        try {
            log.debug("HandleChatMessages::handleClientKeepAlive tenantId[%s] chatId[%s]", tenantId.toString(), chatId);
            ChatSessionsManager.getInstance().setKeepAlive(chatId);
            session.getRemote().sendStringByFuture(chatResponse(tenantId, chatId, 17000, 1));
        } catch (Exception e) {
            log.exception(e, "HandleChatMessages::handleChatTerminate EXCEPTION", new Object[0]);
        }
    }

    /**
     * Builds the client reply shape used by the client-side handlers. For example, (5, "abc",
     * 17002, 1) gives an object with tenantId 5, email "abc", msgType 17002 and status 1. It
     * returns null only if building throws, and callers pass the result straight to
     * sendStringByFuture.
     */
    public static String chatResponse(Long tenantId, String chatId, int msgType, int status) {
        try {
            JSONObject keepAliveJSON = new JSONObject();
            keepAliveJSON.put("tenantId", tenantId);
            keepAliveJSON.put("email", chatId);
            keepAliveJSON.put("msgType", msgType);
            keepAliveJSON.put("status", status);
            return keepAliveJSON.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Adds an agent to a chat as a conference member. The sender is checked first. A 18008 message
     * with status 18000, the invited agent, the current members and up to 200 of the chat's items
     * from the sender's view goes to the members plus the invited agent. A copy then goes to the
     * client. The error reply after the try is reached only on an exception or when no client
     * session can be found or simulated.
     */
    public static void handleChatAddAgentToChat(Long tenantId, String fromEmail, JSONObject body, Session session) {
        LoggerI log = Log5jImp.getInstance();
        try {
            log.debug("HandleChatMessages::handleChatAddAgentToChat body[%s] Session[%s] ", body.toString(),
                    session.toString());
            Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
            if (lvAgent == null) {
                try {
                    log.error("handleChatAddAgentToChat::Invalid Agent Session");
                    session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION, 18008).toString());
                } catch (Exception e2) {     }
                return;
            }

            String chatId = body.getString("id");
            String agentEmail = body.getString("username");
            JSONObject agentJSON = body.getJSONObject("agent");
            // The list starts empty instead of null, so the invited agent can be appended even
            // when the body has no usernames.
            JSONArray usernames = new JSONArray();
            try {
                usernames = body.getJSONArray("usernames");
            } catch (Exception e) { }
            JSONObject msgJSON = new JSONObject();
            msgJSON.put("msgType", 18008);
            msgJSON.put("status", 18000 );
            msgJSON.put("id", chatId);
            msgJSON.put("username", agentEmail);
            msgJSON.put("usernames", usernames);
            msgJSON.put("agent", agentJSON);

            // Paging arguments 1 and 200, filtered by chatId. The "items" array must exist, or the
            // call throws and the agent gets the general error.
            JSONObject lvItems = lvAgent.getItems(session, 1, 200, null, null, chatId);
            msgJSON.put("items", lvItems.getJSONArray("items"));
            log.debug("HandleChatMessages::handleChatAddAgentToChat sending to users [%s] ", msgJSON.toString());
            usernames.put(agentEmail);
            Agents.getInstance().sendMessageToUsers(lvAgent.getTenantId(), usernames, msgJSON);

            // When no live session is known, a simulated one is registered and the lookup is
            // repeated. This pattern recurs across the agent handlers. If the second lookup is
            // still null, the handler gives up on the client copy.
            ChatSession ClientSession = ChatSessionsManager.getInstance().getSession(chatId);
            if(ClientSession == null) {
                ChatSessionsManager.getInstance().addSimulatedChatSession(tenantId, chatId);
                ClientSession = ChatSessionsManager.getInstance().getSession(chatId);
            }
            if (ClientSession != null) {
                // tenantId and email are added only for the client copy. The client identifies
                // itself by chat id in the email field.
                msgJSON.put("tenantId", tenantId);
                msgJSON.put("email", chatId);
                String lvMsg = msgJSON.toString();
                log.debug("HandleChatMessages::handleChatAddAgentToChat Client on local session");

                sendChatClientMessage(tenantId, lvAgent.getEmail(), chatId, ClientSession, lvMsg);
                // The return skips the general error after the try. That error is meant only for
                // failures and for a missing client session.
                return;
            }

        } catch (Exception e) {
            log.exception(e, "HandleChatMessages::handleChatAgentMessage EXCEPTION", new Object[0]);
        }
        log.debug("HandleChatMessages::handleChatAddAgentToChat ERROR: CHAT Session not found");
        try {
            session.getRemote()
                    .sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 18008).toString());
        } catch (Exception e) {  }
    }

    // Handle when Agent send a new Chat message to client
    public static void handleChatAgentMessage(Long tenantId, String fromEmail, JSONObject body, Session session) {
        // Relays an agent's chat line. The sender is checked, the line under "message" is parsed
        // as from an agent, appended to history, and sent as 18001 with status 18000 to the agents
        // named in the message. mediaType is read only after the history update and forwarding, so
        // a missing value ends in the catch and a general error even though the line was delivered
        // to agents.
        LoggerI log = Log5jImp.getInstance();
        try {
            log.debug("HandleChatMessages::handleChatAgentMessage body[%s] Session[%s] ", body.toString(),session.toString());
            Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
            if (lvAgent == null) {
                try {
                    log.error("handleChatAgentMessage::handleChatAgentMessage Invalid Agent Session");
                    session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION, 18001).toString());
                } catch (Exception e2) {    }
                return;
            }
            ChatMessage chatMessage = ChatMessage.parseChatMessage(body.getJSONObject("message"), ChatMessage.FROM_AGENT);
            if (chatMessage == null) {
                log.error("HandleChatMessages::handleChatAgentMessage Invalid message");
                try {
                    session.getRemote()
                            .sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 18001).toString());
                } catch (Exception e2) {    }
                return;
            }
            JSONObject chatAgentJSON = new JSONObject();
            chatAgentJSON.put("msgType", 18001);
            chatAgentJSON.put("status", 18000 );
            chatAgentJSON.put("body", chatMessage.toJSON());
            chatAgentJSON.put("from", lvAgent.getEmail());

            // History is updated under the sender agent's tenant, while forwarding uses the tenant
            // parsed from the message.
            ChatSessionsManager.updateChatData(lvAgent.getTenantId(), chatMessage.getId(), chatMessage);
            Agents.getInstance().sendMessageToUsers(chatMessage.getTenantId(), chatMessage.getUsernames(),
                    chatAgentJSON);

            int mediaType = body.getInt("mediaType");
            // Only media 1000 goes on to the client. For other media the exchange stays among
            // agents.
            if (mediaType != 1000) {
                return;
            }

             ChatSession ClientSession = ChatSessionsManager.getInstance().getSession(chatMessage.getId());
            if(ClientSession == null) {
                ChatSessionsManager.getInstance().addSimulatedChatSession(tenantId, chatMessage.getId());
                ClientSession = ChatSessionsManager.getInstance().getSession(chatMessage.getId());
            }
            if (ClientSession != null) {
                log.debug("HandleChatMessages::handleChatAgentMessage ");
                try {
                    // These fields are added after the agent broadcast call and are meant for the
                    // client copy only.
                    chatAgentJSON.put("tenantId", tenantId);
                    chatAgentJSON.put("email", chatMessage.getId());
                    sendChatClientMessage(tenantId, lvAgent.getEmail(), chatMessage.getId(), ClientSession, chatAgentJSON.toString());
                } catch (Exception ee) { }
            } else {
                log.debug("HandleChatMessages::handleChatAgentMessage ERROR chatId[%s] not FOUND ",	chatMessage.getId());
            }
        } catch (Exception e) {
            log.exception(e, "HandleChatMessages::handleChatAgentMessage EXCEPTION", new Object[0]);
            log.debug("HandleChatMessages: Invalid Message");
            try {
                session.getRemote()
                        .sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 18001).toString());
            } catch (Exception ex) {     }
        }
    }

    /**
     * Hands a client-bound message to MessagingThread as a TYPE_CHAT_CLIENT envelope tagged with
     * the chat id, for delivery outside this node's websockets. Queueing failures are only logged.
     */
    public static void sendChatResponseToRemoteServer(Long tenantId, String userEmail, String message,
            String chatId) {
        LoggerI log = Log5jImp.getInstance();
        try {

            log.debug("HandleChatMessages::sendChatResponseToRemoteServer");

                MessageEnvelope messageEnvelope = new MessageEnvelope(tenantId, userEmail, message, MessageEnvelope.TYPE_CHAT_CLIENT);
                messageEnvelope.setChatId(chatId );

                MessagingThread.getInstance().addCommand(messageEnvelope);       
        } catch (Exception e) {
            log.exception(e, "HandleChatMessages::sendChatResponseToRemoteServer EXCEPTION", new Object[0]);
        }
    }

    /**
     * Entry point for an agent accepting a chat from its own websocket. After the agent is
     * checked, the chat id from the body goes to the full accept with fromACD false. A missing id
     * is answered with a general 18000 error.
     */
    public static void handleChatAgentAccept(Long tenantId, String fromEmail, JSONObject body, Session session) {
        LoggerI log = Log5jImp.getInstance();
        try {
            log.debug("HandleChatMessages::handleChatAgentAccept body[%s]", body.toString());
            Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
            if (lvAgent == null) {
                try {
                    log.error("HandleChatMessages::Invalid Agent Session");
                    session.getRemote()
                            .sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION, 18000).toString());
                } catch (Exception e) {   }
                return;
            }
            String chatId = body.getString("id");
            handleChatAgentAccept(tenantId, fromEmail, lvAgent, chatId, false);
        } catch (Exception e) {
            log.exception(e, "HandleChatMessages::handleChatAgentAccept EXCEPTION", new Object[0]);
            log.debug("handleChatAgentAccept: Invalid Message");
            try {
                session.getRemote().sendStringByFuture(
                        AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 18000).toString());
            } catch (Exception ex) {  }
        }
    }

    /**
     * Assigns a chat to an agent and announces it. A client session is found or simulated. The
     * work-by record is claimed, the session is bound to the agent, the chat's user list becomes
     * the agent alone, the agent gets a 18000 success and every agent of the tenant sees
     * workBySuccess. The client gets the ChatAccepted JSON. All replies go to the agent's stored
     * session, not to any caller session.
     */
    public static void handleChatAgentAccept(Long tenantId, String fromEmail, Agent lvAgent, String chatId, boolean fromACD) {
        LoggerI log = Log5jImp.getInstance();
        try {
            log.error("handleAgentAcceptChat:: trying to assigned Chat [%s] to [%s]", chatId, lvAgent.getEmail() );

            ChatSession clientSession = ChatSessionsManager.getInstance().getSession(chatId);
            if(clientSession == null) {
                ChatSessionsManager.getInstance().addSimulatedChatSession(tenantId, chatId);
                clientSession = ChatSessionsManager.getInstance().getSession(chatId);
                // Failing even a simulated session means the chat id is unknown. The agent gets a
                // GENERAL_ERROR status under 18000.
                if(clientSession == null) {
                    log.error("handleAgentAcceptChat:: INVALID CHATID / CHATID NOT FOUND [%s] to [%s]", chatId, lvAgent.getEmail() );
                    JSONObject lvAcceptError = new JSONObject();
                    lvAcceptError.put("tenantId", tenantId);
                    lvAcceptError.put("email", fromEmail);
                    lvAcceptError.put("msgType",18000);
                    lvAcceptError.put("status",ErrorCodes.GENERAL_ERROR);
                    lvAgent.getSession().getRemote().sendStringByFuture(lvAcceptError.toString());
                    return;                       
                }
            }

            // The claim is made before the session is assigned. A GENERAL_ERROR result stops the
            // accept with the session still unassigned and an error sent to the agent.
            if( Agent.setWorkBy(lvAgent.getTenantId(), chatId, lvAgent.getEmail(), lvAgent.getId(), fromACD, 1000) == ErrorCodes.GENERAL_ERROR) {
                JSONObject lvAcceptError = new JSONObject();
                lvAcceptError.put("tenantId", tenantId);
                lvAcceptError.put("email", fromEmail);
                lvAcceptError.put("msgType",18000);
                lvAcceptError.put("status",ErrorCodes.GENERAL_ERROR);
                lvAgent.getSession().getRemote().sendStringByFuture(lvAcceptError.toString());
                return;    
            }
            // The display name is "fname lname". For example, "Ana" and "Lee" give "Ana Lee", used
            // as lockByName and in the broadcast.
            String lvAgentName = lvAgent.getFname() + " " + lvAgent.getLname();
            JSONArray lvUsernames = new JSONArray();
            lvUsernames.put( lvAgent.getEmail() );

            ChatSessionsManager.getInstance().assignSessionToAgent(clientSession, lvAgent.getEmail());
           

            // 0 is the value used on accept and transfer, where terminate paths pass 1. The user
            // list is the agent alone, for example ["a@x"].
            ChatSessionsManager.updateChatSpecificData(lvAgent.getTenantId(), chatId, 0, lvUsernames.toString());
            log.error("handleAgentAcceptChat::Chat assigned successfull [%s] [%s]", chatId, lvAgent.getEmail() );
            ChatAccepted chatAccept = new ChatAccepted(chatId, 1, lvAgent.getIdAsString(), lvAgent.getFname());
            JSONObject  chatAcceptedJSON = new JSONObject();
            chatAcceptedJSON.put("tenantId",tenantId);
            chatAcceptedJSON.put("email", fromEmail);
            chatAcceptedJSON.put("msgType",18000);
            chatAcceptedJSON.put("status",18000);
            JSONObject  chatAcceptedBodyJSON = new JSONObject();
            chatAcceptedBodyJSON.put("id",chatId);
            chatAcceptedBodyJSON.put("userId",lvAgent.getId());
            chatAcceptedBodyJSON.put("waitTime",0);
            chatAcceptedBodyJSON.put("lockByName",lvAgentName);
            // assignedTime is epoch seconds. waitTime is always reported as 0.
            chatAcceptedBodyJSON.put("assignedTime",System.currentTimeMillis()/1000L);
            chatAcceptedBodyJSON.put("username",lvAgent.getEmail());
            chatAcceptedJSON.put("body",chatAcceptedBodyJSON);
            lvAgent.getSession().getRemote().sendStringByFuture(chatAcceptedJSON.toString());
            Agents.getInstance().sendMessageToAll(lvAgent.getTenantId(),
                AgentMessages.workBySuccess(chatId,  lvAgent.getId(), lvAgentName));

            String chatAcceptedresponse = chatAccept.toJSON(tenantId, chatId, lvAgentName, System.currentTimeMillis() / 1000,
                    lvAgent.getEmail());
            // The client learns of the accept last, after the agent and all other agents have been
            // told.
            sendChatClientMessage(tenantId, lvAgent.getEmail(), chatId, clientSession, chatAcceptedresponse);
        } catch (Exception e) {
            log.exception(e, "HandleChatMessages::handleChatAgentAccept EXCEPTION", new Object[0]);
            log.debug("handleChatAgentAccept: Invalid Message");
            try {
                lvAgent.getSession().getRemote()
                        .sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 18000) .toString());
            } catch (Exception e1) {    }
        }
    }

    /**
     * Accept used on the external-source path. It returns true only after the claim, assignment
     * and both agent notices succeed. A null tenant or agent returns false with no message. A
     * failed claim also returns false, but unlike handleChatAgentAccept it sends no error to the
     * agent. The client is not sent an accept notice here.
     */
    public static boolean handleRightNOWChatAgentAccept(Long tenantId, String chatId, Agent agent) {
        LoggerI log = Log5jImp.getInstance();
        try {
            if((tenantId == null) || ( agent == null)) {
                return false;
            }
            log.error("handleRightNOWChatAgentAccept:: trying to assigned Chat [%s] to [%s]", chatId, agent.getEmail() );

            ChatSession clientSession = ChatSessionsManager.getInstance().getSession(chatId);
            if(clientSession == null) {
                ChatSessionsManager.getInstance().addSimulatedChatSession(tenantId, chatId);
                clientSession = ChatSessionsManager.getInstance().getSession(chatId);
                if(clientSession == null) {
                    log.error("handleRightNOWChatAgentAccept:: INVALID CHATID / CHATID NOT FOUND [%s] to [%s]", chatId, agent.getEmail() );
                    JSONObject lvAcceptError = new JSONObject();
                    lvAcceptError.put("tenantId", tenantId);
                    lvAcceptError.put("email", agent.getEmail());
                    lvAcceptError.put("msgType",18000);
                    lvAcceptError.put("status",ErrorCodes.GENERAL_ERROR);
                    agent.getSession().getRemote().sendStringByFuture(lvAcceptError.toString());
                    return false;                       
                }
            }

            // The claim always passes true for fromACD and 1000 as the media value.
            if( Agent.setWorkBy(tenantId, chatId, agent.getEmail(), agent.getId(), true, 1000) == ErrorCodes.GENERAL_ERROR) {
                return false;
            }
            String lvAgentName = agent.getFname() + " " + agent.getLname();
            JSONArray lvUsernames = new JSONArray();
            lvUsernames.put( agent.getEmail() );

            ChatSessionsManager.getInstance().assignSessionToAgent(clientSession, agent.getEmail());
           

            ChatSessionsManager.updateChatSpecificData(agent.getTenantId(), chatId, 0, lvUsernames.toString());
            log.error("handleRightNOWChatAgentAccept::Chat assigned successfull [%s] [%s]", chatId, agent.getEmail() );
            new ChatAccepted(chatId, 1, agent.getIdAsString(), agent.getFname());
            JSONObject  chatAcceptedJSON = new JSONObject();
            chatAcceptedJSON.put("tenantId",tenantId);
            chatAcceptedJSON.put("email", agent.getEmail());
            chatAcceptedJSON.put("msgType",18000);
            chatAcceptedJSON.put("status",18000);
            JSONObject  chatAcceptedBodyJSON = new JSONObject();
            chatAcceptedBodyJSON.put("id",chatId);
            chatAcceptedBodyJSON.put("userId",agent.getId());
            chatAcceptedBodyJSON.put("waitTime",0);
            chatAcceptedBodyJSON.put("lockByName",lvAgentName);
            chatAcceptedBodyJSON.put("assignedTime",System.currentTimeMillis()/1000L);
            chatAcceptedBodyJSON.put("username",agent.getEmail());
            chatAcceptedJSON.put("body",chatAcceptedBodyJSON);
            // The success reply uses the agent's email in the email field, matching what the
            // caller-based accept sends as fromEmail.
            agent.getSession().getRemote().sendStringByFuture(chatAcceptedJSON.toString());
            Agents.getInstance().sendMessageToAll(agent.getTenantId(),
                AgentMessages.workBySuccess(chatId,  agent.getId(), lvAgentName));

            return true;
        } catch (Exception e) {
            log.exception(e, "handleRightNOWChatAgentAccept::handleChatAgentAccept EXCEPTION", new Object[0]);
            log.debug("handleRightNOWChatAgentAccept: Invalid Message");
            try {
                agent.getSession().getRemote()
                        .sendStringByFuture(AgentMessages.msgError(tenantId, agent.getEmail(), ErrorCodes.GENERAL_ERROR, 18000) .toString());
            } catch (Exception e1) {    }
        }
        // Reached only after an exception, once the agent has been sent a general error if its
        // session still works.
        return false;
    }

    /**
     * Relays an agent's read receipt as 18007 to the listed agents. For media other than 1000 the
     * same message, tagged with the agent's email, is echoed back on the agent's own websocket.
     * For 1000 it goes to the client with email set to the chat id.
     */
    public static void handleChatAgentMessageReceived(Long tenantId, String fromEmail, JSONObject body,
            Session session) {
        LoggerI log = Log5jImp.getInstance();
        try {
            log.debug("HandleChatMessages::handleChatAgentMessageReceived body[%s] Session[%s] ", body.toString(),
                    session.toString());
            Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
            if (lvAgent == null) {
                try {
                    log.error("handleChatAgentMessageReceived::Invalid Agent Session");
                    session.getRemote()
                            .sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION, 18007).toString());
                } catch (Exception e) {     }
                return;
            }
            String chatId = body.getString("id");
            String messageId = body.getString("messageId");
            // The list is optional. Null is passed to sendMessageToUsers when it is absent.
            JSONArray usernames = null;
            try {
                usernames = body.getJSONArray("usernames");
            } catch (Exception ex) {    }

            JSONObject msgReceivedJSON = new JSONObject();
            msgReceivedJSON.put("msgType", 18007 );
            msgReceivedJSON.put("status", 18000 );
            msgReceivedJSON.put("id", chatId);
            msgReceivedJSON.put("messageId", messageId);
            msgReceivedJSON.put("from", lvAgent.getEmail());
            Agents.getInstance().sendMessageToUsers(lvAgent.getTenantId(), usernames, msgReceivedJSON);

            // mediaType is required. Without it the call throws after the agents have been told,
            // and the exception is only logged.
            int mediaType = body.getInt("mediaType");
            if (mediaType != 1000) {
                msgReceivedJSON.put("tenantId", tenantId);
                msgReceivedJSON.put("email", lvAgent.getEmail());
                session.getRemote().sendStringByFuture(msgReceivedJSON.toString());
                return;
            }

            ChatSession ClientSession = ChatSessionsManager.getInstance().getSession(chatId);
            if(ClientSession == null) {
                ChatSessionsManager.getInstance().addSimulatedChatSession(tenantId, chatId);
                ClientSession = ChatSessionsManager.getInstance().getSession(chatId);
            }
            if (ClientSession == null) {
                return;
            }
            msgReceivedJSON.put("tenantId", tenantId);
            msgReceivedJSON.put("email", chatId);
            sendChatClientMessage(tenantId, lvAgent.getEmail(), chatId, ClientSession, msgReceivedJSON.toString());
        } catch (Exception e) {
            log.exception(e, "HandleChatMessages::handleChatAgentMessageReceived EXCEPTION", new Object[0]);
        }
    }

    /**
     * Delivers a client-bound message. A live websocket on the ChatSession is used directly;
     * otherwise the message is queued for a remote server, the only place userEmail is used. A
     * null ClientSession throws inside the try and is only logged.
     */
    public static void sendChatClientMessage(Long tenantId, String userEmail, String chatId, ChatSession ClientSession, String message) {
        LoggerI log = Log5jImp.getInstance();
        try {
            if( ClientSession.getSession() != null) {
                ClientSession.getSession().getRemote().sendStringByFuture(message);
            } else {
                sendChatResponseToRemoteServer( tenantId, userEmail, message, chatId );
            }
        } catch (Exception e) {
            log.exception(e, "HandleChatMessages::sendChatClientMessage EXCEPTION", new Object[0]);
        } 
    }

    /**
     * Ends a chat from the agent side. The listed agents get 18002. The session, found or
     * simulated, is marked terminated. If already dispositioned, every agent gets 18010 and the
     * session is queued for removal. The chat data is marked with 1, and for media 1000 the client
     * is told. For other media the method returns before removal, so the session is not removed
     * here.
     */
    public static void handleChatAgentTerminate(Long tenantId, String fromEmail, JSONObject body, Session session) {
        LoggerI log = Log5jImp.getInstance();
        try {
            log.debug("HandleChatMessages::handleChatAgentTerminate body[%s] Session[%s] ", body.toString(),
                    session.toString());
            Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
            if (lvAgent == null) {
                try {
                    log.error("handleChatAgentTerminate::Invalid Agent Session");
                    session.getRemote()
                            .sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION, 18002).toString());
                } catch (Exception e) { }
                return;
            }
            String chatId = body.getString("id");

            JSONArray usernames = null;
            try {
                usernames = body.getJSONArray("usernames");
            } catch (Exception ex) {    }

            JSONObject lvChatTerminateJSON = new JSONObject();
            lvChatTerminateJSON.put("msgType", 18002);
            lvChatTerminateJSON.put("id", chatId);
            lvChatTerminateJSON.put("status", 18000 );
            lvChatTerminateJSON.put("username", lvAgent.getEmail());
            Agents.getInstance().sendMessageToUsers(lvAgent.getTenantId(), usernames, lvChatTerminateJSON);


            // The terminate paths look sessions up with getChatSessionFromId, while relay handlers
            // use getSession.
            ChatSession chatSession = ChatSessionsManager.getInstance().getChatSessionFromId(chatId);
            boolean lvShouldRemoveChatSession = false;
            if(chatSession == null) {
                ChatSessionsManager.getInstance().addSimulatedChatSession(tenantId, chatId);
                chatSession = ChatSessionsManager.getInstance().getChatSessionFromId(chatId);
            }
            if (chatSession != null) {
                log.debug("Agent Terminate: Setting Chat to Terminated [%s] disposition[%d]", chatId, chatSession.getWasDisposioned());
                chatSession.setWasTerminatedOnly(1);
                // Without a disposition the session is only marked. Removal is then left to a
                // later step once the chat is dispositioned.
                if (chatSession.getWasDisposioned() > 0) {
                    lvShouldRemoveChatSession = true;
                    log.debug("Agent Terminate: sending remove item [%s] ", chatId);
                    JSONObject chatRemoveMsgJSON = new JSONObject();
                    try {
                        chatRemoveMsgJSON.put("msgType", 18010);
                        chatRemoveMsgJSON.put("itemId", chatId);
                    } catch (Exception ex) {
                    }
                    Agents.getInstance().sendMessageToAll(lvAgent.getTenantId(), chatRemoveMsgJSON);
                }
            }

            JSONObject chatAgentJSON = new JSONObject();
            chatAgentJSON.put("tenantId", tenantId);
            chatAgentJSON.put("email", chatId);
            chatAgentJSON.put("msgType", 18002);
            chatAgentJSON.put("id", chatId);
            chatAgentJSON.put("from", lvAgent.getEmail());

            // Runs for every media type and before the mediaType check, so a missing mediaType
            // still leaves the chat marked as terminated.
            ChatSessionsManager.updateChatSpecificData(lvAgent.getTenantId(), chatId, 1, usernames == null ? null : usernames.toString());
            int mediaType = body.getInt("mediaType");
            if (mediaType != 1000) {
                return;
            }
            if( chatSession != null ) {
                sendChatClientMessage(tenantId, lvAgent.getEmail(), chatId, chatSession, chatAgentJSON.toString());
            }
            // Removal follows the client notice so the session is still there for delivery. The
            // agent's count drops only when removeChatSession returns true.
            if (lvShouldRemoveChatSession) {
                if (ChatSessionsManager.getInstance().removeChatSession(chatId, lvAgent.getTenantId(), false)) {
                    lvAgent.removeChatCount();
                }
            }
        } catch (Exception e) {
            log.exception(e, "HandleChatMessages::handleChatAgentTerminate EXCEPTION", new Object[0]);
        }
    }

    /**
     * Ends a chat for a given agent without a request body or a session check. 18002 goes to every
     * agent of the tenant, not a member list. The session is marked terminated and the client is
     * told regardless of media. No disposition check, 18010 removal or session removal happens
     * here. A null lvAgent throws at the first getEmail and is only logged.
     */
    public static void chatAgentTerminate(Long tenantId, Agent lvAgent, String chatId, ChatSession chatSession) {
        LoggerI log = Log5jImp.getInstance();
        try {

            JSONObject lvChatTerminateJSON = new JSONObject();
            lvChatTerminateJSON.put("msgType", 18002);
            lvChatTerminateJSON.put("id", chatId);
            lvChatTerminateJSON.put("status", 18000 );
            lvChatTerminateJSON.put("username", lvAgent.getEmail());
            Agents.getInstance().sendMessageToAll(lvAgent.getTenantId(), lvChatTerminateJSON);

            if(chatSession == null) {
                ChatSessionsManager.getInstance().addSimulatedChatSession(tenantId, chatId);
                chatSession = ChatSessionsManager.getInstance().getChatSessionFromId(chatId);
            }
            if (chatSession != null) {
                log.debug("Agent Terminate: Setting Chat to Terminated [%s] disposition[%d]", chatId, chatSession.getWasDisposioned());
                chatSession.setWasTerminatedOnly(1);
            }

            JSONObject chatAgentJSON = new JSONObject();
            chatAgentJSON.put("tenantId", tenantId);
            chatAgentJSON.put("email", chatId);
            chatAgentJSON.put("msgType", 18002);
            chatAgentJSON.put("id", chatId);
            chatAgentJSON.put("from", lvAgent.getEmail());

            // A null user list is stored, unlike handleChatAgentTerminate, which stores the body's
            // list.
            ChatSessionsManager.updateChatSpecificData(lvAgent.getTenantId(), chatId, 1, null);
            if( chatSession != null ) {
                sendChatClientMessage(tenantId, lvAgent.getEmail(), chatId, chatSession, chatAgentJSON.toString());
            }
        } catch (Exception e) {
            log.exception(e, "HandleChatMessages::handleChatAgentTerminate EXCEPTION", new Object[0]);
        }
    }

    /**
     * Removes an agent from a conference. 18009, naming the removed agent, goes to the listed
     * agents and, for media 1000, to the client. No session or stored state changes.
     */
    public static void handleChatAgentRemoveFromConf(Long tenantId, String fromEmail, JSONObject body, Session session) {
        LoggerI log = Log5jImp.getInstance();
        try {
            log.debug("HandleChatMessages::handleChatAgentRemoveFromConf body[%s] Session[%s] ", body.toString(),
                    session.toString());
            Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
            if (lvAgent == null) {
                try {
                    log.error("handleChatAgentTerminate::Invalid Agent Session");
                    session.getRemote()
                            .sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION, 18009).toString());
                } catch (Exception e) { }
                return;
            }
            String chatId = body.getString("id");
            JSONObject agent = body.getJSONObject("agent");
            JSONArray usernames = null;
            try {
                usernames = body.getJSONArray("usernames");
            } catch (Exception ex) { }

            JSONObject lvChatTerminateJSON = new JSONObject();
            lvChatTerminateJSON.put("msgType", 18009);
            lvChatTerminateJSON.put("id", chatId);
            lvChatTerminateJSON.put("status", 18000 );
            lvChatTerminateJSON.put("username", lvAgent.getEmail());
            lvChatTerminateJSON.put("agent", agent);

            Agents.getInstance().sendMessageToUsers(lvAgent.getTenantId(), usernames, lvChatTerminateJSON);
            int mediaType = body.getInt("mediaType");
            if (mediaType != 1000) {
                return;
            }
            ChatSession ClientSession = ChatSessionsManager.getInstance().getSession(chatId);
            if(ClientSession == null) {
                ChatSessionsManager.getInstance().addSimulatedChatSession(tenantId, chatId);
                ClientSession = ChatSessionsManager.getInstance().getSession(chatId);
            }
            if (ClientSession == null) {
                return;
            }
            lvChatTerminateJSON.put("tenantId", tenantId);
            lvChatTerminateJSON.put("email", chatId);
            sendChatClientMessage(tenantId, lvAgent.getEmail(), chatId, ClientSession, lvChatTerminateJSON.toString());
        } catch (Exception e) {
            log.exception(e, "HandleChatMessages::handleChatAgentRemoveFromConf EXCEPTION", new Object[0]);
        }
    }

    /**
     * Transfers a chat away from the sending agent. Every agent first gets 18010 and the chat is
     * unassigned, abandoned and emptied of users. A groupId > 0 sends the chat back to that
     * group's cherry-pick users and to ACD. Otherwise it is given straight to the agent named by
     * username and agentId.
     */
    public static void handleChatAgentTransfer(Long tenantId, String fromEmail, JSONObject body, Session session) {
        LoggerI log = Log5jImp.getInstance();
        try {
            log.debug("HandleChatMessages::handleChatAgentTransfer body[%s] Session[%s] ", body.toString(),	session.toString());
            Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
            if (lvAgent == null) {
                try {
                    log.error("handleChatAgentTerminate::Invalid Agent Session");
                    session.getRemote()
                            .sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION, 18003).toString());
                } catch (Exception e) { }
                return;
            }
            String chatId = body.getString("id");
            JSONObject agentFrom = body.getJSONObject("agentFrom");
            Long groupId = -1L;
            String groupName = "";
            // Both keys are optional and read in order. For example, groupId 7 with no groupName
            // leaves groupId 7 and groupName "". With no groupId, both keep -1 and "", and the
            // direct agent mode is chosen.
            try {  
            groupId = body.getLong("groupId");
            groupName = body.getString("groupName");
            } catch (Exception ex) { }
            JSONObject chatRemoveMsgJSON = new JSONObject();
            chatRemoveMsgJSON.put("msgType", 18010);
            chatRemoveMsgJSON.put("itemId", chatId);
            Agents.getInstance().sendMessageToAll(lvAgent.getTenantId(), chatRemoveMsgJSON);

            ChatSession ChatSession = ChatSessionsManager.getInstance().getSession(chatId);
            if(ChatSession == null) {
                ChatSessionsManager.getInstance().addSimulatedChatSession(tenantId, chatId);
                ChatSession = ChatSessionsManager.getInstance().getSession(chatId);
            }
            if(ChatSession != null) {
                ChatSessionsManager.getInstance().unassignChatSessionFromAgent(ChatSession);
            }            
            // The abandon and the "[]" user list with 0 clear the sender's hold before either
            // transfer mode assigns anyone.
            lvAgent.setWorkByAbandon(session, chatId, 1000);
            ChatSessionsManager.updateChatSpecificData(lvAgent.getTenantId(), chatId, 0, "[]");
            if (groupId > 0) {
               // The first item for this chat in the sender's view is offered to the group as a
               // one-element 17001 body. An empty "items" array throws at get(0), and the
               // exception is only logged.
               JSONObject lvItems = lvAgent.getItems(session, 1, 200, null, null, chatId);
                JSONObject chatResponseJSON = new JSONObject();
                chatResponseJSON.put("msgType", 17001);
                chatResponseJSON.put("status", 18000 );
                JSONArray chatResponseBodyJSON = new JSONArray();
                chatResponseBodyJSON.put(lvItems.getJSONArray("items").get(0));
                chatResponseJSON.put("body",chatResponseBodyJSON);
                List<String> lvUserInGroup = GroupManager.getUsersEmailFromGroup(lvAgent.getTenantId(), groupId);
                Agents.getInstance().sendMessageToCherryPickUsers(lvAgent.getTenantId(), lvUserInGroup, chatResponseJSON, Agents.MEDIA_TYPE_CHAT);
                // For media other than 1000 the group offer is the only effect. No ACD entry is
                // made and the client is not told.
                int mediaType = body.getInt("mediaType");
                if (mediaType != 1000) {
                    return;
                }
                // The chat is queued as a new chat item for the group, stamped with the current
                // epoch second. A failed ACD send is ignored so the client is still informed.
                ACDItem lvItem = new ACDItem(chatId, System.currentTimeMillis() / 1000L, ACDItem.MEDIA_TYPE_CHAT, groupId, ACDItem.STATUS_NEW, chatId);            
                try {
                    Messaging.getInstance().sendACDMessage(lvAgent.getTenantId(), lvItem.toJSON().toString());
                } catch (Exception e) { }

                JSONObject clientTransferMSG = new JSONObject();
                clientTransferMSG.put("tenantId", tenantId);
                clientTransferMSG.put("email", chatId);
                clientTransferMSG.put("msgType", 17007);
                clientTransferMSG.put("itemId", chatId);
                clientTransferMSG.put("groupId", groupId);
                clientTransferMSG.put("groupName", groupName );
                // Here no simulated session is created. Without a known session the client is not
                // told of the 17007 group transfer.
                ChatSession ClientSession = ChatSessionsManager.getInstance().getSession(chatId);
                if (ClientSession == null) {
                    return;
                }
                sendChatClientMessage(tenantId, lvAgent.getEmail(), chatId, ClientSession, clientTransferMSG.toString());
                return;
            }

            // Direct mode uses the sender's copy of the item. A null item, or any missing agentTo,
            // username, agentId or agentName, throws and is only logged after the earlier unassign
            // and abandon.
            com.sococare.data.Item lvItem = lvAgent.getSpecificItem(chatId);

            JSONObject agentTo = body.getJSONObject("agentTo");
            String username = body.getString("username");
            Long agentId = body.getLong("agentId");
            String agentName = body.getString("agentName");

            // The item is changed to show the target agent before it is sent to that agent inside
            // the 18003 message.
            lvItem.setUsernames("[]");
            lvItem.setWorkedById(agentId);

            JSONObject chatAgentJSON = new JSONObject();
            chatAgentJSON.put("tenantId", tenantId);
            chatAgentJSON.put("email", chatId);
            chatAgentJSON.put("msgType", 18003);
            chatAgentJSON.put("status", 18000 );
            chatAgentJSON.put("id", chatId);
            chatAgentJSON.put("from", lvAgent.getEmail());
            chatAgentJSON.put("agentFrom", agentFrom);
            chatAgentJSON.put("agentTo", agentTo);
            chatAgentJSON.put("usernames", "[]");
            chatAgentJSON.put("groupId", groupId );
            JSONArray lvJSONItems = new JSONArray();
            lvJSONItems.put(lvItem.toJSON());
            chatAgentJSON.put("items", lvJSONItems);
            // The target agent gets 18003 before the work-by claim is made. The claim's result is
            // not checked, and the chat's user list becomes the target alone, for example ["b@x"].
            Agents.getInstance().sendMessageTo(lvAgent.getTenantId(), username, chatAgentJSON);
            Agent.setWorkBy(lvAgent.getTenantId(), chatId, username, agentId,true, 1000);
            ChatSessionsManager.updateChatSpecificData(lvAgent.getTenantId(), chatId, 0, new JSONArray().put(username).toString());
            Agents.getInstance().sendMessageToAll(lvAgent.getTenantId(),
                AgentMessages.workBySuccess(chatId,  agentId, agentName));

            int mediaType = body.getInt("mediaType");
            if (mediaType != 1000) {
                return;
            }
            ChatSession ClientSession = ChatSessionsManager.getInstance().getSession(chatId);
            if(ClientSession == null) {
                ChatSessionsManager.getInstance().addSimulatedChatSession(tenantId, chatId);
                ClientSession = ChatSessionsManager.getInstance().getSession(chatId);
            }
            if (ClientSession == null) {
                return;
            }
            // The client session is bound to the target agent before the client receives the 18003
            // copy.
            ChatSessionsManager.getInstance().assignSessionToAgent(ClientSession, username);
            chatAgentJSON.put("email", chatId);
            sendChatClientMessage(tenantId, lvAgent.getEmail(), chatId, ClientSession, chatAgentJSON.toString());
        } catch (Exception e) {
            log.exception(e, "HandleChatMessages::handleChatAgentTransfer EXCEPTION", new Object[0]);
        }
    }

    /**
     * Relays an agent typing signal as 18005 to the listed agents and, for media 1000, to the
     * client. Nothing is stored.
     */
    public static void handleChatAgentTyping(Long tenantId, String fromEmail, JSONObject body, Session session) {
        LoggerI log = Log5jImp.getInstance();
        try {
            log.debug("HandleChatMessages::handleChatAgentTyping body[%s] Session[%s] ", body.toString(),
                    session.toString());
            Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
            if (lvAgent == null) {
                try {
                    log.error("handleChatAgentTerminate::Invalid Agent Session");
                    session.getRemote()
                            .sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION, 18005).toString());
                } catch (Exception e) { }
                return;
            }
            String chatId = body.getString("id");
            JSONArray usernames = null;
            try {
                usernames = body.getJSONArray("usernames");
            } catch (Exception ex) {    }

            JSONObject chatAgentJSON = new JSONObject();
            chatAgentJSON.put("msgType", 18005);
            chatAgentJSON.put("status", 18000 );
            chatAgentJSON.put("id", chatId);
            chatAgentJSON.put("from", lvAgent.getEmail());
            Agents.getInstance().sendMessageToUsers(lvAgent.getTenantId(), usernames, chatAgentJSON);

            int mediaType = body.getInt("mediaType");
            if (mediaType != 1000) {
                return;
            }
            ChatSession ClientSession = ChatSessionsManager.getInstance().getSession(chatId);
            if(ClientSession == null) {
                ChatSessionsManager.getInstance().addSimulatedChatSession(tenantId, chatId);
                ClientSession = ChatSessionsManager.getInstance().getSession(chatId);
            }
            if (ClientSession == null) {
                return;
            }
            chatAgentJSON.put("tenantId", tenantId);
            chatAgentJSON.put("email", chatId);
            sendChatClientMessage(tenantId, lvAgent.getEmail(), chatId, ClientSession, chatAgentJSON.toString());
        } catch (Exception e) {
            log.exception(e, "HandleChatMessages::handleChatAgentTyping EXCEPTION", new Object[0]);
            try {
                session.getRemote()
                        .sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 18005).toString());
            } catch (Exception e1) {  }
        }
    }

    /**
     * Closes a chat that has no agent. A null session returns at once. The client is told on its
     * local websocket only, with no remote queueing. A separate timeout line is stored, the chat
     * data is marked terminated with an empty user list, every agent is told to remove the item,
     * the session is removed and the disposition is set to dropped.
     */
    public static void handleDroppedChat(ChatSession chatSession) {
        LoggerI log = Log5jImp.getInstance();
        try {
            if (chatSession == null) {
                return;
            }
            log.debug("HandleChatMessages::handleDroppedChat chatId [%s] ", chatSession.getChatId());
            JSONArray usernames = new JSONArray();
            // The client notice is best effort. Any failure in this inner block is ignored so the
            // stored history and cleanup below still run.
            try {
                ChatMessage terminateMessage = new ChatMessage(chatSession.getChatId(), -1, "", ChatMessage.TYPE_TEXT,
                        "Sorry connection is dropped, please try again...",
                        ChatMessage.FROM_SERVER, chatSession.getTenantId(), usernames);

                JSONObject terminatioReasonJSON = new JSONObject();
                terminatioReasonJSON.put("tenantId", chatSession.getTenantId());
                terminatioReasonJSON.put("email", chatSession.getChatId());
                terminatioReasonJSON.put("msgType", 17003);
                terminatioReasonJSON.put("status", 1);
                JSONObject terminatioReasonJSONBody = new JSONObject();
                terminatioReasonJSONBody.put("terminateMessage", terminateMessage.toJSON());
                terminatioReasonJSON.put("body", terminatioReasonJSONBody);
                if (chatSession.getSession() != null) {
                    chatSession.getSession().getRemote().sendStringByFuture(terminatioReasonJSON.toString());
                }
            } catch (Exception e) {
            }

            // The stored line differs from the text shown to the client. The history records the
            // idle timeout, while the client sees a retry prompt.
            ChatMessage terminateMessage = new ChatMessage(chatSession.getChatId(), -1, "", ChatMessage.TYPE_TEXT,
                    "Chat dropped,  Client idle for too long.",
                    ChatMessage.FROM_SERVER, chatSession.getTenantId(), usernames);
            ChatSessionsManager.updateChatData(chatSession.getTenantId(), chatSession.getChatId(), terminateMessage);
            ChatSessionsManager.updateChatSpecificData(chatSession.getTenantId(), chatSession.getChatId(), 1,	usernames.toString());

            JSONObject chatRemoveMsgJSON = new JSONObject();
            chatRemoveMsgJSON.put("msgType", 18010);
            chatRemoveMsgJSON.put("itemId", chatSession.getChatId());
            Agents.getInstance().sendMessageToAll(chatSession.getTenantId(), chatRemoveMsgJSON);
            // The session is removed before the disposition is set, and the boolean result is not
            // used here.
            ChatSessionsManager.getInstance().removeChatSession(chatSession.getChatId(), chatSession.getTenantId(), false);
            DispositionHandler.setDisposition(chatSession.getTenantId(), chatSession.getChatId(),
                    DispositionHandler.DISPOSITION_DROPPED, 1);
        } catch (Exception e) {
            log.exception(e, "HandleChatMessages::handleDroppedChat EXCEPTION", new Object[0]);
        }
    }
}
