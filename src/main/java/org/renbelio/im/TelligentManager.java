/*
 * Sends agent responses to a remote community site through its REST API and reports each outcome
 * as a boolean. submit chooses an operation by submit type. The profile-level routines postData,
 * reply, replyVersion6, postDirectMessageThread and replyDirectMessage each build a fresh
 * TelligentProfileData and load profile data and then user data. From that object they take the
 * user key, the site URL and the container details. Those routines then call either the HTTP
 * helpers in this class or TelligentRepliesUtility. Each HTTP helper builds a URL under
 * api.ashx/v2 and sends one POST with the key in a Rest-User-Token header, using a
 * DefaultHttpClient that is shut down afterward, so calls share no state.
 */
package org.renbelio.im;

import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;
import com.telligentreplies.pro.TelligentRepliesUtility;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

/**
 * Holds only static methods and no fields, so callers need no instance and separate calls share
 * nothing.
 */
public class TelligentManager {


	
	/**
	 * This function implements the submit routines: monitor, post, reply and direct message submits. 
	 * @param agent
	 * @param submitType
	 * @param itemId
	 * @param responseMsg
	 * @param mediaType the media type from the inbound system. 
	 * @param containerId
	 * @param title
	 * @param parentId
	 * @param authorHandle
	 * @return
	 */
	static public boolean submit (Agent agent, int submitType, Long profileId,  String itemId, 
			                      String responseMsg, int mediaType, String containerId, String title, 
			                      String parentId, String authorHandle) {
		
		LoggerI log = Log5jImp.getInstance();
		
		// The debug line records the inputs before dispatch, which is the only trace of submit
		// types 0 and 2 because those branches log nothing else.
		log.debug("Agent[%s]:  TelligentManager::submit itemId[%s] submit type [%d] containerId [%s] title[%s] authorHandle[%s]", 
				agent.getEmail(), itemId, submitType, containerId, title, authorHandle);
		
		// Type 0 is the monitor case from the javadoc. Nothing is sent and the call reports
		// success, so a true result here does not mean anything reached the site.
		if (submitType == 0) {
			return true;
		} else if (submitType == 1) {
			log.error("Agent[%s]:  TelligentManager::submit itemId[%s] submit type [%d] SUBMIT TYPE POST", 
					 agent.getEmail(), itemId, submitType);
			// The post path receives title, responseMsg, mediaType and containerId. itemId,
			// parentId and authorHandle are not passed on.
			return TelligentManager.postData(agent, profileId, title, responseMsg, mediaType, containerId);
			
		} else if (submitType == 2) {
			
			// Version 6 agents go to replyVersion6, which derives a thread id from itemId, so
			// parentId is ignored on this branch.
			if (agent.getTelligentVersion() == 6)
				return TelligentManager.replyVersion6(agent, profileId, itemId, responseMsg, mediaType);
			else {
				//ReplyId's are the preferred method of reply
				//if only if they are not available fall back on
				//itemId
				if ((parentId != null) && (parentId.length() > 6) ) {
					
					// parentId is used only when it is non-null and longer than six characters.
					// For example, "1234567" (seven characters) is used, while "123456" or null
					// falls back to itemId.
					return TelligentManager.reply(agent, profileId, parentId, responseMsg, mediaType);
				} else
					return TelligentManager.reply(agent, profileId, itemId, responseMsg, mediaType);
			}
			
		} else if (submitType == 3) {
		    log.error("Agent[%s]: TelligentManager::submit itemId[%s] submit type [%d] SUBMIT TYPE DIRECT MESSAGE", 
			                  agent.getEmail(), itemId, submitType);
			// Only the direct message path uses authorHandle, which becomes the recipient
			// username. title is passed, but postDirectMessageThread sends a fixed subject
			// instead.
			return TelligentManager.postDirectMessageThread (agent, profileId,  title, responseMsg, authorHandle);
		} else {
			log.error("Agent[%s]: ERROR TelligentManager::submit itemId[%s] submit type [%d] SUBMIT TYPE NOT SUPPORTED", 
	                 agent.getEmail(), itemId, submitType);
			// Any other type, including negative values, is rejected without loading profile data
			// or contacting the site.
			return false;
		}
	} 
	
/**
 * 
 * @param agent
 * @param profileId
 * @param title
 * @param responseMsg
 * @param mediaType
 * @param containerId
 * @param itemId
 * @return
 */
	
	static public boolean replyDirectMessage (Agent agent, Long profileId, String title, 
                                              String responseMsg, int mediaType, String containerId,
                                              String itemId) {
		
		
		// Loads profile data and then user data, returning false if either load fails. The guarded
		// block that follows sends nothing, so every path through this method ends in false,
		// including when both loads succeed.
		LoggerI log = Log5jImp.getInstance();
	    log.debug("Agent[%s]:  TelligentManager::directMessage title[%s] responseMsg[%s] conversationId[%s]", agent.getEmail(), title, responseMsg,itemId);
		
		// Built fresh per call, so profile and user data are reloaded on every submission and
		// nothing carries over between calls.
		TelligentProfileData  telligentData = new TelligentProfileData();
		if (!telligentData.loadProfileData(agent, profileId)) {
			 log.error("Agent[%s]:  TelligentManager::directMessage ERROR:  UNABLE TO LOAD PROFILE DATA", 
					          agent.getEmail());
			 return false;
		}
		
		//Every profile has a user data. Go get it and load it
		if (!telligentData.loadUserData(agent)) {
			log.error("Agent[%s]:  TelligentManager::directMessage ERROR:  UNABLE TO LOAD USER DATA", 
			          agent.getEmail());
			return false;
		}
		
		 try {
	           
              if ((telligentData.getTelligentUsername() != null) &&
	           	       (telligentData.getTelligentUserKey() != null) &&
	           	       (telligentData.getTelligentURL() != null)) {
	                  //nothing is sent from here
	                	}
	            } catch (Exception e) {
	           	  // This catch only wraps getter calls, since no request is made in the try block.
	           	  log.exception(e, "Agent[%s]:  TelligentManager::directMessage- EXCEPTION API to telligent", 
		           		 agent.getEmail());
	          }

	     return false;
	}	

/**
 * Post a new conversation
 * @param agent
 * @param profileId
 * @param title
 * @param responseMsg
 * @param authorName
 * @return
 */
	static public boolean postDirectMessageThread (Agent agent, Long profileId, String title, 
			String responseMsg, String authorName) {
// Creates a new conversation addressed to authorName, using the profile's user key and site URL.
LoggerI log = Log5jImp.getInstance();
		
		log.debug("Agent[%s]:  TelligentManager::postDirectMessage title[%s] responseMsg[%s]", agent.getEmail(), title, responseMsg);
			
		TelligentProfileData  telligentData = new TelligentProfileData();
		if (!telligentData.loadProfileData(agent, profileId)) {
			 log.error("Agent[%s]:  TelligentManager::postDirectMessage ERROR:  UNABLE TO LOAD PROFILE DATA", 
					          agent.getEmail());
			 return false;
		}
		
		//Every profile has a user data. Go get it and load it
		if (!telligentData.loadUserData(agent)) {
			log.error("Agent[%s]:  TelligentManager::postDirectMessage ERROR:  UNABLE TO LOAD USER DATA", 
			          agent.getEmail());
			return false;
		}
		
		 try {

		           // Needs only the user key and the URL, not the username. If either is null, no
		           // request is made and the method falls through to false.
		           if ((telligentData.getTelligentUserKey() != null) &&
		           	       (telligentData.getTelligentURL() != null)) {
		               // The subject is always the literal "New Message:" and the title parameter
		               // is not sent. Exceptions thrown by createDirectMessageToUser, such as a
		               // null URL, are caught below.
		               return TelligentManager.createDirectMessageToUser(telligentData.getTelligentURL(),
		            		                          telligentData.getTelligentUserKey(),
		            		                          authorName, "New Message:", responseMsg);
		                	}
		            
		        
		            } catch (Exception e) {
		           	  log.exception(e, "Agent[%s]:  TelligentManager::postDirectMessageThread- EXCEPTION API to telligent", 
			           		 agent.getEmail());
		          }

		     return false;

			
	}
	/**
	 * Creates a new forum thread, blog post or wiki page in the container matched to mediaType,
	 * choosing the API by the container's type name.
	 */
	static public boolean postData(Agent agent, Long profileId, String title, 
			                       String responseMsg, int mediaType, String containerId) {
		LoggerI log = Log5jImp.getInstance();
		
		log.debug("Agent[%s]:  TelligentManager::posData title[%s] responseMsg[%s]", agent.getEmail(), title, responseMsg);
			
		TelligentProfileData  telligentData = new TelligentProfileData();
		if (!telligentData.loadProfileData(agent, profileId)) {
			 log.error("Agent[%s]:  TelligentManager::postData ERROR:  UNABLE TO LOAD PROFILE DATA", 
					          agent.getEmail());
			 return false;
		}
		
		//Every profile has a user data. Go get it and load it
		if (!telligentData.loadUserData(agent)) {
			log.error("Agent[%s]:  TelligentManager::postData ERROR:  UNABLE TO LOAD USER DATA", 
			          agent.getEmail());
			return false;
		}
		
		//Now get the containerId corresponding to the media item
		telligentData.getContainerIdFromLocalId (mediaType, agent.getTenantId());
	
		
		// getContainerIdFromLocalId runs just before the container type and id getters are read
		// here, and its return value is not checked. If the container type is still null, nothing
		// is sent and false is returned.
		try {

           if ((telligentData.getTelligentUserKey() != null) &&
           	       (telligentData.getTelligentURL() != null) &&
           	       (telligentData.getContainerType() != null)) {
            
           	    // Type names are compared ignoring case, so "forums" or "FORUMS" also route to the
           	    // direct HTTP forum post in this class.
           	    if (telligentData.getContainerType().equalsIgnoreCase("Forums")) {
           	    	return tellgentPostNewForum (telligentData.getTelligentUserKey(),
           	    			                     telligentData.getTelligentURL(),
           	    			                     telligentData.getContainerId(), title, responseMsg);
           	    	
           	    } else {
           	    	//If it's not a forum it's either a blog or a wiki
           	    	
           	    	TelligentRepliesUtility telligentRepliesUtility = new TelligentRepliesUtility();
           	    	
           	    	// Blogs and wikis go through TelligentRepliesUtility, with an empty string as
           	    	// the first argument in both calls.
           	    	if (telligentData.getContainerType().equalsIgnoreCase("Blogs")) {
           	    		return telligentRepliesUtility.postNewBlog("",
		                                                            telligentData.getTelligentUserKey(),
	                                                                telligentData.getTelligentURL(),
	                                                                telligentData.getContainerId(), title, responseMsg);
           	    	
       	    	  } else if (telligentData.getContainerType().equalsIgnoreCase("Wikis")) {
       	    		  // A container type other than Forums, Blogs or Wikis matches no branch and
       	    		  // reaches the final return false without any request.
       	    		  return telligentRepliesUtility.postNewWiki("",
	                                                              telligentData.getTelligentUserKey(),
                                                                  telligentData.getTelligentURL(),
                                                                  telligentData.getContainerId(), title, responseMsg);
       	    	  }
           	    }
            
           }
            } catch (Exception e) {
           	 log.exception(e, "Agent[%s]:  TelligentManager::postData- EXCEPTION API to telligent", 
	           		 agent.getEmail());
          }

     // Reached when a required field is null, when the container type is unrecognised, or after a
     // logged exception.
     return false;
	}
	
	

	/**
	 * 
	 * @param agent
	 * @param profileId
	 * @param itemId
	 * @param responseMsg
	 * @param mediaType
	 * @return
	 */
	static public boolean reply(Agent agent, Long profileId, String itemId, String responseMsg, int mediaType) {
		
		// Replies to an existing item for agents that are not on version 6. Both reply APIs used
		// here take the profile's username.
		LoggerI log = Log5jImp.getInstance();
		
		log.debug("Agent[%s]:  TelligentManager::reply itemId[%s] responseMsg[%s] mediaType[%d] ",
				   agent.getEmail(), itemId, responseMsg, mediaType);
		
		TelligentProfileData  telligentData = new TelligentProfileData();
		if (!telligentData.loadProfileData(agent, profileId)) {
			 log.error("Agent[%s]:  TelligentManager::reply ERROR:  UNABLE TO LOAD PROFILE DATA", 
					          agent.getEmail());
			 return false;
		}
		
		//Every profile has a user data. Go get it and load it
		if (!telligentData.loadUserData(agent)) {
			log.error("Agent[%s]:  TelligentManager::reply ERROR:  UNABLE TO LOAD USER DATA", 
			          agent.getEmail());
			return false;
		}
		
	
		try {
           
           // Unlike postDirectMessageThread and replyVersion6, this path also requires a non-null
           // username. If it is missing, nothing is sent and the result is false.
           if ((telligentData.getTelligentUsername() != null) &&
        	       (telligentData.getTelligentUserKey() != null) &&
        	       (telligentData.getTelligentURL() != null)) {
                
           	  TelligentRepliesUtility telligentRepliesUtility = new TelligentRepliesUtility();
           	  
           	  //The difference here is that we have a special API for replying to forums
           	  //vs replying to the other items. Forums are slightly different
        	  
           	 if (mediaType == 44) {
           		// Media type 44 uses the forum reply API, which additionally takes the profile's
           		// group id and the agent's tenant id. Every other media type uses the generic item
           		// reply.
           		return telligentRepliesUtility.replyToForum(telligentData.getTelligentUserKey(),
        	    			                                telligentData.getTelligentURL(),
        	    			                                telligentData.getTelligentUsername(), 
        	    			                                telligentData.getGroupId(),
        	    			                                itemId, responseMsg, agent.getTenantId());
        	    	
           	 } else {
        	    	// The generic reply takes an empty string first, then the key, URL, username,
        	    	// item id and message, without a group or tenant.
        	    	return telligentRepliesUtility.replyToItem("",
                                                                telligentData.getTelligentUserKey(),
                                                                telligentData.getTelligentURL(), 
                                                                telligentData.getTelligentUsername(), itemId, responseMsg);
           	   
           	 }
           }
            } catch (Exception e) {
           	  log.exception(e, "Agent[%s]:  TelligentManager::replyVersion6 - EXCEPTION", 
	           		 agent.getEmail());
          }

     return false;
	}
	
	
/**
 * Version 6 reply that resolves a forum thread id from itemId and posts the reply over HTTP
 * through telligentReplyToForumV6.
 */
static public boolean replyVersion6(Agent agent, Long profileId, String itemId, String responseMsg, int mediaType) {
		LoggerI log = Log5jImp.getInstance();
		
		log.debug("Agent[%s]:  TelligentManager::replyVersion6 itemId[%s] responseMsg[%s] mediaType[%d] ",
				   agent.getEmail(), itemId, responseMsg, mediaType);
		
		// Checked before any profile loading, so an itemId that yields no thread id fails fast
		// without loading profile or user data.
		String lvThreadId = Utilities.getTelligentThreadId(itemId);
		if (lvThreadId == null) {
			log.error("Agent[%s]:  TelligentManager::replyVersion6 No threadId found", 
			          agent.getEmail());
			return false;
		}
		
		TelligentProfileData  telligentData = new TelligentProfileData();
		if (!telligentData.loadProfileData(agent, profileId)) {
			 log.error("Agent[%s]:  TelligentManager::replyVersion6 ERROR:  UNABLE TO LOAD PROFILE DATA", 
					          agent.getEmail());
			 return false;
		}
		
		//Every profile has a user data. Go get it and load it
		if (!telligentData.loadUserData(agent)) {
			log.error("Agent[%s]:  TelligentManager::postData ERROR:  UNABLE TO LOAD USER DATA", 
			          agent.getEmail());
			return false;
		}

		try {

           // The username is not required on this path, only the key and the URL.
           if ((telligentData.getTelligentUserKey() != null) &&
           	       (telligentData.getTelligentURL() != null)) {
            
           	 // Only media type 44 is handled. For any other media type no request is sent and the
           	 // method ends in false.
           	 if (mediaType == 44) {
           		return telligentReplyToForumV6(telligentData.getTelligentUserKey(),
                                                                          telligentData.getTelligentURL(),
                                                                          lvThreadId,
                                                                          responseMsg);
        	    	
           	 }

            
           }
            } catch (Exception e) {
           	 log.exception(e, "Agent[%s]:  TelligentManager::reply - EXCEPTION", 
	           		 agent.getEmail());
          }

     return false;
	}
	
/**
 * 
 * @param apiKey
 * @param siteUrl
 * @param forumThreadId
 * @param messageBody
 * @return
 */
	
public static boolean telligentReplyToForumV6(String apiKey, String siteUrl, 
		                                       String forumThreadId, String messageBody) {
		
          LoggerI log = Log5jImp.getInstance();
		
		  // A new client per call, shut down in the finally block, so connections are not reused
		  // between calls.
		  DefaultHttpClient clientSend = new DefaultHttpClient();
		
		  try {
		
			  log.debug("telligentReplyToForumV6::", new Object[] {});
                  
			  //make sure what we have ends with "/"
			  if (siteUrl.lastIndexOf("/") != (siteUrl.length()-1))
				  siteUrl = siteUrl + "/";
			  String url = siteUrl + "api.ashx/v2/forums/threads/" +
				            forumThreadId + "/replies.json";
                  
             log.debug("telligentReplyToForumV6::replyURL: %s", url);
			
			HttpPost httpRequestSend = new HttpPost(url); 
			List<NameValuePair> params = new ArrayList<NameValuePair>(1);
			params.add(new BasicNameValuePair("Body", messageBody));
			
			// The message travels as a single form-encoded Body field in UTF-8, so non-ASCII text
			// is kept intact.
			httpRequestSend.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			
			// Add the header here
			httpRequestSend.addHeader("Rest-User-Token", apiKey);
			
			// The API key travels only in the Rest-User-Token header set above, never in the form
			// or the URL.
			HttpResponse responseSend = clientSend.execute(httpRequestSend);
			
			log.debug("telligentReplyToForumV6::response statusline: %s ",
					   responseSend.getStatusLine().toString());
			
		     // Only status 200 counts as success. Any other code, including 201 or another 2xx,
		     // returns false without logging an error.
		     if (responseSend.getStatusLine().getStatusCode() != HttpStatus.SC_OK) 
					return false;
				else
					return true;
		
	    }catch (Exception e) {
		
			// Also catches a null siteUrl, because the slash check inside the try throws
			// NullPointerException and is turned into false here.
			log.exception(e, "EXCEPTION:: telligentReplyToForumV6::", new Object[]{});
			return false;
		}
		 finally{
			// Runs on both the success and exception paths, releasing the connections of this
			// call's client.
			clientSend.getConnectionManager().shutdown();
		}
		
		
	}

/**
 * Post a new thread to the telligent forum 
 * @param profileApiKey
 * @param siteUrl
 * @param forumId
 * @param title
 * @param body
 * @return
 */
     static public boolean tellgentPostNewForum(String profileApiKey, 
    		                                    String siteUrl, 
    		                                    String forumId, 
    		                                    String title,  
    		                                    String body)  {
    	 
         LoggerI log = Log5jImp.getInstance();		
 		
 		 // Posts a new thread with its own client, which is closed in the finally block.
 		 DefaultHttpClient client = new DefaultHttpClient();
 		
 		 try {
 			
 			 //make sure what we have ends with "/"
 			 if (siteUrl.lastIndexOf("/") != (siteUrl.length()-1))
 				 siteUrl = siteUrl + "/";
 			 String url = siteUrl + "api.ashx/v2/forums/" + forumId + "/threads.json" ;
 		     log.debug("tellgentPostNewForum:: URL %s ",url);
 		   
 			HttpPost httpRequest = new HttpPost(url); 
 			
 			List<NameValuePair> params = new ArrayList<NameValuePair>(2);
 			params.add(new BasicNameValuePair("Subject", title));
 			params.add(new BasicNameValuePair("Body", body));
 			
 			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
 			
 			// Add the header here
 			httpRequest.addHeader("Rest-User-Token", profileApiKey);
 			
 			HttpResponse response = client.execute(httpRequest);
 			
 			log.debug("tellgentPostNewForum::response: %s ", response.getStatusLine().toString());
 			
 			// Success means exactly status 200, the same rule as the other helpers.
 			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) 
 					return false;
 			else	
 		    return true;
 			
 		}catch (Exception e) {
 			
 			log.exception(e, "Exception in Funcion", new Object[]{});	
 			return false;
 		}
 		 finally{
 			client.getConnectionManager().shutdown();
 		}
 		
    	 
     }
	
     /**
      * 
      * @param siteUrl
      * @param profileApiKey
      * @param conversationId
      * @param messageId
      * @return
      */
     static public boolean deleteDirectMessage(String siteUrl, String profileApiKey,
    		                                   String conversationId, String messageId) 
     {
    	 
    	 LoggerI log = Log5jImp.getInstance();	
  		// Deletes one message inside a conversation, identified by both ids in the URL.
  		DefaultHttpClient client = new DefaultHttpClient();
  			
  		 try {
  			 	 log.debug("TelligentManager::deleteDirectMessage()");
 			 //make sure what we have ends with "/"
  			 	 int lastIndex = siteUrl.lastIndexOf("/");
  			 	 if (lastIndex != (siteUrl.length()-1))
  			 		siteUrl = siteUrl + "/";
  			 	
                 // With conversation 5 and message 9, the URL is the base plus
                 // api.ashx/v2/conversations/5/messages/9.json.
                 String url = siteUrl + "api.ashx/v2/conversations/" + 
                                        conversationId + 
                                        "/messages/" + messageId + ".json";
                  
                 log.debug("TelligentManager::deleteDirectMessage() url: %s", url);
  			 
  			// No entity is set, so the POST has an empty body, and the Rest-Method header below
  			// carries the intended DELETE.
  			HttpPost httpRequest = new HttpPost(url); 
  			
  			// Add the header here
  			httpRequest.addHeader("Rest-User-Token", profileApiKey);
  			
  			//This must be a delete request
  			httpRequest.addHeader("Rest-Method", "DELETE");

  			HttpResponse response = client.execute(httpRequest);
  			
  			log.debug("TelligentManager::deleteDirectMessage response: %s ", response.getStatusLine().toString());
  			
  			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) 
  					return false;
  			else
  		    return true;
  			
  		}catch (Exception e) {
  			
  			log.exception(e, "EXCEPTION TelligentManager::deleteDirectMessage()", new Object[]{});	
  			return false;
  		}
  		 finally{
  			 client.getConnectionManager().shutdown();
  		}
  		    	 
     }

     /**
      * 
      * @param siteUrl
      * @param profileApiKey
      * @param conversationId
      * @return
      */
     static public boolean deleteConversation (String siteUrl, String profileApiKey,
    		                                   String conversationId) {
    	 
    	 
    	 LoggerI log = Log5jImp.getInstance();	
   		// Deletes a whole conversation, using the same empty-body POST with a Rest-Method header
   		// as deleteDirectMessage.
   		DefaultHttpClient client = new DefaultHttpClient();
   			
   		 try {
   			 
   			 	 log.debug("TelligentManager::deleteConversation()");
                  //make sure what we have ends with "/"
                 int lastIndex = siteUrl.lastIndexOf("/");
   			 	 if (lastIndex != (siteUrl.length()-1))
   			 		siteUrl = siteUrl + "/";
   			 	
                 // With conversation 5 the URL is the base plus api.ashx/v2/conversations/5.json,
                 // with no messages segment.
                 String url = siteUrl + "api.ashx/v2/conversations/" + 
                                        conversationId +  ".json";
                  
                 log.debug("TelligentManager::deleteConversation() url: %s", url);
  			 
   			HttpPost httpRequest = new HttpPost(url); 
   			
   			//This must be a delete request
   			httpRequest.addHeader("Rest-Method", "DELETE");
   			
   			// Add the header here
   			httpRequest.addHeader("Rest-User-Token", profileApiKey);
   			
   			HttpResponse response = client.execute(httpRequest);
   			
   			log.debug("TelligentManager::deleteConversation() response: %s ", response.getStatusLine().toString());
   			
   			// A status other than 200 returns false, so the caller cannot tell a missing
   			// conversation from any other refusal.
   			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) 
  					return false;
  			else	
  		    return true;
   			
   		}catch (Exception e) {
   			
   			log.exception(e, "EXCEPTION::  TelligentManager::deleteConversation()", new Object[]{});	
   			return false;
   		}
   		 finally{
   			client.getConnectionManager().shutdown();
   		}
   		    	 
   		 
   		 
    	 
     }
     
     
     /**
      * 
      * @param siteUrl
      * @param profileApiKey
      * @param conversationId
      * @param body
      * @return
      */
     static public boolean replyToDirectMessage (String siteUrl,
    		                                     String profileApiKey,
                                                 String conversationId,
                                                 String body ) {
    	 
    	 LoggerI log = Log5jImp.getInstance();		
  		
  		 // Adds a message to an existing conversation rather than starting a new one.
  		 DefaultHttpClient client = new DefaultHttpClient();
  		
  		 try {
  			
  			 log.debug("TelligentManager::replyToDirectMessage()");
                   //make sure what we have ends with "/"
            int lastIndex = siteUrl.lastIndexOf("/");
  			// Logs the raw URL, the index of its last "/" and its length, which shows whether a
  			// slash will be appended.
  			log.debug("url: " + siteUrl + " last index of '/' " + lastIndex + " size " + siteUrl.length());
  			if (lastIndex != (siteUrl.length()-1))
  				siteUrl = siteUrl + "/";
                  
   	       // With conversation 5 the URL is the base plus
   	       // api.ashx/v2/conversations/5/messages.json, and the reply goes in the Body form field.
   	       String url = siteUrl + "api.ashx/v2/conversations/" + conversationId + "/messages.json";
                 
   	       log.debug("TelligentManager::replyToDirectMessage() url: %s", url);
            
  			 HttpPost httpRequest = new HttpPost(url); 
  			
  			 List<NameValuePair> params = new ArrayList<NameValuePair>(1);
  			 params.add(new BasicNameValuePair("Body", body));
  			
  			 httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
  			
  			// Add the header here
  			httpRequest.addHeader("Rest-User-Token", profileApiKey);
  			
  			HttpResponse response = client.execute(httpRequest);
  			
  			log.debug("TelligentManager::replyToDirectMessage() response: %s ", response.getStatusLine().toString());
  			
  			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) 
  					return false;
  			else	
  		    return true;
  			
  		}catch (Exception e) {
  			
  			log.exception(e, "EXCEPTION:: TelligentManager::replyToDirectMessage()", new Object[]{});
  			return false;
  		}
  		 finally{
  			client.getConnectionManager().shutdown();
  		}

    	 
     }
     
/**
 * 
 * @param siteUrl
 * @param profileApiKey
 * @param userName
 * @param title
 * @param body
 */
     
     static public boolean createDirectMessageToUser(String siteUrl, String profileApiKey,
    		                                         String userName, String title, String body) 
     {
    	 // Starts a new conversation with a subject, a body and a recipient username.
    	 LoggerI log = Log5jImp.getInstance();		
    		
    	 log.debug("TelligentManager:: createDirectMessageToUser()");
         //make sure what we have ends with "/"
         int lastIndex = siteUrl.lastIndexOf("/");
    	 log.debug("url: " + siteUrl + " last index of '/' " + lastIndex + " size " + siteUrl.length());
    	 // Unlike the other helpers, the slash check and URL building happen before the try. A
    	 // null siteUrl therefore throws NullPointerException to the caller instead of returning
    	 // false.
    	 if (lastIndex != (siteUrl.length()-1))
    		siteUrl = siteUrl + "/";
            
    	 String url = siteUrl + "api.ashx/v2/conversations.json";
           
    	      log.debug("TelligentManager:: createDirectMessageToUser() url: %s", url);
  		
  		 DefaultHttpClient client = new DefaultHttpClient();
  		
  		 try {
  			 
  			HttpPost httpRequest = new HttpPost(url); 
  			
  			// Three form fields are sent: Subject, Body, and Usernames, which carries the
  			// recipient name passed in as userName.
  			List<NameValuePair> params = new ArrayList<NameValuePair>(3);
  			params.add(new BasicNameValuePair("Subject", title));
  			params.add(new BasicNameValuePair("Body", body));
  			params.add(new BasicNameValuePair("Usernames", userName));
  			
  			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
  			
  			// Add the header here
  			httpRequest.addHeader("Rest-User-Token", profileApiKey);
  			
  			HttpResponse response = client.execute(httpRequest);
  			
  			log.debug("TelligentManager:: createDirectMessageToUser() %s ", response.getStatusLine().toString());
  			
  			// Only status 200 counts as created. Any other response returns false after its status
  			// line is logged at debug level.
  			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) 
  					return false;
  			else
  		    return true;
  			
  		}catch (Exception e) {
  			
  			log.exception(e, "EXCEPTION:: TelligentManager:: createDirectMessageToUser()", new Object[]{});	
  			return false;
  		}
  		 finally{
  			// Shuts down this call's client whether the request succeeded, failed or threw.
  			client.getConnectionManager().shutdown();
  		}
    	 
    	 
     }
     
     
    	
}
