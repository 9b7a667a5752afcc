/*
 * Pulls Facebook page feed posts, their comments, comment ids queued in a tenant table, and page
 * or user conversations through a restfb Graph API client, and turns each one into a SocialItem.
 * It also publishes posts, comments, thread replies and direct messages back to Facebook. One
 * client in mFaceBookClient is shared by the fetch paths: getDirectMessage replaces it on every
 * call, while getFeeds, getPost and getComment create it only when it is still null. Handled items
 * either go to an agent through agent stickiness or are buffered, with direct messages written to
 * the database inside getDirectMessage and posts and comments left in the list returned by
 * getListOfItems. Each handler queues Author lookups that sendAuthorRequests later hands to
 * AuthorManager, and loadAccount must run before reply, facebookPublish or sendDirectMessage
 * because those use the tokens it loads.
 */
package org.renbelio.im;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;
import com.restfb.Connection;
import com.restfb.ConnectionIterator;
import com.restfb.DefaultFacebookClient;
import com.restfb.FacebookClient;
import com.restfb.Parameter;
import com.restfb.Version;
import com.restfb.exception.FacebookException;
import com.restfb.json.JsonObject;
import com.restfb.types.Comment;
import com.restfb.types.Conversation;
import com.restfb.types.Message;
import com.restfb.types.User;
import com.restfb.util.DateUtils;
import com.sococare.authorManager.AgentData;
import com.sococare.authorManager.Author;
import com.sococare.authorManager.AuthorAccount;
import com.sococare.authorManager.AuthorManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;

/**
 * One instance holds per-profile fetch state: the shared client, two item buffers, the pending
 * author requests and the last failure text. Because these fields are reused across calls, an
 * instance is meant to serve one profile at a time.
 */
public class FacebookAccount {

    /**
     * Starts empty and is filled by loadAccount or setAccessToken. It is the token used by
     * facebookPublish, sendDirectMessage, the feed post path of reply and reply's submitType 3
     * direct message.
     */
    private String mAccessToken = "";
    /**
     * Stays null until loadAccount finds a profile row, and then holds the same token as
     * mAccessToken. Only reply's submitType 2 path, for both thread replies and comments, builds
     * its client from it.
     */
    private String fbAccessToken = null;
    /**
     * Overwritten by getFeeds with each examined post's time in epoch seconds. After a run it
     * holds the time of the last post looked at, including the older post that ended the scan.
     */
    private Long mLastDateOfMessageReceived = 0L;
    /**
     * Only written and read through its two accessors in this class; nothing here derives it.
     */
    private Long mMaxDateOfLastComment = 0L;
    /**
     * Receives feed posts and comments that were not offered to a sticky agent. This class only
     * adds to it and never clears it, so clearing it after reading through getListOfItems is left
     * to the caller.
     */
    private SocialItems mListOfPosts = new SocialItems();
    /**
     * Filled by handleFacebookMessage, handleRealTimeComment and handleNewPost, and emptied only
     * by sendAuthorRequests.
     */
    private List<Author> mListOfRequests = new LinkedList<Author>();
    /**
     * The shared Graph API client. getDirectMessage sets it anew on each call, and the other fetch
     * paths keep whatever token and API version it already has. getComments and the private
     * conversation and message helpers call it directly and assume it was set earlier.
     */
    private FacebookClient mFaceBookClient = null;
    /**
     * Holds direct message items until getDirectMessage calls dumpInDatabase with the "FBDM" tag.
     * Items offered to a sticky agent never enter it.
     */
    private SocialItems mListOfDBDirectMessages = new SocialItems();
    /**
     * Holds the text of the latest publish, send or reply failure. No success path resets it, so
     * after a later success it still describes the older failure.
     */
    private String lastTwitterError = "";
    
    /**
     * Feed post fields asked for by getFeeds. Fields left out of this list are not requested in
     * the feed fetch.
     */
    private String interactionFields = "story,from,message,name,id,picture,type,link,caption,icon,full_picture,description,created_time,updated_time";
    /**
     * Conversation fields requested both for the conversation list in getDirectMessage and for
     * each thread in getDirectConversationGraphAPI.
     */
    private String conversationFields = "former_participants,messages,participants,senders,subject,snippet,link,id,updated_time";
    /**
     * Fields asked for when getDirectConversationGraphAPI fetches one full message, including the
     * attachments and from that handleFacebookMessage reads.
     */
    private String messageFields = "attachments,created_time,id,from,message,subject,to";
    
    
    /**
     * Returns the last failure text recorded by facebookPublish, sendDirectMessage or reply, or
     * the empty string if none has failed on this instance.
     */
    public String getLastError() {
        return lastTwitterError;
    }

    public void setMaxDateOfLastComment(long newDate) {
        mMaxDateOfLastComment = newDate;
    }

    public Long getMaxCommentDate() {
        return mMaxDateOfLastComment;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public Long getLastDateOfMessageReceived() {
        return mLastDateOfMessageReceived;
    }

    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    /**
     * Returns the buffer object itself, so items added by later fetches also show up in the
     * reference the caller already holds.
     */
    public SocialItems getListOfItems() {
        return mListOfPosts;
    }

    /**
     * Hands each queued Author to the AuthorManager singleton, skipping null entries, and then
     * clears the queue so the next call does not submit the same authors again. The call belongs
     * after a fetch pass that ran handlers.
     */
    public void sendAuthorRequests() {
        if (mListOfRequests == null)
            return;
        LoggerI log = Log5jImp.getInstance();
        log.debug("Adding author requests [%d]", mListOfRequests.size());
        for (Author lvCurrentAuthor : mListOfRequests) {
            if (lvCurrentAuthor == null)
                continue;
            AuthorManager.getInstance().addRequest(lvCurrentAuthor);
        }
        mListOfRequests.clear();

    }

    /**
     * Publishes a private message on the "message" edge with message and to parameters, using a
     * fresh version 2.3 client built from the given token. This neither touches nor depends on
     * instance state. Any failure is logged and swallowed, so the caller gets no sign that the
     * send failed.
     */
    public static void sendPrivateMessage(String accessT, String data, String toUserId) {
        LoggerI log = Log5jImp.getInstance();
        try {

            FacebookClient facebookClient =
                    new DefaultFacebookClient(accessT, Version.VERSION_2_3);
            facebookClient.publish(
                    "message",
                    String.class,
                    Parameter.with("message", data),
                    Parameter.with("to", toUserId));

        } catch (Exception e) {
            log.exception(e, "EXCEPTION - facebookAccount::getDirectMessage ");
        }

    }

    /**
     * Scans the conversation list for new conversations, hands each one to a thread or
     * single-message helper, and writes the buffered direct messages to the database. It returns
     * the newest conversation updated_time seen, in epoch seconds. It returns 0 when the chosen
     * token is missing or an unexpected failure escapes the loop, and in that failure case the
     * buffer is not dumped. For example, with a checkpoint of 1000 and conversations updated at
     * 1300, 1100 and 900, the first two are processed and 1300 is returned when 900 ends the scan.
     */
    public long getDirectMessage(DirectMessagesConfig directMessageConfig, OAuthAccessInformation lvProfileInfo, int fanPage) {
        LoggerI log = Log5jImp.getInstance();
        Long latestDateOfMsg = 0L;
        try {
            log.debug("");
            log.debug("FACEBOOKACCOUNT::getDirectMessage tenantId[%s]  profileId[%s] fanPage [%d]", directMessageConfig.getTenantId().toString(), lvProfileInfo.getProfileId().toString(), fanPage);
            // fanPage equal to 1 selects the page token, and any other value selects the user
            // token. A token that is null or shorter than 5 characters ends the call with 0 before
            // any network work.
            if (fanPage == 1) {
                if (lvProfileInfo.getFbFanPageAccessToken() == null || lvProfileInfo.getFbFanPageAccessToken().length() < 5) {
                    log.debug("FACEBOOKACCOUNT::getDirectMessage fan page access token is null or not valid");
                    return 0L;
                }
                // Replacing the shared client here means that later getFeeds, getPost or
                // getComment calls on this instance reuse this token and version 2.5, because they
                // only create a client when none exists.
                mFaceBookClient = new DefaultFacebookClient(lvProfileInfo.getFbFanPageAccessToken(), Version.VERSION_2_5);
            } else {
                if (lvProfileInfo.getAccessToken() == null || lvProfileInfo.getAccessToken().length() < 5) {
                    log.debug("FACEBOOKACCOUNT::getDirectMessage user access token is null or not valid");
                    return 0L;
                }
                mFaceBookClient = new DefaultFacebookClient(lvProfileInfo.getAccessToken(), Version.VERSION_2_5);
            }
            log.debug(" fields %s", conversationFields);
            Connection<JsonObject> conversationsConnection = mFaceBookClient.fetchConnection("me/conversations", JsonObject.class, Parameter.with("fields", conversationFields));
            log.debug("");
            log.debug("    conversationsConnection [%s]", conversationsConnection.toString());
            log.debug("");

            // The iterator follows the connection's next-page links, and each next() returns one
            // page of conversations.
            ConnectionIterator<JsonObject> connectionIterator = conversationsConnection.iterator();

            while (connectionIterator.hasNext()) {
                List<JsonObject> currentMessageList = connectionIterator.next();

                for (JsonObject currrentMessage : currentMessageList) {
                    try {
                        String updateTime = currrentMessage.getString("updated_time");

                        // DateUtils parses the long Graph date format to a Date, and dividing its
                        // milliseconds by 1000 gives epoch seconds, the unit the stored checkpoint
                        // is compared in.
                        Long dateOfMessageLong = DateUtils.toDateFromLongFormat(updateTime).getTime() / 1000;

                        // Conversations are taken to arrive newest first. The first one older than
                        // the stored checkpoint ends the whole scan: buffered messages are
                        // written, and the newest time seen so far is returned. The test is
                        // strict, so a conversation stamped exactly at the checkpoint is read
                        // again; its messages at the checkpoint are skipped there.
                        if (lvProfileInfo.getFbLastDirectMessage() > dateOfMessageLong) {
                            log.debug("getDirectMessage IGNORE OLD MESSAGE  last message recevied  [%s]  current message in box [%s]", lvProfileInfo.getFbLastDirectMessage().toString(), dateOfMessageLong.toString());
                            log.debug("FACEBOOKACCOUNT::getDirectMessage Dumping direct Messages in Database [%d]", mListOfDBDirectMessages.getSize());
                            mListOfDBDirectMessages.dumpInDatabase(directMessageConfig.getTenantId(), "FBDM");
                            // If the very first conversation is already older than the checkpoint,
                            // latestDateOfMsg is still 0 at this point. That older time is then
                            // what gets returned.
                            if (dateOfMessageLong > latestDateOfMsg) {
                                latestDateOfMsg = dateOfMessageLong;
                            }
                            return latestDateOfMsg;
                        } else {
                            if (dateOfMessageLong > latestDateOfMsg) {
                                latestDateOfMsg = dateOfMessageLong;
                            }
                        }

                        String lvLinkURL = currrentMessage.getString("link");
                        // The link read from the conversation is overwritten right away. Every
                        // direct message item gets the same inbox address built from the profile's
                        // handle name.
                        lvLinkURL = "https://www.facebook.com/" + lvProfileInfo.getFbHandleName() + "/manager?tab=messages_inbox";
                        // Ids starting with 't' are treated as threads and expanded message by
                        // message. Any other id is fetched as one message. Both helpers receive
                        // the user access token even when the page token chose the client, and
                        // that token ends up on the queued Author requests.
                        if (currrentMessage.getString("id").charAt(0) == 't') {
                            log.debug("FACEBOOKACCOUNT::getDirectMessage Got thread ID: [%s]", currrentMessage.getString("id"));
                            // The newest-message time returned by either helper is discarded. Only
                            // the conversation updated_time decides the value this method returns.
                            getDirectConversationGraphAPI(currrentMessage.getString("id"), directMessageConfig.getTenantId(), lvProfileInfo.getProfileId(), lvProfileInfo.getFbUserId(), lvProfileInfo.getAccessToken(), lvProfileInfo.getFbLastDirectMessage(), lvLinkURL, lvProfileInfo);
                        } else {
                            log.debug("FACEBOOKACCOUNT::getDirectMessage Got message Id: [%s]", currrentMessage.getString("id"));
                            getDirectMessageGraphAPI(currrentMessage.getString("id"), directMessageConfig.getTenantId(), lvProfileInfo.getProfileId(), lvProfileInfo.getFbUserId(), lvProfileInfo.getAccessToken(), lvProfileInfo.getFbLastDirectMessage(), lvLinkURL, lvProfileInfo);
                        }
                    } catch (Exception e) {
                        log.exception(e, "EXCEPTION::getDirectMessage");
                    }
                }
            } //end of threads

            // Reached only when every page was read without meeting an older conversation. The
            // buffer is written here once for the whole run.
            log.debug("FACEBOOKACCOUNT::getDirectMessage Dumping direct Messages in Database [%d]", mListOfDBDirectMessages.getSize());
            mListOfDBDirectMessages.dumpInDatabase(directMessageConfig.getTenantId(), "FBDM");
            return latestDateOfMsg;
        } catch (Exception e) {
            log.exception(e, "EXCEPTION - facebookAccount::getDirectMessage ");
        }
        return 0L;
    }

    /**
     * Follows the same flow as getDirectMessage, but uses version 2.3 clients and fetches the
     * conversation list without a fields parameter. Its final catch also logs the tenant id.
     */
    public long getDirectMessage_OLD(DirectMessagesConfig directMessageConfig, OAuthAccessInformation lvProfileInfo, int fanPage) {
        LoggerI log = Log5jImp.getInstance();
        Long latestDateOfMsg = 0L;
        log.debug("Facebook VERSION_2_3 ");
        try {
            log.debug("FACEBOOKACCOUNT::getDirectMessage tenantId[%s]  profileId[%s] fanPage [%d]", directMessageConfig.getTenantId().toString(), lvProfileInfo.getProfileId().toString(), fanPage);
            if (fanPage == 1) {
                if (lvProfileInfo.getFbFanPageAccessToken() == null || lvProfileInfo.getFbFanPageAccessToken().length() < 5) {
                    log.debug("FACEBOOKACCOUNT::getDirectMessage fan page access token is null or not valid");
                    return 0L;
                }
                mFaceBookClient = new DefaultFacebookClient(lvProfileInfo.getFbFanPageAccessToken(), Version.VERSION_2_3);
            } else {
                if (lvProfileInfo.getAccessToken() == null || lvProfileInfo.getAccessToken().length() < 5) {
                    log.debug("FACEBOOKACCOUNT::getDirectMessage user access token is null or not valid");
                    return 0L;
                }
                mFaceBookClient = new DefaultFacebookClient(lvProfileInfo.getAccessToken(), Version.VERSION_2_3);
            }
            // Without a fields parameter the response holds whatever fields the API returns by
            // default for each conversation.
            Connection<JsonObject> conversationsConnection = mFaceBookClient.fetchConnection("me/conversations", JsonObject.class);

            ConnectionIterator<JsonObject> connectionIterator = conversationsConnection.iterator();

            while (connectionIterator.hasNext()) {
                List<JsonObject> currentMessageList = connectionIterator.next();

                for (JsonObject currrentMessage : currentMessageList) {
                    try {
                        String updateTime = currrentMessage.getString("updated_time");

                        Long dateOfMessageLong = DateUtils.toDateFromLongFormat(updateTime).getTime() / 1000;

                        if (lvProfileInfo.getFbLastDirectMessage() > dateOfMessageLong) {
                            log.debug("getDirectMessage IGNORE OLD MESSAGE  last message recevied  [%s]  current message in box [%s]", lvProfileInfo.getFbLastDirectMessage().toString(), dateOfMessageLong.toString());
                            log.debug("FACEBOOKACCOUNT::getDirectMessage Dumping direct Messages in Database [%d]", mListOfDBDirectMessages.getSize());
                            mListOfDBDirectMessages.dumpInDatabase(directMessageConfig.getTenantId(), "FBDM");
                            if (dateOfMessageLong > latestDateOfMsg) {
                                latestDateOfMsg = dateOfMessageLong;
                            }
                            return latestDateOfMsg;
                        } else {
                            if (dateOfMessageLong > latestDateOfMsg) {
                                latestDateOfMsg = dateOfMessageLong;
                            }
                        }

                        String lvLinkURL = currrentMessage.getString("link");
                        lvLinkURL = "https://www.facebook.com/" + lvProfileInfo.getFbHandleName() + "/manager?tab=messages_inbox";
                        if (currrentMessage.getString("id").charAt(0) == 't') {
                            log.debug("FACEBOOKACCOUNT::getDirectMessage Got thread ID: [%s]", currrentMessage.getString("id"));
                            getDirectConversationGraphAPI(currrentMessage.getString("id"), directMessageConfig.getTenantId(), lvProfileInfo.getProfileId(), lvProfileInfo.getFbUserId(), lvProfileInfo.getAccessToken(), lvProfileInfo.getFbLastDirectMessage(), lvLinkURL, lvProfileInfo);
                        } else {
                            log.debug("FACEBOOKACCOUNT::getDirectMessage Got message Id: [%s]", currrentMessage.getString("id"));
                            getDirectMessageGraphAPI(currrentMessage.getString("id"), directMessageConfig.getTenantId(), lvProfileInfo.getProfileId(), lvProfileInfo.getFbUserId(), lvProfileInfo.getAccessToken(), lvProfileInfo.getFbLastDirectMessage(), lvLinkURL, lvProfileInfo);
                        }
                    } catch (Exception e) {
                        log.exception(e, "EXCEPTION::getDirectMessage");
                    }
                }
            } //end of threads

            log.debug("FACEBOOKACCOUNT::getDirectMessage Dumping direct Messages in Database [%d]", mListOfDBDirectMessages.getSize());
            mListOfDBDirectMessages.dumpInDatabase(directMessageConfig.getTenantId(), "FBDM");
            return latestDateOfMsg;
        } catch (Exception e) {
            log.exception(e, "EXCEPTION - facebookAccount::getDirectMessage tenant[%s]", directMessageConfig.getTenantId().toString());
        }
        return 0L;
    }

    /**
     * Fetches one thread with conversationFields and walks the messages that came embedded in it.
     * It stops at the first message that is not newer than the checkpoint. Each newer message is
     * fetched again with messageFields and handed to handleFacebookMessage. It returns the newest
     * handled message time, 0 if the thread is not found or the thread fetch fails. For example,
     * with checkpoint 1000 and messages at 1200, 1050 and 1000, the first two are handled and 1200
     * is returned.
     */
    private long getDirectConversationGraphAPI(String threadId, Long tenantId, Long profileId, String userId, String accessToken, Long lastMessageReceivedOnTime, String linkURL, OAuthAccessInformation lvProfileInfo) {
        LoggerI log = Log5jImp.getInstance();
        try {
            log.debug("");
            log.debug("FACEBOOKCLIENT:: getDirectMessageGraphAPI1.67 for [%s] ignore userId[%s] fields[%s]", threadId, userId, conversationFields);
            Conversation lvConversation = mFaceBookClient.fetchObject(threadId, Conversation.class, Parameter.with("fields", conversationFields));
            if (lvConversation == null) {
                log.debug("FACEBOOKCLIENT:: getDirectMessageGraphAPI  message not found for threadId[%s]", threadId);
                return 0L;
            }
            log.debug("");
            log.debug("FACEBOOKCLIENT:: found Messages");

            log.debug("FACEBOOKCLIENT:: lvConversation [ %s ]", lvConversation.toString());
            log.debug("");

            Long lvCurrentCommentTime = 0L;
            long lvMaxCommentTime = 0L;
            // The embedded list supplies only each message's id and time for the checkpoint test.
            // Sender, text and attachments come from the second fetch below.
            for (Message lvCurrentMessage : lvConversation.getMessages()) {
                log.debug("FACEBOOKCLIENT:: lvCurrentMessage [ %s ]", lvCurrentMessage.toString());
                log.debug("");
                try {
                    try {
                        if (lvCurrentMessage.getUpdatedTime() != null) {
                            lvCurrentCommentTime = lvCurrentMessage.getUpdatedTime().getTime() / 1000;
                        } else {
                            lvCurrentCommentTime = lvCurrentMessage.getCreatedTime().getTime() / 1000;
                        }
                    } catch (Exception e) {
                        // If both time getters fail, for example when the created time is also
                        // null, the current time is used instead. The message then counts as newer
                        // than any past checkpoint and is handled.
                        lvCurrentCommentTime = System.currentTimeMillis() / 1000;
                    }
                    String messageId = lvCurrentMessage.getId();
                    // The first message not newer than the checkpoint ends this thread: it was
                    // read by an earlier pass, and older messages are assumed to follow it.
                    if (lastMessageReceivedOnTime >= lvCurrentCommentTime) {
                        log.debug("FACEBOOKCLIENT:: getDirectMessageGraphAPI Old message ignore the [%s]  lastTaken[%s]  in mailbox[%s]", threadId, lastMessageReceivedOnTime.toString(), lvCurrentCommentTime.toString());
                        return lvMaxCommentTime;
                    }
                    if (lvCurrentCommentTime > lvMaxCommentTime) {
                        lvMaxCommentTime = lvCurrentCommentTime;
                    }

                    log.debug("getting message info [%s]", messageId);
                    // This second fetch costs one extra Graph call per new message, but it returns
                    // the from, attachments and to fields that handleFacebookMessage needs.
                    Message lvMessage = mFaceBookClient.fetchObject(messageId, Message.class, Parameter.with("fields", messageFields));
                    handleFacebookMessage(threadId, tenantId, profileId, userId, accessToken, lastMessageReceivedOnTime, linkURL, lvProfileInfo, lvMessage, lvCurrentCommentTime);
                } catch (Exception e) {
                    log.exception(e, "EXCEPTION:: Get Private Message");
                }

            }
            return lvMaxCommentTime;
        } catch (Exception e) {
            log.exception(e, "EXCEPTION:  getDirectMessageGraphAPI");
        }
        return 0L;
    }

    /**
     * Differs from getDirectConversationGraphAPI in three ways. It fetches each message with
     * default fields before testing its time, it uses a strict comparison, so messages stamped
     * exactly at the checkpoint are handled again, and a message whose times cannot be read is
     * skipped by the catch rather than given the current time.
     */
    private long getDirectConversationGraphAPI_OLD2(String threadId, Long tenantId, Long profileId, String userId, String accessToken, Long lastMessageReceivedOnTime, String linkURL, OAuthAccessInformation lvProfileInfo) {
        LoggerI log = Log5jImp.getInstance();
        try {

            log.debug("FACEBOOKCLIENT:: getDirectMessageGraphAPI1.67 for [%s] ignore userId[%s]", threadId, userId);
            Conversation lvConversation = mFaceBookClient.fetchObject(threadId, Conversation.class);
            if (lvConversation == null) {
                log.debug("FACEBOOKCLIENT:: getDirectMessageGraphAPI  message not found for threadId[%s]", threadId);
                return 0L;
            }
            log.debug("FACEBOOKCLIENT:: found Message");
            Long lvCurrentCommentTime = 0L;
            long lvMaxCommentTime = 0L;
            for (Message lvCurrentMessage : lvConversation.getMessages()) {
                try {
                    log.debug("");
                    log.debug(" message [%s]", lvCurrentMessage.toString());
                    log.debug("");
                } catch (Exception e) {
                    log.debug("EXCEPTION printing the message");
                }

                Message lvConversationDetails = mFaceBookClient.fetchObject(lvCurrentMessage.getId(), Message.class);

                try {
                    if (lvConversationDetails.getUpdatedTime() != null) {
                        lvCurrentCommentTime = lvConversationDetails.getUpdatedTime().getTime() / 1000;
                    } else {
                        lvCurrentCommentTime = lvConversationDetails.getCreatedTime().getTime() / 1000;
                    }
                    if (lastMessageReceivedOnTime > lvCurrentCommentTime) {
                        log.debug("FACEBOOKCLIENT:: getDirectMessageGraphAPI Old message ignore the [%s]  lastTaken[%s]  in mailbox[%s]", threadId, lastMessageReceivedOnTime.toString(), lvCurrentCommentTime.toString());
                        return lvMaxCommentTime;
                    }

                    if (lvCurrentCommentTime > lvMaxCommentTime) {
                        lvMaxCommentTime = lvCurrentCommentTime;
                    }

                    handleFacebookMessage(threadId, tenantId, profileId, userId, accessToken, lastMessageReceivedOnTime, linkURL, lvProfileInfo, lvConversationDetails, lvCurrentCommentTime);
                } catch (Exception e) {
                    log.exception(e, "EXCEPTION:: Get Private Message");
                }

            }
            return lvMaxCommentTime;
        } catch (Exception e) {
            log.exception(e, "EXCEPTION:  getDirectMessageGraphAPI");
        }
        return 0L;
    }

    /**
     * Uses the embedded message objects directly, with no second fetch per message. It applies the
     * same strict comparison as the variant above, so messages at the checkpoint are handled
     * again.
     */
    private long getDirectConversationGraphAPI_OLD(String threadId, Long tenantId, Long profileId, String userId, String accessToken, Long lastMessageReceivedOnTime, String linkURL, OAuthAccessInformation lvProfileInfo) {
        LoggerI log = Log5jImp.getInstance();
        try {

            log.debug("FACEBOOKCLIENT:: getDirectMessageGraphAPI1.67 for [%s] ignore userId[%s]", threadId, userId);
            Conversation lvConversation = mFaceBookClient.fetchObject(threadId, Conversation.class);
            if (lvConversation == null) {
                log.debug("FACEBOOKCLIENT:: getDirectMessageGraphAPI  message not found for threadId[%s]", threadId);
                return 0L;
            }
            log.debug("FACEBOOKCLIENT:: found Message");
            Long lvCurrentCommentTime = 0L;
            long lvMaxCommentTime = 0L;
            for (Message lvCurrentMessage : lvConversation.getMessages()) {
                try {
                    log.debug("");
                    log.debug(" message [%s]", lvCurrentMessage.toString());
                    log.debug("");
                } catch (Exception e) {
                    log.debug("EXCEPTION printing the message");
                }

                try {
                    if (lvCurrentMessage.getUpdatedTime() != null) {
                        lvCurrentCommentTime = lvCurrentMessage.getUpdatedTime().getTime() / 1000;
                    } else {
                        lvCurrentCommentTime = lvCurrentMessage.getCreatedTime().getTime() / 1000;
                    }
                    if (lastMessageReceivedOnTime > lvCurrentCommentTime) {
                        log.debug("FACEBOOKCLIENT:: getDirectMessageGraphAPI Old message ignore the [%s]  lastTaken[%s]  in mailbox[%s]", threadId, lastMessageReceivedOnTime.toString(), lvCurrentCommentTime.toString());
                        return lvMaxCommentTime;
                    }

                    if (lvCurrentCommentTime > lvMaxCommentTime) {
                        lvMaxCommentTime = lvCurrentCommentTime;
                    }

                    handleFacebookMessage(threadId, tenantId, profileId, userId, accessToken, lastMessageReceivedOnTime, linkURL, lvProfileInfo, lvCurrentMessage, lvCurrentCommentTime);
                } catch (Exception e) {
                    log.exception(e, "EXCEPTION:: Get Private Message");
                }

            }
            return lvMaxCommentTime;
        } catch (Exception e) {
            log.exception(e, "EXCEPTION:  getDirectMessageGraphAPI");
        }
        return 0L;
    }

    /**
     * Handles an id that is not a thread. The object is fetched as a Message, then fetched again
     * by its own id with default fields, and that second copy supplies the time and content. The
     * comparison is strict, so a message stamped exactly at the checkpoint is handled again.
     * Because the max starts at 0, the message time is returned even when the message is skipped
     * as old. The method returns 0 when nothing is found or a call fails.
     */
    private long getDirectMessageGraphAPI(String threadId, Long tenantId, Long profileId, String userId, String accessToken, Long lastMessageReceivedOnTime, String linkURL, OAuthAccessInformation lvProfileInfo) {
        LoggerI log = Log5jImp.getInstance();
        try {

            Long lvCurrentCommentTime = 0L;
            long lvMaxCommentTime = 0L;

            log.debug("FACEBOOKCLIENT:: getDirectMessageGraphAPI for [%s] ignore userId[%s]", threadId, userId);
            Message lvCurrentMessage = mFaceBookClient.fetchObject(threadId, Message.class);
            if (lvCurrentMessage == null) {
                log.debug("FACEBOOKCLIENT:: getDirectMessageGraphAPI  message not found for threadId[%s]", threadId);
                return 0L;
            }
            Message lvCurrentMessageDetails = mFaceBookClient.fetchObject(lvCurrentMessage.getId(), Message.class);

            if (lvCurrentMessageDetails.getUpdatedTime() != null) {
                lvCurrentCommentTime = lvCurrentMessageDetails.getUpdatedTime().getTime() / 1000;
            } else {
                lvCurrentCommentTime = lvCurrentMessageDetails.getCreatedTime().getTime() / 1000;
            }
            // Skipped messages still report their time, so a caller taking the maximum would see
            // it even though nothing was stored.
            if (lastMessageReceivedOnTime > lvCurrentCommentTime) {
                log.debug("FACEBOOKCLIENT:: getDirectMessageGraphAPI Old message ignore the [%s]  lastTaken[%s]  in mailbox[%s]", threadId, lastMessageReceivedOnTime.toString(), lvCurrentCommentTime.toString());
                if (lvCurrentCommentTime > lvMaxCommentTime) {
                    lvMaxCommentTime = lvCurrentCommentTime;
                }
                return lvMaxCommentTime;
            }

            if (lvCurrentCommentTime > lvMaxCommentTime) {
                lvMaxCommentTime = lvCurrentCommentTime;
            }

            handleFacebookMessage(threadId, tenantId, profileId, userId, accessToken, lastMessageReceivedOnTime, linkURL, lvProfileInfo, lvCurrentMessageDetails, lvCurrentCommentTime);

            return lvMaxCommentTime;
        } catch (Exception e) {
            log.exception(e, "EXCEPTION:  getDirectMessageGraphAPI");
        }
        return 0L;
    }
    /**
     * Same as getDirectMessageGraphAPI without the second fetch: the first Message object supplies
     * time and content directly.
     */
    private long getDirectMessageGraphAPI_OLD(String threadId, Long tenantId, Long profileId, String userId, String accessToken, Long lastMessageReceivedOnTime, String linkURL, OAuthAccessInformation lvProfileInfo) {
        LoggerI log = Log5jImp.getInstance();
        try {

            Long lvCurrentCommentTime = 0L;
            long lvMaxCommentTime = 0L;

            log.debug("FACEBOOKCLIENT:: getDirectMessageGraphAPI for [%s] ignore userId[%s]", threadId, userId);
            Message lvCurrentMessage = mFaceBookClient.fetchObject(threadId, Message.class);
            if (lvCurrentMessage == null) {
                log.debug("FACEBOOKCLIENT:: getDirectMessageGraphAPI  message not found for threadId[%s]", threadId);
                return 0L;
            }

            if (lvCurrentMessage.getUpdatedTime() != null) {
                lvCurrentCommentTime = lvCurrentMessage.getUpdatedTime().getTime() / 1000;
            } else {
                lvCurrentCommentTime = lvCurrentMessage.getCreatedTime().getTime() / 1000;
            }
            if (lastMessageReceivedOnTime > lvCurrentCommentTime) {
                log.debug("FACEBOOKCLIENT:: getDirectMessageGraphAPI Old message ignore the [%s]  lastTaken[%s]  in mailbox[%s]", threadId, lastMessageReceivedOnTime.toString(), lvCurrentCommentTime.toString());
                if (lvCurrentCommentTime > lvMaxCommentTime) {
                    lvMaxCommentTime = lvCurrentCommentTime;
                }
                return lvMaxCommentTime;
            }

            if (lvCurrentCommentTime > lvMaxCommentTime) {
                lvMaxCommentTime = lvCurrentCommentTime;
            }

            handleFacebookMessage(threadId, tenantId, profileId, userId, accessToken, lastMessageReceivedOnTime, linkURL, lvProfileInfo, lvCurrentMessage, lvCurrentCommentTime);

            return lvMaxCommentTime;
        } catch (Exception e) {
            log.exception(e, "EXCEPTION:  getDirectMessageGraphAPI");
        }
        return 0L;
    }
    /**
     * Turns one fetched message into a direct message SocialItem with a fresh random item id. It
     * then either offers the item to a sticky agent or buffers it for the database, saves any
     * attachments under that item id, and always queues an Author lookup for the sender. Messages
     * with no sender, or sent by the profile's own Facebook user id, produce nothing, so the
     * page's outgoing replies are not taken in as new items.
     */
    private void handleFacebookMessage(String threadId, Long tenantId, Long profileId, String userId, String accessToken, Long lastMessageReceivedOnTime, String linkURL, OAuthAccessInformation lvProfileInfo, Message lvCurrentMessage, long lvCurrentCommentTime) {
        LoggerI log = Log5jImp.getInstance();
        try {
            log.debug("Facebook VERSION_2_3 ");
            log.debug("FACEBOOKCLIENT:: handleFacebookMessage for [%s] ignore userId[%s]", threadId, userId);
            try {
                // The empty catch only guards the debug line, so a failure while formatting the
                // message for the log never stops handling it.
                log.debug(" fbMessage [%s]", lvCurrentMessage);
            } catch (Exception e) {
            }


            try {
                String lvId = UUID.randomUUID().toString();
                String lvFacebookMsgId = lvCurrentMessage.getId();
                String lvContent = lvCurrentMessage.getMessage();
                // The title is derived from the message text by Utilities.getTitleFromcontent.
                String lvTitle = Utilities.getTitleFromcontent(lvContent);

                // A message with this one exact id is dropped before any other check.
                if (lvFacebookMsgId.equalsIgnoreCase("m_mid.1462984871816:0371bc67993eb1e734")) {
                    return;
                }
                if (lvCurrentMessage.getFrom() == null) {
                    log.debug("FACEBOOKCLIENT:: getDirectMessageThreadFQL ignore message no FROM Address found");
                    return;
                }
                String lvFromId = lvCurrentMessage.getFrom().getId();
                String lvFromName = lvCurrentMessage.getFrom().getName();
                if (lvFromId.equalsIgnoreCase(userId)) {
                    log.debug("FACEBOOKCLIENT:: getDirectMessageThreadFQL ignore message from user of fan page [%s]", lvFromId);
                    return;
                }
                log.debug("FACEBOOKCLIENT:: getDirectMessageThreadFQL Found messsage [%s] content[%s]  msg[%s]", lvFacebookMsgId, lvContent, lvCurrentMessage.toString());
                Long lvHistoryAgentId = 0L;

                // The author id starts as a new random UUID. It is replaced by the matching person
                // id only when agent stickiness is on and a known author account is found.
                String lvAuthorId = UUID.randomUUID().toString();


                String lvThreadId = threadId;
                try {

                    // The stored thread id is the text after the first dot of the given id, so
                    // "t_mid.123" becomes "123". When there is no dot, or the dot is the first
                    // character, the whole id is kept.
                    int lvIndex = threadId.indexOf(".");
                    if (lvIndex > 0) {
                        lvThreadId = threadId.substring(lvIndex + 1);
                    }
                } catch (Exception e) {
                }

                // Each attachment becomes one JSON entry built by FacebookAttachment. The URL is
                // left empty when the attachment carries no image data.
                JSONArray lvJSONArrayOfAttachments = new JSONArray();
                List<Message.Attachment> lvListOfAttachments = lvCurrentMessage.getAttachments();
                if (lvListOfAttachments != null) {
                    for (Message.Attachment currentAttachment : lvListOfAttachments) {
                        String url = "";
                        if (currentAttachment.getImageData() != null) {
                            url = currentAttachment.getImageData().getUrl();
                        }
                        log.debug("FACEBOOKCLIENT:: handleFacebookMessage attchement [%s] mimetype [%s] url [%s]", currentAttachment.getName(), currentAttachment.getMimeType(), url);
                        FacebookAttachment facebookAttachment = new FacebookAttachment(currentAttachment.getId(), currentAttachment.getName(), url, currentAttachment.getMimeType());
                        lvJSONArrayOfAttachments.put(facebookAttachment.toJSON());
                    }
                }

                String lvPersonId = null;
                AgentData agentData = null;

                // With stickiness on, the sender's Facebook id is matched against stored author
                // accounts. A match looks for an agent who worked this person within the last 1
                // day and still has a login from the last 24 hours.
                if (lvProfileInfo.getASenable() == 1) {
                    log.debug("FACEBOOKCLIENT: handleNewFacebookPM  AgentStickeness Enabled");
                    lvPersonId = getPersonId(tenantId, lvCurrentMessage.getFrom().getId(), "", AuthorAccount.ACCOUNT_FACEBOOK);

                    if (lvPersonId != null) {
                        log.debug("FACEBOOKCLIENT: handleNewFacebookPM  AgentStickeness Enabled Found personID[%s] gettting Agent", lvPersonId);
                        lvAuthorId = lvPersonId;
                        agentData = getAgentIdOfThreadWithPerson(tenantId, lvPersonId, 1);
                        if (agentData != null) {
                            lvHistoryAgentId = agentData.getAgentId();
                        }
                    }
                }

                // The item carries ACCOUNT_FACEBOOK_PM as its type, the sender id in both sender
                // fields and the shortened thread id. It takes the found agent id, or 0 when no
                // agent was found.
                SocialItem item = SocialItems.createItem(lvId, tenantId, profileId, lvFacebookMsgId, linkURL, lvTitle, lvFromId, lvCurrentCommentTime,
                        lvFromName, AuthorAccount.ACCOUNT_FACEBOOK_PM, lvFromId, lvContent, lvAuthorId, "", "", "", "", 0l, "", "", "", "", lvThreadId, lvHistoryAgentId);
                if (agentData != null) {
                    log.debug("FACEBOOKCLIENT: handleNewFacebookPM  Agent Stickeness found agentId[%s]", lvHistoryAgentId.toString());
                    // An item offered to the agent does not go into mListOfDBDirectMessages, so
                    // the dumpInDatabase call in getDirectMessage does not write it.
                    Tenants.offerItemToAgentForAgentStickiness(tenantId, item, agentData);
                } else {
                    mListOfDBDirectMessages.addItem(item);
                }

                // Attachments are saved against the item's random id only when at least one
                // exists. This happens whether or not the item went to an agent.
                if (lvJSONArrayOfAttachments.length() > 0)
                {
                    SocialItems.savePrivateMessageAttachemnts(tenantId , lvId , lvJSONArrayOfAttachments.toString());
                }
                log.debug("FACEBOOKCLIENT:: Getting Author in Manager [%s] ", lvAuthorId);

                // Unlike the post and comment handlers, this one queues an Author even when a
                // person id was found. The user name is set to the sender id rather than the
                // sender name.
                Author lvAuthor = new Author();
                lvAuthor.setId(lvAuthorId);
                lvAuthor.setTenantId(tenantId);
                lvAuthor.setItemId(lvId);
                lvAuthor.setFacebookAccessToken(accessToken);
                lvAuthor.setFacebookUserId(lvFromId);
                lvAuthor.setFacebookUserName(lvFromId);
                lvAuthor.setLoadFacebookAuthor(true);
                mListOfRequests.add(lvAuthor);
            } catch (Exception e) {
                log.exception(e, "EXCEPTION:: Get Private Message");
            }
        } catch (Exception e) {
            log.exception(e, "EXCEPTION:  getDirectMessageGraphAPI");
        }
    }

    /**
     * Returns null for a null user id, when the user is not found, or on any failure of the user
     * fetch. A fresh version 2.3 client with the given token is used, so the shared client is left
     * untouched.
     */
    public FacebookUser getUserImformation(String userId, String accessToken) {
        if (userId == null) {
            return null;
        }
        LoggerI log = Log5jImp.getInstance();
        try {
            log.debug("FacebookAccount::getUserImformation userId[%s]", userId);

            FacebookClient facebookClient = new DefaultFacebookClient(accessToken, Version.VERSION_2_3);

            // Fetching the user With the USER ID 
            User element = facebookClient.fetchObject(userId, User.class);

            if (element == null) {
                return null;
            }

            FacebookUser lvUser = new FacebookUser();
            lvUser.setUser(element);
            try {
                // With redirect set to false the picture edge answers with JSON whose data.url
                // holds the image address. A failure here is logged and the user is still returned
                // without a photo URL.
                JsonObject userPhoto = facebookClient.fetchObject(userId + "/picture", JsonObject.class,
                        Parameter.with("redirect", "false"));

                String firstPhotoUrl = userPhoto.getJsonObject("data").getString("url");
                lvUser.setPhotoURL(firstPhotoUrl);
            } catch (Exception e) {
                log.exception(e, "EXCEPTION: FacebookAccount::getUserImformation Photo");
            }

            return lvUser;

        } catch (Exception e) {
            log.exception(e, "EXCEPTION: FacebookAccount::getUserImformation");
        }
        return null;
    }

    /**
     * Returns the text after the last underscore, so "123_456" gives "456" and "1_2_3" gives "3".
     * An id with no underscore, or with its last underscore at position 0, is returned unchanged,
     * and a trailing underscore gives the empty string.
     */
    public static String removeUserIdFromPost(String post) {
        int lvIndex = post.lastIndexOf('_');
        if (lvIndex <= 0) {
            return post;
        }

        String lvResult = post.substring(lvIndex + 1);
        return lvResult;
    }

    /**
     * Takes up to 25 pending comment ids for the Facebook user from fbrealtimeupdates, marks them
     * with status 1, then fetches and handles each one. The marking happens before the fetches, so
     * a comment whose fetch fails is not selected again by this query. A missing JDBC driver or
     * connection ends the call silently.
     */
    public void getRealtimeComments(Long tenantId , Long profileId, String source, String accessToken, String handleName, String facebookUserId, OAuthAccessInformation lvProfileInfo)
    {
        LoggerI log = Log5jImp.getInstance();
        log.debug("Facebook VERSION_2_3 ");
        log.debug("FacebookAccount:  getRealtimeComments [%s]", facebookUserId);
        try {
            Class.forName("com.mysql.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            log.exception(e, "FacebookAccount:  getRealtimeComments: EXCEPTION drive name");
            return ;
        }
        ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
        if (odbcAccess == null) {
            return ;
        }
       
        try
        {
            // Status 0 marks rows still to be processed. The LIMIT caps one call at 25 rows, so a
            // larger backlog needs repeated calls.
            odbcAccess.CreatePrepareStatement("SELECT commentId from fbrealtimeupdates WHERE fbUserId = ? AND status = 0 LIMIT 25");
            odbcAccess.SetField(1, facebookUserId);
            ResultSet r = odbcAccess.Select();
            // The IN list starts with '-1' so every later id can be added with a leading comma.
            // For example, ids a_1 and b_2 give "( '-1','a_1','b_2' )" once the list is closed.
            String updatedComments = "( '-1'";
            Map<String, FacebookCommentData> allComments = new HashMap<>();
            try {
                while (r.next()) {
                    String commentId = r.getString("commentId");
                    // Duplicate rows for the same comment id are collapsed, so each comment is
                    // fetched and marked only once per call.
                    if ( allComments.containsKey(commentId)) {
                        continue;
                    }
                    // The parent post id is the text before the first underscore of the comment
                    // id. It is null when the id has no underscore there, and the item link then
                    // ends in "null".
                    String lvParentId = getPostId(commentId);
                    FacebookCommentData facebookCommentData = new FacebookCommentData(commentId, lvParentId);
                    allComments.put(commentId, facebookCommentData);

                    // the ids end up inside a quoted SQL literal, so quotes and backslashes are escaped
                    updatedComments += ",'"+ String.valueOf(commentId).replace("\\", "\\\\").replace("'", "''") + "'";
                }
            } catch (Exception e) {
                log.exception(e, "EXCEPTION :: While looping for new Comments");
            }
            
            // With nothing pending the method returns before any update or fetch, and the finally
            // block still disconnects.
            if ( allComments.isEmpty() )
            {
                return ;
            }
            updatedComments += " )";
            
            log.debug("Checked For comments on [%s]" , updatedComments);
            // The update runs on its own write connection while this method's connection is still
            // open.
            updateRealtimeCommentsRead(tenantId  , updatedComments );
             
            // The map is a HashMap, so comments are fetched in no particular order. Each call
            // passes a null parent text, so real-time comment items carry only the comment's own
            // text.
            for ( FacebookCommentData currentComment : allComments.values() )
            {
                 getComment(tenantId, profileId, source, accessToken, handleName, facebookUserId, currentComment.getId(), lvProfileInfo ,  currentComment.getParentId() , null  );
            }
   
        } catch (Exception e) {
            log.exception(e, "FacebookAccount:  EXCEPTION getRealtimeComments");
            return ;
        } finally {
            odbcAccess.Disconnect();
        }
    }
        
     /**
      * Fetches one comment by id and passes it to handleRealTimeComment. If no shared client
      * exists yet, one is created with this token and version 2.3. It returns true whenever the
      * comment was fetched and handed on, even if the handler then skipped it. It returns false on
      * a null result or on any exception, and that exception is not logged.
      */
     public boolean getComment ( Long tenantId, Long profileId, String source, String accessToken, String handleName, String userId, String postId, OAuthAccessInformation lvProfileInfo , String parentId , String parentText )
    {
        LoggerI log = Log5jImp.getInstance();
        log.debug("Facebook VERSION_2_3 ");
        try {
            if (mFaceBookClient == null) {
                mFaceBookClient = new DefaultFacebookClient(accessToken, Version.VERSION_2_3);
            }
            log.debug("FACEBOOKCLIENT: getComment  tenantId[%s] profileId[%s] commentId[%s]", tenantId.toString(), profileId.toString(), postId);

            Comment lvComment = mFaceBookClient.fetchObject(postId, Comment.class);

            if (lvComment == null) {
                log.debug("FACEBOOKCLIENT: getComment, Unable to get post from ID: %s ", postId);
                return false;
            }
             
            handleRealTimeComment(tenantId, profileId, source, lvComment, userId, accessToken, lvProfileInfo , parentId , parentText);

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sets status 1 for every comment id in the given list. updatedComments must already be a
     * parenthesized SQL list like the one built by getRealtimeComments, because it is appended to
     * the statement text as is.
     */
    public void updateRealtimeCommentsRead(Long tenantId, String updatedComments) {
        LoggerI log = Log5jImp.getInstance();
        log.debug("FacebookAccount:  updateRealtimeCommentsRead [%s]", updatedComments);
        try {
            Class.forName("com.mysql.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            log.exception(e, "FacebookAccount:  updateRealtimeCommentsRead: EXCEPTION drive name");
            return;
        }
        ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
        if (odbcAccess == null) {
            return;
        }

        try {

            odbcAccess.CreatePrepareStatement("UPDATE fbrealtimeupdates set status = 1 WHERE commentId in " + updatedComments);

            odbcAccess.InsertUpdate();

        } catch (Exception e) {
            log.exception(e, "FacebookAccount:  EXCEPTION getRealtimeComments");
            return;
        } finally {
            odbcAccess.Disconnect();
        }
    }

    /**
     * Returns the text before the first underscore, so "111_222" gives "111". Null, empty input,
     * no underscore, or an underscore at position 0 all give null.
     */
    public static String getPostId(String commentId)
    {
        if ( commentId == null || commentId.length() <= 0  )
            return null;
       
        int pos = commentId.indexOf("_");
        if ( pos <= 0 )
            return null;
        
        String lvResult = commentId.substring(0, pos);
        return lvResult;
    }

    /**
     * Fetches one post by id and passes it to handleNewPost, which also collects the post's
     * comments. If no shared client exists yet, one is created with version 2.5. It returns true
     * when the post was fetched and handed on, whatever the handler decided, and false for a null
     * id, a missing post or any silent failure.
     */
    public boolean getPost(Long tenantId, Long profileId, String source, String accessToken, String handleName, String userId, String postId, OAuthAccessInformation lvProfileInfo) {

        LoggerI log = Log5jImp.getInstance();


        try {
            if (postId == null) {
                log.debug("FACEBOOKCLIENT:: getPost ERROR postId is null");
                return false;
            }

            if (mFaceBookClient == null) {
                mFaceBookClient = new DefaultFacebookClient(accessToken, Version.VERSION_2_5);
            }
            log.debug("FACEBOOKCLIENT: getPost  tenantId[%s] profileId[%s] postId[%s]", tenantId.toString(), profileId.toString(), postId);

            PostWithStory lvPost = mFaceBookClient.fetchObject(postId, PostWithStory.class);

            if (lvPost == null) {
                log.debug("FACEBOOKCLIENT: getPost, Unable to get post from ID: %s ", postId);
                return false;
            }
            handleNewPost(tenantId, profileId, source, lvPost, userId, accessToken, lvProfileInfo);

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same as getPost, except that when no shared client exists it creates a version 2.3 client.
     */
    public boolean getPost_OLD(Long tenantId, Long profileId, String source, String accessToken, String handleName, String userId, String postId, OAuthAccessInformation lvProfileInfo) {

        LoggerI log = Log5jImp.getInstance();


        try {
            if (postId == null) {
                log.debug("FACEBOOKCLIENT:: getPost ERROR postId is null");
                return false;
            }

            if (mFaceBookClient == null) {
                mFaceBookClient = new DefaultFacebookClient(accessToken, Version.VERSION_2_3);
            }
            log.debug("FACEBOOKCLIENT: getPost  tenantId[%s] profileId[%s] postId[%s]", tenantId.toString(), profileId.toString(), postId);

            PostWithStory lvPost = mFaceBookClient.fetchObject(postId, PostWithStory.class);

            if (lvPost == null) {
                log.debug("FACEBOOKCLIENT: getPost, Unable to get post from ID: %s ", postId);
                return false;
            }
            handleNewPost(tenantId, profileId, source, lvPost, userId, accessToken, lvProfileInfo);

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds a comment SocialItem whose text is "Comment: " plus the message, with the parent text
     * appended when given. The link points at the parent id. A comment by the profile's own
     * Facebook user returns true with nothing stored. A missing sender returns false. Any failure
     * is logged and gives false.
     */
    private boolean handleRealTimeComment(Long tenantId, Long profileId, String source, Comment facebookComment, String fbUserId, String accessToken, OAuthAccessInformation lvProfileInfo , String parentId , String parentText) {
        LoggerI log = Log5jImp.getInstance();
        log.debug("Facebook VERSION_2_3 ");
        log.debug("handleRealTimeComment");
        if (facebookComment == null) {
            log.debug("FACEBOOKCLIENT:: handleRealTimeComment ERROR facebookPost Object is null");

            return false;
        }
        String lvItemId = UUID.randomUUID().toString();
        try {
            if (facebookComment.getFrom() == null || facebookComment.getFrom().getId() == null) {
                log.debug("FACEBOOKCLIENT:: handleRealTimeComment ERROR from is null");
                return false;
            }
            if (facebookComment.getFrom().getId().equalsIgnoreCase(fbUserId)) {
                return true;
            }

            log.debug("FACEBOOKCLIENT: handleRealTimeComment  [%s]", facebookComment.toString());
            String lvElementText = "Comment: ";
            if (facebookComment.getMessage() != null) {
                lvElementText += facebookComment.getMessage();
            }

            log.debug("FACEBOOKCLIENT: handleRealTimeComment  Link [%s]", parentId);

            String lvTitle;
            // The title is the first 80 characters of the comment text, prefix included, so a 100
            // character message yields "Comment: " plus its first 71 characters.
            if (lvElementText.length() > 80) {
                lvTitle = lvElementText.substring(0, 80);
            } else {
                lvTitle = lvElementText;
            }
             // The parent text is appended after the title is cut, so the title never includes the
             // original post.
             if ( parentText != null )
                 lvElementText += ". ORIGINAL POST:" + parentText;
             
           String lvAuthorId = UUID.randomUUID().toString();
            String lang = "";
            String linkURL = "";
            

            String linkCaption = "";
            

            String iconURL = "";
            

            Long likeCount = 0L;
            

            String pictureURL = "";
            

            String description = "";
            

            String place = "";
            
            
            String videoURL = "";

            // When the comment has no creation time, the current time stands in for its publish
            // date.
            Long lvDatePublished;
            if (facebookComment.getCreatedTime() == null) {
                lvDatePublished = System.currentTimeMillis() / 1000;
            } else {
                lvDatePublished = facebookComment.getCreatedTime().getTime() / 1000;
            }
            Long lvHistoryAgentId = 0L;
            String lvPersonId = null;

             AgentData agentData = null;
           
           // The stickiness lookup matches by sender id with an empty handle name. When a person
           // is found, that person id also becomes the item's author id.
           if (lvProfileInfo.getASenable() == 1) {
                log.debug("FACEBOOKCLIENT: handleRealTimeComment  AgentStickeness Enabled");
                lvPersonId = getPersonId(tenantId, facebookComment.getFrom().getId(), "",  AuthorAccount.ACCOUNT_FACEBOOK);

                if (lvPersonId != null) {
                    log.debug("FACEBOOKCLIENT: handleRealTimeComment  AgentStickeness Enabled Found personID[%s] gettting Agent", lvPersonId);
                    lvAuthorId = lvPersonId;
                     agentData = getAgentIdOfThreadWithPerson(tenantId, lvPersonId, 1);
                    if (agentData != null) {
                        lvHistoryAgentId = agentData.getAgentId();
                    }
                } else {
                    log.debug("Author - personid not found");
                }
            }
            // The item's link is built from parentId. The empty media fields are passed because
            // comments carry no link, picture or place data here, and the thread id is empty.
            SocialItem item = SocialItems.createItem(lvItemId, tenantId, profileId, facebookComment.getId(), "http://facebook.com/" + parentId, lvTitle,
                    facebookComment.getFrom().getId(), lvDatePublished, facebookComment.getFrom().getName(), source, facebookComment.getFrom().getId(), lvElementText, lvAuthorId, lang, linkURL, linkCaption,
                    iconURL, likeCount, pictureURL, description, place, videoURL, "", lvHistoryAgentId);
         
            if (agentData != null) {
                log.debug("FACEBOOKCLIENT: handleRealTimeComment  Agent Stickeness found agentId[%s]", lvHistoryAgentId.toString());
                Tenants.offerItemToAgentForAgentStickiness(tenantId, item, agentData);
            } else {
                log.debug("Author - agentData is null");
                mListOfPosts.addItem(item);
            }

            // An Author request is queued only when no person id was found, so known authors are
            // not reloaded from Facebook.
            if ( lvPersonId == null)
            {
                log.debug("Adding author to queue. going to FB");
                Author lvAuthor = new Author();
                lvAuthor.setId(lvAuthorId);
                lvAuthor.setTenantId(tenantId);
                lvAuthor.setItemId(lvItemId);
                lvAuthor.setFacebookAccessToken(accessToken);
                lvAuthor.setFacebookUserId(facebookComment.getFrom().getId());
                lvAuthor.setFacebookUserName(facebookComment.getFrom().getName());
                lvAuthor.setLoadFacebookAuthor(true);

                mListOfRequests.add(lvAuthor);

            }

        } catch (Exception e) {
            log.exception(e, "EXCEPTION: handleRealTimeComment");
            return false;
        }

        return true;
    }

    /**
     * Turns a feed post into a SocialItem, routes it to a sticky agent or mListOfPosts, queues an
     * Author request for unknown senders, and then handles all of the post's comments. It returns
     * false for a null post, a missing sender, a post by the profile's own user or any failure. In
     * the own-user case its comments are not collected here either.
     */
    private boolean handleNewPost(Long tenantId, Long profileId, String source, PostWithStory facebookPost, String fbUserId, String accessToken, OAuthAccessInformation lvProfileInfo) {

        LoggerI log = Log5jImp.getInstance();
        if (facebookPost == null) {
            log.debug("FACEBOOKCLIENT:: handleNewPost ERROR facebookPost Object is null");

            return false;
        }
        String lvItemId = UUID.randomUUID().toString();
        try {
            if (facebookPost.getFrom() == null || facebookPost.getFrom().getId() == null) {
                log.debug("FACEBOOKCLIENT:: handleNewPost ERROR from is null");

                return false;
            }

            log.debug("FACEBOOKCLIENT: handleNewPost  [%s]", facebookPost.toString());
            // Story, message, name and attribution are joined with no separator. A post with story
            // "S" and message "M" gets the text "SM".
            String lvElementText = "";
            if (facebookPost.getStory() != null) {
                lvElementText += facebookPost.getStory();
            }
            if (facebookPost.getMessage() != null) {
                lvElementText += facebookPost.getMessage();
            }

            if (facebookPost.getName() != null) {
                lvElementText += facebookPost.getName();
            }

            if (facebookPost.getAttribution() != null) {
                lvElementText += "Attribution: " + facebookPost.getAttribution();
            }

            log.debug("FACEBOOKCLIENT: handleNewPost  Link [%s]", facebookPost.getLink());

            // commentURL defaults to the post address. Photo posts use their own link instead, and
            // a null type throws into the empty catch, which keeps the default.
            String commentURL = "http://facebook.com/" + facebookPost.getId();
            try {
                if (facebookPost.getType().equalsIgnoreCase("photo")) {
                    commentURL = facebookPost.getLink();
                }
            } catch (Exception e) {
            }


            // This check comes after the text is built but before anything is stored, so a post by
            // the profile's own user leaves no item, no Author request and no comments.
            if (facebookPost.getFrom().getId().equalsIgnoreCase(fbUserId)) {
                return false;
            }

            String lvTitle;
            if (lvElementText.length() > 80) {
                lvTitle = lvElementText.substring(0, 80);
            } else {
                lvTitle = lvElementText;
            }

            String lvAuthorId = UUID.randomUUID().toString();
            String lang = "";
            String linkURL = "";
            if (facebookPost.getLink() != null) {
                linkURL = facebookPost.getLink();
                // Links longer than 512 characters are cut to their first 512 characters.
                if (linkURL.length() > 512) {
                    linkURL = linkURL.substring(0, 512);
                }
            }

            String linkCaption = "";
            if (facebookPost.getCaption() != null) {
                linkCaption = facebookPost.getCaption();
            }

            String iconURL = "";
            if (facebookPost.getIcon() != null) {
                iconURL = facebookPost.getIcon();
            }

            Long likeCount = 0L;
            if (facebookPost.getLikesCount() != null) {
                likeCount = facebookPost.getLikesCount();
            }

            String pictureURL = "";
            if (facebookPost.getPicture() != null) {
                pictureURL = facebookPost.getPicture();
            }

            String description = "";
            if (facebookPost.getDescription() != null) {
                description = facebookPost.getDescription();
            }

            String place = "";
            if (facebookPost.getPlace() != null) {
                place = facebookPost.getPlace().getLocationAsString();
            }


            String videoURL = "";
            if (facebookPost.getSource() != null) {
                videoURL = facebookPost.getSource();
            }

            Long lvDatePublished;
            if (facebookPost.getCreatedTime() == null) {
                lvDatePublished = System.currentTimeMillis() / 1000;
            } else {
                lvDatePublished = facebookPost.getCreatedTime().getTime() / 1000;
            }
            Long lvHistoryAgentId = 0L;
            String lvPersonId = null;

            AgentData agentData = null;
              
            
            if (lvProfileInfo.getASenable() == 1) {
                log.debug("FACEBOOKCLIENT: handleNewPost  AgentStickeness Enabled");
                lvPersonId = getPersonId(tenantId, facebookPost.getFrom().getId(), "", AuthorAccount.ACCOUNT_FACEBOOK);

                if (lvPersonId != null) {
                    log.debug("FACEBOOKCLIENT: handleNewPost  AgentStickeness Enabled Found personID[%s] gettting Agent", lvPersonId);
                    lvAuthorId = lvPersonId;
                     agentData = getAgentIdOfThreadWithPerson(tenantId, lvPersonId, 1);
                    if (agentData != null) {
                        lvHistoryAgentId = agentData.getAgentId();
                    }
                }
            }
            // The item's link is always the post address built from its id, whatever commentURL
            // became above.
            SocialItem item = SocialItems.createItem(lvItemId, tenantId, profileId, facebookPost.getId(), "http://facebook.com/" + facebookPost.getId(), lvTitle,
                    facebookPost.getFrom().getId(), lvDatePublished, facebookPost.getFrom().getName(), source, facebookPost.getFrom().getId(), lvElementText, lvAuthorId, lang, linkURL, linkCaption,
                    iconURL, likeCount, pictureURL, description, place, videoURL, "", lvHistoryAgentId);
         
            if (agentData != null) {
                log.debug("FACEBOOKCLIENT: handleNewPost  Agent Stickeness found agentId[%s]", lvHistoryAgentId.toString());
                Tenants.offerItemToAgentForAgentStickiness(tenantId, item, agentData);
            } else {
                mListOfPosts.addItem(item);
            }

            if ( lvPersonId == null)
            {
            
                Author lvAuthor = new Author();
                lvAuthor.setId(lvAuthorId);
                lvAuthor.setTenantId(tenantId);
                lvAuthor.setItemId(lvItemId);
                lvAuthor.setFacebookAccessToken(accessToken);
                lvAuthor.setFacebookUserId(facebookPost.getFrom().getId());
                lvAuthor.setFacebookUserName(facebookPost.getFrom().getName());
                lvAuthor.setLoadFacebookAuthor(true);

                mListOfRequests.add(lvAuthor);
            }
            
            
            // Every comment on the post is then handled with the post id as parent and the full
            // post text as parent text. This happens whether the post went to an agent or to the
            // buffer.
            getComments(facebookPost.getId(), facebookPost, tenantId, profileId, fbUserId, source, accessToken, lvElementText, commentURL, lvProfileInfo);
        } catch (Exception e) {
            log.exception(e, "EXCEPTION: handleNewPost");
            return false;
        }

        return true;
    }

    /**
     * Uses a version 2.3 client with no fields parameter. Unlike getFeeds, the outer loop keeps
     * fetching at offsets 100, 200 and so on. It ends at a null connection, at an empty page, or
     * when a post older than the last check returns early.
     */
    public boolean getFeeds_OLD(Long tenantId, OAuthAccessInformation lvProfileInfo) {
        boolean lvGotNewPosts = false;
        LoggerI log = Log5jImp.getInstance();
        try {
            if (mFaceBookClient == null) {
                mFaceBookClient = new DefaultFacebookClient(lvProfileInfo.getFbFanPageAccessToken(), Version.VERSION_2_3);
            }

            int limit = 100;
            int offset = 0;
            boolean gotMessage = true;

            log.debug("");
            log.debug("FACEBOOKCLIENT: getFeeds STARTING  SINCE [%s] tenantId[%s] profileId[%s]", lvProfileInfo.getFbLastCheck().toString(), tenantId.toString(), lvProfileInfo.getProfileId().toString());
            while (gotMessage) {
                log.debug("FACEBOOKCLIENT: getFeeds STARTING  SINCE [%s] tenantId[%s] profileId[%s] OFFSET [%d]", lvProfileInfo.getFbLastCheck().toString(), tenantId.toString(), lvProfileInfo.getProfileId().toString(), offset);
                Connection<PostWithStory> filteredFeed = mFaceBookClient.fetchConnection(lvProfileInfo.getFbHandleName() + "/feed", PostWithStory.class, Parameter.with("since", lvProfileInfo.getFbLastCheck()), Parameter.with("limit", limit), Parameter.with("offset", offset));
                offset += limit;
                if (filteredFeed == null) {
                    gotMessage = false;
                    continue;
                }
                ConnectionIterator<PostWithStory> myFeedPages = filteredFeed.iterator();
                int currentPage = 1;

                while (myFeedPages.hasNext()) {
                    List<PostWithStory> pageElement = myFeedPages.next();
                    if (pageElement == null || pageElement.size() == 0) {
                        gotMessage = false;
                        continue;
                    }

                    log.debug("FACEBOOKCLIENT: page [%d] contains [%d] posts  next Page URL[%s] lastDateChange[%s]", currentPage, pageElement.size(), filteredFeed.getNextPageUrl(), mLastDateOfMessageReceived.toString());

                    currentPage++;
                    for (PostWithStory element : pageElement) {
                        if (element == null) {
                            continue;
                        }

                        // A post without a creation time keeps the previous post's time in
                        // mLastDateOfMessageReceived, so it is compared as if it had that time.
                        if (element.getCreatedTime() != null) {
                            mLastDateOfMessageReceived = element.getCreatedTime().getTime() / 1000;
                        }

                        if (mLastDateOfMessageReceived < lvProfileInfo.getFbLastCheck()) {
                            if (element.getFrom() != null) {
                                log.debug("FACEBOOKCLIENT: ignore new post post time[%s]  sinceTime[%s] id[%s] From[%s]", mLastDateOfMessageReceived.toString(), lvProfileInfo.getFbLastCheck().toString(), element.getId(), element.getFrom().getName());
                            } else {
                                log.debug("FACEBOOKCLIENT: ignore new post post time[%s]  sinceTime[%s] id[%s] From[%s]", mLastDateOfMessageReceived.toString(), lvProfileInfo.getFbLastCheck().toString(), element.getId(), "BAD NAME");
                            }
                            return lvGotNewPosts;
                        }

                        if (handleNewPost(tenantId, lvProfileInfo.getProfileId(), lvProfileInfo.getSource(), element, lvProfileInfo.getFbUserId(), lvProfileInfo.getFbFanPageAccessToken(), lvProfileInfo)) {
                            lvGotNewPosts = true;
                        }
                    }
                }
            }

            log.debug("FACEBOOKCLIENT: getFeeds END MESSAGES [%d]", mListOfPosts.getSize());


            return lvGotNewPosts;
        } catch (Exception e) {
            log.exception(e, "EXCEPTION: Facebook::getFeeds");
        }
        return lvGotNewPosts;
    }

    /**
     * Walks the page feed since the profile's last check, hands each newer post to handleNewPost
     * and stops at the first older post. It returns true when at least one post was handled. For
     * example, with last check 5000 and posts at 5200, 5100 and 4900, two posts are handled, the
     * scan returns at 4900, and mLastDateOfMessageReceived is left at 4900.
     */
    public boolean getFeeds(Long tenantId, OAuthAccessInformation lvProfileInfo) {
        LoggerI log = Log5jImp.getInstance();
        boolean lvGotNewPosts = false;
        try {
            if (mFaceBookClient == null) {
                // If no shared client exists yet, the fan page token is used with version 2.5. A
                // client already set by getDirectMessage keeps its own token.
                mFaceBookClient = new DefaultFacebookClient(lvProfileInfo.getFbFanPageAccessToken(), Version.VERSION_2_5);
            }

            int limit = 100;
            int offset = 0;
            boolean gotMessage = true;

            log.debug("FACEBOOKCLIENT: getFeeds STARTING  SINCE [%s] tenantId[%s] profileId[%s]", lvProfileInfo.getFbLastCheck().toString(), tenantId.toString(), lvProfileInfo.getProfileId().toString());
            // The loop runs once: the iterator follows every next page, and stops at an empty page
            // or the first post older than the last check.
            while (gotMessage) {
                log.debug("FACEBOOKCLIENT: getFeeds STARTING  SINCE [%s] tenantId[%s] profileId[%s] OFFSET[%d] fields[%s]", lvProfileInfo.getFbLastCheck().toString(), tenantId.toString(), lvProfileInfo.getProfileId().toString(), offset, interactionFields );
                // The since parameter asks the API to filter by the last check. The time test
                // below repeats that filter on the client side.
                Connection<PostWithStory> filteredFeed = mFaceBookClient.fetchConnection(lvProfileInfo.getFbHandleName() + "/feed", PostWithStory.class,  Parameter.with("fields", interactionFields) ,  Parameter.with("since", lvProfileInfo.getFbLastCheck()), Parameter.with("limit", limit), Parameter.with("offset", offset));
                offset += limit;
                gotMessage = false;
                if (filteredFeed == null) {
                    gotMessage = false;
                    continue;
                }

                ConnectionIterator<PostWithStory> myFeedPages = filteredFeed.iterator();
                int currentPage = 1;

                while (myFeedPages.hasNext()) {
                    List<PostWithStory> pageElement = myFeedPages.next();
                    // An empty page does not break the loop. The iterator's hasNext decides
                    // whether another page follows.
                    if (pageElement == null || pageElement.size() == 0) {
                        gotMessage = false;
                        continue;
                    }

                    log.debug("");
                    log.debug("FACEBOOKCLIENT: page [%d] contains [%d] posts  next Page URL[%s] lastDateChange[%s]", currentPage, pageElement.size(), filteredFeed.getNextPageUrl(), mLastDateOfMessageReceived.toString());

                    currentPage++;
                    for (PostWithStory element : pageElement) {
                        if (element == null) {
                            continue;
                        }
                        
                        log.debug("");
                        log.debug(" - %s -" , element.toString()  );
                        log.debug("");
                        
                        // The post time falls back from created time to updated time to the
                        // current time. A post with neither time therefore always passes the last
                        // check and is handled.
                        if (element.getCreatedTime() != null) {
                            
                            mLastDateOfMessageReceived = element.getCreatedTime().getTime() / 1000;
                        }
                        else
                        {
                            log.debug("");
                            log.debug(" !This element has no created time!");
                            if ( element.getUpdatedTime() != null )
                            {
                                log.debug(" Using updatedTime");
                                mLastDateOfMessageReceived = element.getUpdatedTime().getTime()/1000;
                            }
                            else
                            {
                                log.debug(" Using systemTime");
                                mLastDateOfMessageReceived = System.currentTimeMillis()/ 1000;
                            }
                            log.debug("");
                        }
                        
                        // The comparison is strict, so a post stamped exactly at the last check is
                        // handled again on the next run.
                        if (mLastDateOfMessageReceived < lvProfileInfo.getFbLastCheck()) {
                            String lvFrom = "BAD NAME";
                            if (element.getFrom() != null) {
                                lvFrom = element.getFrom().getName();
                            }
                            
                            log.debug("FACEBOOKCLIENT: ignore new post post time[%s]  sinceTime[%s] id[%s] From[%s]", mLastDateOfMessageReceived.toString(), lvProfileInfo.getFbLastCheck().toString(), element.getId(), lvFrom);
                            return lvGotNewPosts;
                        }

                        // Posts by the profile's own user make handleNewPost return false, so they
                        // do not count toward the result.
                        if (handleNewPost(tenantId, lvProfileInfo.getProfileId(), lvProfileInfo.getSource(), element, lvProfileInfo.getFbUserId(), lvProfileInfo.getFbFanPageAccessToken(), lvProfileInfo)) {
                            lvGotNewPosts = true;
                        }
                    }
                }
            }

            log.debug("FACEBOOKCLIENT: getFeeds END MESSAGES [%d]", mListOfPosts.getSize());


            return lvGotNewPosts;
        } catch (Exception e) {
            log.exception(e, "EXCEPTION: Facebook::getFeeds");
        }
        return lvGotNewPosts;
    }

    /**
     * Fetches the comments edge of the given post with the shared client and hands every comment
     * on every page to handleRealTimeComment. Each call passes the post id as parent and the post
     * text as parent text. A failure anywhere is logged and ends the walk early.
     */
    private void getComments(String parentItemId, PostWithStory element, Long tenantId, Long profileId, String userId, String source, String accessToken, String parentText, String commentURL, OAuthAccessInformation lvProfileInfo) {
        LoggerI log = Log5jImp.getInstance();
        try {
            log.debug("FACEBOOKCLIENT:: getComments for [%s]", parentItemId);
            Connection<Comment> allComments = mFaceBookClient.fetchConnection(parentItemId + "/comments", Comment.class);
            if (allComments == null) {
                log.debug("FACEBOOKCLIENT:: No comments available on post [%s]", parentItemId);
                return;
            }

           // The stored per-profile time from DirectFacebookThread falls back to -1 when absent.
           // It is logged with each page, and the loop below hands on every comment without
           // comparing times.
           Long lvLastCommentTime = (long) -1;
            Long lvTMPlastCommentTime = DirectFacebookThread.getInstance().getProfileLastTime(profileId);

             if ( lvTMPlastCommentTime == null)
                   lvLastCommentTime = (long)-1;
            else
                lvLastCommentTime = (long)lvTMPlastCommentTime;


            // Iterating the connection follows its next-page links. Empty pages are skipped
            // without ending the walk.
            for (List<Comment> listOfComments : allComments) {
                if (listOfComments == null || listOfComments.size() <= 0) {
                    log.debug("FACEBOOKCLIENT:: ERROR listOfComments is null or empty");
                    continue;
                }
                log.debug("FACEBOOKCLIENT:: in loop of pages found [%d] getComments lastTime Check profile [%s] was [%s]", listOfComments.size(), profileId.toString(), lvLastCommentTime.toString());

                 log.debug("Checking realTimeComment");
                for (Comment lvComment : listOfComments) {
                    log.debug("comment ");
                    
                    handleRealTimeComment(tenantId, profileId, source, lvComment, userId, accessToken, lvProfileInfo , parentItemId , parentText);
                }
            }
            log.debug("FACEBOOKCLIENT:: Ended getComments for [%s]", parentItemId);
        } catch (Exception e) {
            log.exception(e, "EXCEPTION: Get Post Comments");
        }
    }

    /**
     * Reads the profile's fan page token into both mAccessToken and fbAccessToken. It returns true
     * only when the profile row exists; a null column still returns true but leaves both tokens
     * null. A missing driver, no connection or a query failure gives false and keeps the old
     * tokens.
     */
    public boolean loadAccount(Long tenantId, Long profileId) {
        LoggerI log = Log5jImp.getInstance();
        log.debug("FacebookAccount:  loadAccount [%s]", profileId);
        try {
            Class.forName("com.mysql.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            log.exception(e, "FacebookAccount:  loadAccount [%d] - EXCEPTION drive name", profileId);
            return false;
        }
        ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);
        if (odbcAccess == null) {
            return false;
        }
        boolean lvResult = false;
        try {
            odbcAccess.CreatePrepareStatement("SELECT fbFanPageAccessToken FROM profiles WHERE id = ?");
            odbcAccess.SetField(1, profileId);
            ResultSet r = odbcAccess.Select();
            if (r.next()) {
                mAccessToken = r.getString("fbFanPageAccessToken");
                fbAccessToken = mAccessToken;
                lvResult = true;
            }
        } catch (Exception e) {
            log.exception(e, "FacebookAccount:  loadAccount[%d] - EXCEPTION select", profileId);
        } finally {
            odbcAccess.Disconnect();
        }

        return lvResult;
    }

    /**
     * Publishes replyData to the feed of handleId with mAccessToken and version 2.3. A null handle
     * returns false without touching lastTwitterError. A publish failure stores its message there.
     */
    public boolean facebookPublish(Long tenantId, String handleId, String replyData) {
        LoggerI log = Log5jImp.getInstance();
        try {
            if (handleId == null) {
                log.error("FacebookAccount::facebookPublish  handleId is null  ");
                return false;
            }
            log.debug("FacebookAccount::facebookPublish  to handleId [%s]  ", handleId);

            FacebookClient facebookClient = new DefaultFacebookClient(mAccessToken, Version.VERSION_2_3);
            facebookClient.publish(handleId + "/feed", String.class, Parameter.with("message", replyData));

            log.debug("FacebookAccount::facebookPublish  to handleId [%s] SUCCESS", handleId);
            return true;
        } catch (Exception e) {
            log.exception(e, "FacebookAccount::facebookPublish  EXCEPTION");
            try {
                lastTwitterError = "Failed:  " + e.getMessage();
            } catch (Exception ex) {
            }
            log.debug("FacebookAccount::facebookPublish  reply ERROR");
            return false;
        }

    }

    /**
     * Delegates to FacebookMessage.sendMessage with mAccessToken. A false result stores a generic
     * failure text, and an exception stores its message.
     */
    public boolean sendDirectMessage(Long tenantId, String replyData, String handleId) {

        LoggerI log = Log5jImp.getInstance();
        try {
            log.debug("FacebookAccount:sendDirectMessage  handleId [%s]  ", handleId);

            FacebookMessage fbMessage = new FacebookMessage();
            if (fbMessage.sendMessage(mAccessToken, handleId, replyData)) {
                log.debug("FacebookAccount:sendDirectMessage  handleId [%s] SUCCESS ", handleId);
                return true;
            } else {
                lastTwitterError = "Failed: Unable to send message.";
                return false;
            }

        } catch (Exception e) {
            log.exception(e, "FacebookAccount:sendDirectMessage  EXCEPTION");
            try {
                lastTwitterError = "Failed:  " + e.getMessage();
            } catch (Exception ex) {
            }
            log.error("FacebookAccount:sendDirectMessage  reply ERROR");
            return false;
        }
    }

    /**
     * Dispatches on submitType. Type 0 returns true without contacting Facebook. Type 1 posts to
     * the feed of the handle parsed from URL. Type 2 replies either to a thread or as a comment.
     * Type 3 sends a direct message to the author's stored Facebook handle, and any other type
     * falls through to false. Only FacebookException is caught, so other runtime failures reach
     * the caller.
     */
    public boolean reply(Long tenantId, String URL, String replyData, int submitType, int mediaType, String socialItemId, String parentId, String authorId) {
        LoggerI log = Log5jImp.getInstance();
        try {
            if (parentId != null) {
                log.debug("FacebookAccount:  reply [%s] submitType[%d] mediaType[%d] socialItemId[%s] parentId[%s]", URL, submitType, mediaType, socialItemId, parentId);
            } else {
                log.debug("FacebookAccount:  reply [%s] submitType[%d] mediaType[%d] socialItemId[%s] ", URL, submitType, mediaType, socialItemId);
            }

            if (submitType == 0) {
                log.debug("Facebook:  SUCCESS just storing in Database for history");
                return true;
            } else if (submitType == 1) // POST
            {

                FacebookClient facebookClient = new DefaultFacebookClient(mAccessToken, Version.VERSION_2_3);

                log.debug("Facebook: POST MSG");

                // getHandleIDFromURL takes the text after "&id=" when present. Otherwise it uses
                // the fan page form or the first path segment, and without ".com/" the result is
                // null and the post is refused.
                String lvUserId = getHandleIDFromURL(URL);

                if (lvUserId != null) {
                    log.debug("Facebook: POST MSG  handle [%s]", lvUserId);
                    facebookClient.publish(lvUserId + "/feed", String.class, Parameter.with("message", replyData));

                    log.debug("Facebook:  POST MSG SUCCESS");
                    return true;
                } else {
                    log.error("Facebook: POST MSG ERROR not userId found in URL [%s]", URL);
                    return false;
                }
            } else if (submitType == 2) // REPLY
            {
                log.debug("Facebook: REPLY");
                // When mediaType is 47 the reply is published to a thread's messages edge built
                // from parentId. Every other media type is published as a comment on the item.
                if (mediaType == 47) {
                    FacebookClient facebookClient = new DefaultFacebookClient(fbAccessToken, Version.VERSION_2_3);

                    String lvThreadId = parentId;
                    try {
                        // The thread is tried as "t_mid." plus parentId first. Any exception moves
                        // on to "t_id." plus parentId, and any exception there repeats the same
                        // "t_id." thread once more.
                        lvThreadId = "t_mid." + parentId;
                        log.debug("Facebook: REPLY DIRECT MESSAGE threadId [%s]", lvThreadId);

                        facebookClient.publish(lvThreadId + "/messages", String.class, Parameter.with("message", replyData));

                        log.debug("Facebook: REPLY  DIRECT MESSAGE SUCCESS");
                        return true;
                    } catch (Exception e) {
                        try {
                            lvThreadId = "t_id." + parentId;
                            log.debug("Facebook: REPLY DIRECT MESSAGE threadId [%s]", lvThreadId);

                            facebookClient.publish(lvThreadId + "/messages", String.class, Parameter.with("message", replyData));
                            log.debug("Facebook: REPLY  DIRECT MESSAGE SUCCESS");
                            return true;
                        } catch (Exception ex) {
                            try {
                                log.debug("Facebook: REPLY DIRECT MESSAGE threadId [%s]", lvThreadId);

                                facebookClient.publish(lvThreadId + "/messages", String.class, Parameter.with("message", replyData));

                                log.debug("Facebook: REPLY  DIRECT MESSAGE SUCCESS");
                                return true;

                            } catch (FacebookException e1) {
                                try {
                                    lastTwitterError = "Failed:  " + e1.getMessage();
                                } catch (Exception eb1) {
                                }
                                // As a last try, a socialItemId starting with "m_mid" has its
                                // first character replaced by 't', so "m_mid.123" becomes
                                // "t_mid.123". A socialItemId without that prefix ends the chain
                                // with false.
                                if (socialItemId.startsWith("m_mid")) {
                                    lvThreadId = "t" + socialItemId.substring(1);
                                    try {
                                        log.debug("Facebook: REPLY DIRECT MESSAGE threadId [%s]", lvThreadId);

                                        facebookClient.publish(lvThreadId + "/messages", String.class, Parameter.with("message", replyData));

                                        log.debug("Facebook: REPLY  DIRECT MESSAGE SUCCESS");
                                        return true;
                                    } catch (FacebookException e2) {
                                        try {
                                            lastTwitterError = "Failed:  " + e2.getMessage();
                                        } catch (Exception eb) {
                                        }
                                        return false;
                                    }
                                }
                                return false;
                            }
                        }
                    }
                } else {
                    FacebookClient facebookClient = new DefaultFacebookClient(fbAccessToken, Version.VERSION_2_3);
                    // The item id is first taken from a "fbid=" query parameter, then from the fan
                    // URL form. If neither yields an id, no comment is published.
                    String lvItemId = getItemIDFromURL(URL);
                    if (lvItemId == null) {
                        lvItemId = getItemIDFromFanURL(URL);
                    }

                    if (lvItemId != null) {
                        log.debug("Facebook: REPLY to item [%s]", lvItemId);
                        facebookClient.publish(lvItemId + "/comments", String.class, Parameter.with("message", replyData));

                        log.debug("Facebook: REPLY");
                        return true;
                    } else {
                        log.error("Facebook: REPLY ERROR not itemId found in URL [%s]", URL);
                        return false;
                    }
                }
            } else if (submitType == 3) {
                log.debug("Facebook: DIRECT MSG");
                // The recipient is the handleId stored in authoraccounts for this author and type
                // "Facebook". No such row ends the call with a failure text.
                AuthorAccount authorAccount = getAuthorFacebookAccount(tenantId, authorId);
                if (authorAccount == null) {
                    lastTwitterError = "Failed: Unable to get author handle";
                    return false;
                }
                FacebookMessage fbMessage = new FacebookMessage();
                if (fbMessage.sendMessage(mAccessToken, authorAccount.getHandleId(), replyData)) {
                    return true;
                } else {
                    lastTwitterError = "Failed: Unable to send message.";
                    return false;
                }

            }
        } catch (FacebookException e) {
            log.exception(e, "FacebookAccount:  EXCEPTION");
            try {
                lastTwitterError = "Failed:  " + e.getMessage();
            } catch (Exception ex) {
            }
        }
        log.debug("FacebookAccount:  reply ERROR");

        return false;
    }

    /**
     * Returns the text after "fbid=", up to "&id=" when that follows or to the end otherwise. For
     * example, "?fbid=123&id=456" gives "123". A URL without "fbid=" gives null, and so does one
     * where "&id=" comes before it or a null URL, through the caught exception.
     */
    public static String getItemIDFromURL(String url) {
        String substr = null;
        try {
            int start = url.indexOf("fbid=");
            if (start < 0) {
                return null;
            }
            int end = url.indexOf("&id=");
            if (end < 0) {
                substr = url.substring(start + 5);
            } else {
                substr = url.substring(start + 5, end);
            }
        } catch (Exception e) {
            return null;
        }
        return substr;
    }

    /**
     * Returns the text after the first underscore anywhere in the URL, so a URL ending
     * ".com/123_789" gives "789". Without an underscore past position 0, the text after ".com/" is
     * returned, and without that, null.
     */
    public static String getItemIDFromFanURL(String url) {
        String substr = null;
        try {
            int start = url.indexOf("_");
            if (start <= 0) {
                start = url.indexOf(".com/");
                if (start <= 0) {
                    return null;
                }
                substr = url.substring(start + 5);
                return substr;
            }
            substr = url.substring(start + 1);
        } catch (Exception e) {
            return null;
        }
        return substr;
    }

    /**
     * Returns the text between ".com/" and the first underscore, so ".com/123_789" gives "123". No
     * ".com/", no underscore, or an underscore before ".com/" all give null.
     */
    public static String getHandleIDFromFanURL(String url) {
        String substr = null;
        try {
            int start = url.indexOf(".com/");
            if (start < 0) {
                return null;
            }
            int end = url.indexOf("_");
            if (end <= 0) {
                return null;
            }
            substr = url.substring(start + 5, end);

        } catch (Exception e) {
            return null;
        }
        return substr;
    }

    /**
     * With "&id=", the handle is the text after it. Without, the fan page form is tried first and
     * then the company form.
     */
    public static String getHandleIDFromURL(String url) {
        // For example, a URL ending "?story_fbid=1&id=456" gives "456". A null URL or one without
        // ".com/" gives null before any parsing.
        if (url == null) {
            return null;
        }

        String substr = null;
        try {
            int start = url.indexOf(".com/");
            if (start < 0) {
                return null;
            }

            int end = url.indexOf("&id=");
            if (end < 0) {
                substr = getHandleIDFromFanURL(url);
                if (substr == null) {
                    return getCompanyHandleIDFromURL(url);
                } else {
                    return substr;
                }
            }
            substr = url.substring(end + 4);

        } catch (Exception e) {
            return null;
        }
        return substr;
    }

    /**
     * Returns the first path segment after ".com/", so ".com/acme/posts/1" gives "acme". With no
     * further slash the whole remainder is returned, including any query string.
     */
    public static String getCompanyHandleIDFromURL(String url) {
        String substr = null;
        try {
            int start = url.indexOf(".com/");
            if (start < 0) {
                return null;
            }

            String lvTemp = url.substring(start + 5);

            int end = lvTemp.indexOf("/");
            if (end < 0) {
                substr = lvTemp;
            } else {
                substr = lvTemp.substring(0, end);
            }

        } catch (Exception e) {
            return null;
        }
        return substr;
    }

    /**
     * Reads the stream line by line and ends every line with "\n", so carriage returns are dropped
     * and non-empty output always ends in a newline. The platform default charset is used. The
     * stream is closed in every case, and a read error returns the text read so far.
     */
    public String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Static form of loadAccount's query. It returns the profile's fan page token, or null when
     * the driver, connection or row is missing or the query fails.
     */
    static public String getAccessTokenFromProfile(Long tenantId, Long profileId) {
        LoggerI log = Log5jImp.getInstance();
        log.debug("FacebookAccount:  getAccessTokenFromProfile [%s]", profileId);
        try {
            Class.forName("com.mysql.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            log.exception(e, "FacebookAccount:  getAccessTokenFromProfile- EXCEPTION drive name");
            return null;
        }
        ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
        if (odbcAccess == null) {
            return null;
        }

        try {
            odbcAccess.CreatePrepareStatement("SELECT fbFanPageAccessToken FROM profiles WHERE id = ?");
            odbcAccess.SetField(1, profileId);
            ResultSet r = odbcAccess.Select();
            if (!r.next()) {
                return null;
            }

            return r.getString("fbFanPageAccessToken");

        } catch (Exception e) {
            log.exception(e, "FacebookAccount:  loadAccount[%d] - EXCEPTION select", profileId);
        } finally {
            odbcAccess.Disconnect();
        }
        return null;
    }

    /**
     * Writes lastTime into the profile's fbLastDirectMessage column on a write connection.
     * Failures are logged only, so the caller cannot tell whether the value was stored.
     */
    static public void updateLastDirectMessageReceived(Long tenantId, Long profileId, Long lastTime) {
        LoggerI log = Log5jImp.getInstance();
        log.debug("DirectFacebook::updateLastDirectMessageReceived");
        try {
            Class.forName("com.mysql.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            log.exception(e, "DirectFacebook::updateLastDirectMessageReceived- EXCEPTION drive name");
            return;
        }
        ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
        if (odbcAccess == null) {
            return;
        }

        try {
            String lvQuery = "UPDATE profiles SET fbLastDirectMessage = ?  WHERE id = ?";
            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1, lastTime);
            odbcAccess.SetField(2, profileId);
            odbcAccess.InsertUpdate();
        } catch (Exception e) {
            log.exception(e, "DirectFacebook::updateLastDirectMessageReceived- EXCEPTION select");
        } finally {
            odbcAccess.Disconnect();
        }
    }

    /**
     * Looks up the authoraccounts row with this tenant, id and type "Facebook", where the user
     * column is read as the handle id. It returns null for a null author id, no row or any
     * failure. reply's submitType 3 sends to the handle id returned here.
     */
    static public AuthorAccount getAuthorFacebookAccount(Long tenantId, String authorId) {
        LoggerI log = Log5jImp.getInstance();
        if (authorId == null) {
            return null;
        }
        log.debug("AuthorAccount::getAuthorFacebookAccount [%s]", authorId);
        try {
            Class.forName("com.mysql.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            log.exception(e, " AuthorAccount::getAuthorFacebookAccount - EXCEPTION drive name");
            return null;
        }
        ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
        if (odbcAccess == null) {
            return null;
        }
        try {
            String lvQuery = "SELECT id,type,user as handleId,fullname as handleName,imageURL,profileURL,relation FROM authoraccounts WHERE tenantId = ? and id = ? and type = ?";
            log.debug("AuthorAccount::getAccountsOfAuthor getAccounts query [%s] ", lvQuery);
            odbcAccess.CreatePrepareStatement(lvQuery);

            odbcAccess.SetField(1, tenantId);
            odbcAccess.SetField(2, authorId);
            odbcAccess.SetField(3, "Facebook");
            ResultSet r = odbcAccess.Select();
            if (!r.next()) {
                return null;
            }

            AuthorAccount lvAccount = new AuthorAccount();
            lvAccount.setAuthorId(authorId);
            lvAccount.setType(r.getString("type"));
            lvAccount.setHandleId(r.getString("handleId"));
            lvAccount.setHandleName(r.getString("handleName"));
            lvAccount.setImageURL(r.getString("imageURL"));
            lvAccount.setProfileURL(r.getString("profileURL"));
            lvAccount.setRelation(r.getInt("relation"));
            return lvAccount;
        } catch (Exception e) {
            log.exception(e, "AuthorAccount::getAccountsOfAuthor - EXCEPTION select");
        } finally {
            odbcAccess.Disconnect();
        }
        return null;
    }

    /**
     * Asks AuthorAccount.authorAccountExistsInDB for a person matching the handle id and name. The
     * type argument is not part of the lookup. The handlers here pass an empty name, and any
     * exception gives null.
     */
    public static String getPersonId(Long tenantId, String handleId, String handleName, String type) {
        try {
            String personId = AuthorAccount.authorAccountExistsInDB(tenantId, handleId, handleName);
            if (personId != null) {
                return personId;
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Converts days to seconds, for example 1 day to 86400, then finds the agent who worked this
     * person within that window. The agent is returned only while it still has a recent login. The
     * product is computed in int before widening, so day counts above 24855 overflow. Any failure
     * gives null.
     */
    public static AgentData getAgentIdOfThreadWithPerson(Long tenantId, String personId, int historyTimeInDays) {
        try {


            long historicalInSeconds = historyTimeInDays * 86400;
            AgentData lvAgentData = Author.getWorkedByIdForAuthor(tenantId, personId, historicalInSeconds);
            if (lvAgentData == null) {
                return null;
            }
            if (!agentActiveSession(tenantId, lvAgentData.getAgentId())) {
                return null;
            }
            return lvAgentData;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns true when activelogins holds a row for this tenant and agent created within the last
     * 24 hours. A null agent, a missing driver or connection, or a failed query gives false, and
     * the connection is closed in the finally block even on the true path.
     */
    private static boolean agentActiveSession(Long tenantId, Long agentId) {
        LoggerI log = Log5jImp.getInstance();
        if (agentId == null) {
            return false;
        }
        log.debug("");
        log.debug("AuthorAccount::checking active session for agent [%s]", agentId);
        log.debug("");
        try {
            Class.forName("com.mysql.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            log.exception(e, " AuthorAccount::agentActiveSession - EXCEPTION drive name");
            return false;
        }
        ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
        if (odbcAccess == null) {
            return false;
        }
        try {
            // creationTime is compared in epoch seconds. The cutoff is now minus 86400, so a login
            // exactly 24 hours old no longer counts.
            long lvTime = System.currentTimeMillis() / 1000;
            lvTime = lvTime - 86400;  //last 24hours

            try {
                String lvQuery = "SELECT * FROM activelogins WHERE tenantId = ? AND userId = ? AND creationTime > ? ";
                log.debug("AuthorAccount::getAccountsOfAuthor getAccounts query [%s] ", lvQuery);
                odbcAccess.CreatePrepareStatement(lvQuery);

                odbcAccess.SetField(1, tenantId);
                odbcAccess.SetField(2, agentId);
                odbcAccess.SetField(3, lvTime);
                ResultSet r = odbcAccess.Select();
                if (r.next()) {
                    return true;
                }
            } catch (Exception e) {
                log.exception(e, "AuthorAccount::getAccountsOfAuthor - EXCEPTION select");
            }
        } finally {
            odbcAccess.Disconnect();
        }
        log.debug("");
        log.debug(" No session for this agent in the last day ");
        log.debug("");
        return false;
    }
}
