/*
 * Dispatches incoming distributor JSON messages by their msgType to handlers that lock, offer,
 * assign or refuse items for agents, resync agent statuses, or pass RightNow chat events to
 * HandleChatMessages. Handlers reply to the distributor through Messaging and notify agents
 * through Agents. They also keep AutoPushBack's queue and tracking current for each item that is
 * locked, assigned or refused. Each handler wraps its work in its own catch and logs failures
 * instead of throwing. The static builders at the end produce the lock-result and offer
 * accept/reject payloads.
 */
package org.renbelio.im;

import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import org.json.JSONObject;

public class ACDMessages {
	
	/**
	 * A null message returns quietly. A parse error, or a missing key (msgType, tenantId or any
	 * key a case reads), lands in the catch and is only logged. Tenants flagged as freedom are
	 * dropped before dispatch, so none of the cases run for them.
	 */
	public static void handleACDMessages(String message) {
		
		LoggerI log = Log5jImp.getInstance();
		int lvMessageType;

		try {
			if (message == null) {
				return;
			}

			log.debug("ACDMessages::handleACMessages [%s]", message);

			JSONObject lvACDMessage = new JSONObject(message);
			lvMessageType = lvACDMessage.getInt("msgType");
			
			Long tenantId = lvACDMessage.getLong("tenantId");
			
			if (Tenants.isFreedomTenant(tenantId)){
				log.debug("Is freedom, ignore");
				return;
			}

        	switch (lvMessageType) {
        	case 19506: // A request from email proxy to fetch this email.
        		log.debug("EMAIL-PROXY MSG: MSG_OFFER_CHERRY_PICKING_INTERACTION");
        		HandleChatMessages.offerEmailInteractionToCherryPickingUsers(lvACDMessage.getLong("tenantId"), lvACDMessage.getString("interactionId"), lvACDMessage.getLong("groupId"));
        		break;
	            
        	case 25002: // A request from ACD to lock the given item to AID
        		
        		log.debug("AID MSG: ACD_LOCK_ITEM");
        		ACDMessages.handleLockItem(lvACDMessage.getLong("tenantId"), lvACDMessage.getString("itemId"));
        		break;
        		
        	case 35000: // An Item is offered to an agent
        		
        		log.debug("AID MSG: ACD_OFFER_ITEM_TO_AGENT");
        		ACDMessages.handleOfferItemToAgent(lvACDMessage.getLong("tenantId"), lvACDMessage.getString("itemId"), lvACDMessage.getLong("userId"), lvACDMessage.getString("userEmail"), lvACDMessage.getLong("groupId"));
	            break;
	            
        	case 35001: // An Item is being assigned to an agent, which generates a work by message
        		
        		log.debug("AID MSG: ACD_ASSIGN_ITEM_TO_AGENT");
	        	// The whole parsed message is passed along so the handler can read the optional
	        	// socialItemId itself.
	        	ACDMessages.handleAsssignItemToAgent(lvACDMessage.getLong("tenantId"), lvACDMessage.getString("itemId"), lvACDMessage.getLong("userId"), lvACDMessage.getString("userEmail"), lvACDMessage.getInt("mediaType"), lvACDMessage);
	        		
        		break;
        	case 35002: // An Item offered to an agent was refused
        		
        		log.debug("AID MSG: ACD_FROM_REFUSE_ITEM_TO_AGENT");
        		ACDMessages.handleRefuseItemToAgent(lvACDMessage.getLong("tenantId"), lvACDMessage.getString("itemId"), lvACDMessage.getLong("userId"), lvACDMessage.getString("userEmail"));
        		
            break;
            
        	case 35003: // Sync up agent statuses
        		
        		ACDMessages.handleSyncAgents(lvACDMessage.getLong("tenantId"));
            
            break;
            	
        	// ****************************************************************
        	// RIGHTNOW MESSAGES
        	// ****************************************************************
        	case 45000 :
        		log.debug("RN_CHATSERVER_NEW_CHAT_REQUEST");
        		// The RightNow handlers receive the whole parsed message and pick out their own
        		// fields.
        		HandleChatMessages.handleRNChatRequest(lvACDMessage);
        	break;
        		
        	case 45001 :
        		log.debug("RN_CHATSERVER_CHAT_TERMINATE");
        		HandleChatMessages.handleRNChatClientTerminate(lvACDMessage);
        	break;
            	
        	default:
        		// Unknown types are logged and otherwise ignored; no reply goes back to the
        		// sender.
        		log.error("unknown AID message [%d]", lvMessageType);
		}
		}
		catch(Exception e) {
			log.exception(e, "EXCEPTION:: handleACDMessages");
		}
	}
	
	/**
	 * Locks an item to the automatic distributor, with user id 1 and the name "Automatic
	 * Distributor", when the distributor asks. If setting work-by fails, the distributor gets a
	 * 25004 reply and nothing else changes. On success it gets 25003, every agent of the tenant is
	 * told who works the item, and the item leaves the push-back queue and is tracked as assigned.
	 */
	public static void handleLockItem(Long tenantId, String itemId) {
		
		LoggerI log = Log5jImp.getInstance();
		int lvResult;
		
		try {
			if (tenantId == null || itemId == null) {
				return;
			}
			
			log.debug("ACDMessages::handleLockItem tenantId[%s] itemId[%s]", tenantId.toString(), itemId);
			
			// The ownership check comes before any state change, so a node that does not own the
			// tenant leaves the item untouched and sends no reply.
			if (MessagingProxy.getInstance().isMyMessage(tenantId) == false) {
				log.debug("ACDMessages::handleLockItem NOT FOR ME TO HANDLE tenantId[%s] itemId[%s]", tenantId.toString(), itemId);
				
				return;
			}
			
			lvResult = Agent.setWorkBy(tenantId, itemId, "Automatic Distributor", (long) 1, false, -1);
			
			if (lvResult != ErrorCodes.GENERAL_SUCCESS) {
				log.debug("ACDMessages::handleLockItem  FAILED tenantId[%s] itemId[%s]", tenantId.toString(), itemId);
				Messaging.getInstance().sendACDMessage(tenantId, toJSONLockResult(25004, tenantId, itemId).toString());
				
				return;
			}
			else {
				log.debug("ACDMessages::handleLockItem  SUCCESS tenantId[%s] itemId[%s]", tenantId.toString(), itemId);
				Messaging.getInstance().sendACDMessage(tenantId, toJSONLockResult(25003, tenantId, itemId).toString());
				Agents.getInstance().sendMessageToAll(tenantId, AgentMessages.workBySuccess(itemId, (long) 1, "Automatic Distributor"));
			}
			
			// Reached only on the success path, because the failure branch returns first.
			AutoPushBack.getInstance().removeItemFromQueue(itemId);
			AutoPushBack.getInstance().trackAssignedItem(tenantId, itemId);
		}
		catch (Exception e) {
			log.exception(e, "EXCEPTION:: ACDMessages::handleLockItem");
		}
	}
	
	/**
	 * Sends the same 25003 reply and broadcast as a successful handleLockItem, but for a
	 * caller-supplied user id and name. It neither sets work-by nor touches AutoPushBack. There is
	 * no null check, so a null tenantId throws on toString and is caught and logged before
	 * anything is sent.
	 */
	public static void lockInteraction4(Long tenantId, String itemId, Long userId, String username) {
		
		LoggerI log = Log5jImp.getInstance();
		
		try {
			log.debug("ACDMessages::handleLockItem  SUCCESS tenantId[%s] itemId[%s]", tenantId.toString(), itemId);
			Messaging.getInstance().sendACDMessage(tenantId, toJSONLockResult(25003, tenantId, itemId).toString());
			Agents.getInstance().sendMessageToAll(tenantId, AgentMessages.workBySuccess(itemId, userId, username));
		}
		catch (Exception e) {
			log.exception(e, "EXCEPTION:: ACDMessages::lockInteraction");
		}
		
	}
	
	/**
	 * Returns true only when the required ids are present, the interaction is found, and Agents
	 * reports the 19500 offer as delivered to that agent's email. Every other outcome, including
	 * an exception, returns false. groupId is not null-checked; it is written onto the found
	 * interaction before serialization, so the offer carries the group sent by the distributor.
	 */
	public static boolean handleOfferItemToAgent(Long tenantId, String itemId, Long userId, String userEmail, Long groupId) {
		
		LoggerI log = Log5jImp.getInstance();
		log.debug("");
		
		try {
			if (tenantId == null || itemId == null || userId == null || userEmail == null) {
				return false;
			}
			
			log.debug("ACDMessages::handleOfferItemToAgent tenantId[%s] itemId[%s] userEmail[%s]", tenantId.toString(), itemId, userEmail);
			
			Interaction lvInteraction = InteractionSearch.getItem(tenantId, itemId);
			if (lvInteraction == null) {
				log.debug("ACDMessages::handleOfferItemToAgent INVALID INTERACTION tenantId[%s] itemId[%s]", tenantId.toString(), itemId);
				
				return false;
			}
			
			lvInteraction.setGroupId(groupId);
			
			JSONObject lvJSONOfferItem = new JSONObject();
	    	lvJSONOfferItem.put("msgType", 19500);
	    	lvJSONOfferItem.put("item", lvInteraction.toJSON());
	    	
			if (Agents.getInstance().sendMessageTo(tenantId, userEmail, lvJSONOfferItem) == false) {
				return false;
			}
		}
		catch (Exception e) {
			log.exception(e, "EXCEPTION:: ACDMessages::handleOfferItemToAgent");
			return false;
		}
		
		return true;
	}
	
	/**
	 * Resends an already assigned item to one agent as message 19505. Unlike the offer path, it
	 * leaves the group unchanged and ignores whether delivery succeeded.
	 */
	public static void offerAssignedItemToAgent(Long tenantId, String itemId, String userEmail) {
		
		LoggerI log = Log5jImp.getInstance();
		
		try {
			if (tenantId == null || itemId == null || userEmail == null) {
				return;
			}
			
			log.debug("");
			log.debug("ACDMessages::offerAssignedItemToAgent tenantId[%s] itemId[%s] userEmail[%s]", tenantId.toString(), itemId, userEmail);
			
			Interaction lvInteraction = InteractionSearch.getItem(tenantId, itemId);
			
			if (lvInteraction == null) {
				log.debug("");
				log.debug("ACDMessages::offerAssignedItemToAgent INVALID INTERACTION tenantId[%s] itemId[%s]", tenantId.toString(), itemId);
				
				return;
			}
			
			JSONObject lvJSONOfferItem = new JSONObject();
	    	lvJSONOfferItem.put("msgType", 19505);
	    	lvJSONOfferItem.put("item", lvInteraction.toJSON());
	    	log.debug("");
	    	log.debug("ACDMessages::sending to %s", userEmail);
			Agents.getInstance().sendMessageTo(tenantId, userEmail, lvJSONOfferItem);
		}
		catch (Exception e) {
			log.exception(e, "EXCEPTION:: ACDMessages::offerAssignedItemToAgent");
		}
		log.debug("");
	}
	
	/**
	 * Completes an assignment. The item leaves the push-back queue and is tracked as assigned
	 * before any media-specific work. Chat items do nothing further unless the agent is found, and
	 * are then accepted through the chat handlers. Other media get work-by set and are announced
	 * to all agents whether or not the agent object is found.
	 */
	public static void handleAsssignItemToAgent(Long tenantId, String itemId, Long userId, String userEmail, int mediaType, JSONObject message) {
		
		LoggerI log = Log5jImp.getInstance();
		
		try {
			
			log.debug("ACDMessages::handleAssignItemToAgent");
			
			// The key is optional: a missing socialItemId is swallowed, so the assignment still
			// proceeds with null.
			String socialItemId = null;
			try {
				socialItemId = message.getString("socialItemId");
			}
			catch (Exception e) {}
			
			if (tenantId == null || itemId == null || userId == null || userEmail == null) {
				return;
			}
			
			log.debug("ACDMessages::handleAssignItemToAgent tenantId[%s] itemId[%s] userEmail[%s]", tenantId.toString(), itemId, userEmail);
			AutoPushBack.getInstance().removeItemFromQueue(itemId);
			AutoPushBack.getInstance().trackAssignedItem(tenantId, itemId);
			
			// mediaType here is one of the three ACDItem kinds (1 chat, 2 email, 3 social), not a
			// raw code such as 2000.
			if (mediaType == ACDItem.MEDIA_TYPE_CHAT) {
				Agent lvAgent = Agents.getInstance().getAgent(tenantId, userEmail);
				if (lvAgent != null) {
					JSONObject lvJSONOfferItem = new JSONObject();
					lvJSONOfferItem.put("msgType", 19503);
					lvJSONOfferItem.put("itemId", itemId);
					
					Agents.getInstance().sendMessageTo(tenantId, userEmail, lvJSONOfferItem);
					
					// Ids starting with "RN-" are accepted through a 45002 message carrying the
					// agent's RightNow chat id, instead of the local chat accept.
					if (itemId.startsWith("RN-") == false) {
						HandleChatMessages.handleChatAgentAccept(tenantId, userEmail, lvAgent, itemId, true);
					}
					else {
						
						JSONObject rn_chatserverMessage = new JSONObject();
			    		
			    		rn_chatserverMessage.put("msgType", 45002);
			    		rn_chatserverMessage.put("agentId", lvAgent.getRightNowChatId());
			    		rn_chatserverMessage.put("interactionId", itemId);
			    		
			    		Messaging.getInstance().sendRightNowAssignAgentMessage(tenantId, rn_chatserverMessage.toString());
			    		HandleChatMessages.handleRightNOWChatAgentAccept(tenantId, itemId, lvAgent);
					}
				}
			}
			else {
				// Converts back to a raw code for setWorkBy: email becomes 2000 and social stays
				// 1, so mediaType 3 is passed as 1.
				int lvMediaType = 1;
				
				if (mediaType == ACDItem.MEDIA_TYPE_EMAIL) {
					lvMediaType = 2000;
				}
					
				Agent.setWorkBy(tenantId, itemId, userEmail, userId, true, lvMediaType);
				
				Agent lvAgent = Agents.getInstance().getAgent(tenantId, userEmail);
				
				if (lvAgent != null) {
					// Runs only when the agent is found; it forwards the optional socialItemId,
					// which may be null.
					lvAgent.assignItemToRightNowServer(itemId, socialItemId);
				}
					
				JSONObject lvJSONOfferItem = new JSONObject();
		    	lvJSONOfferItem.put("msgType", 19503);
		    	lvJSONOfferItem.put("itemId", itemId);
		    	
				Agents.getInstance().sendMessageTo(tenantId, userEmail, lvJSONOfferItem);
				// Unlike the chat branch, work-by success is broadcast to every agent of the
				// tenant, with the email as the display name.
				Agents.getInstance().sendMessageToAll(tenantId, AgentMessages.workBySuccess(itemId, userId, userEmail));
			}
		}
		catch (Exception e) {
			log.exception(e, "EXCEPTION:: ACDMessages::handleAsssignItemToAgent");
		}
	}
	
	/**
	 * The item leaves the push-back queue and is tracked as unassigned with the refused type
	 * before the agent lookup. That bookkeeping therefore happens even when the agent is unknown.
	 * userEmail is not null-checked; it is used for the lookup and the 19504 notice.
	 */
	public static void handleRefuseItemToAgent(Long tenantId, String itemId, Long userId, String userEmail) {
		
		LoggerI log = Log5jImp.getInstance();
		Agent lvAgent = null;
		
		try {
			if (tenantId == null || itemId == null || userId == null) {
				return;
			}
			
			AutoPushBack.getInstance().removeItemFromQueue(itemId);
			AutoPushBack.getInstance().trackUnassignedItem(tenantId, itemId, AutoPushBack.TYPE_REFUSHED);
			
			log.debug("ACDMessages::handleRefuseItemToAgent tenantId[%s] itemId[%s] userEmail[%s]", tenantId.toString(), itemId, userEmail);
			

    		// make sure we have an agent
    		lvAgent = Agents.getInstance().getAgent(tenantId, userEmail);
    		
    		// An unknown agent ends processing here, so no notice is sent and no status is
    		// changed.
    		if (lvAgent == null) {
    			
    			log.debug("");
    			log.debug("ACDMessages::handleRefuseItemToAgent ignore because agent is not 85");
    			return;
    		}
			
			JSONObject lvJSONOfferItem = new JSONObject();
	    	lvJSONOfferItem.put("msgType", 19504);
	    	lvJSONOfferItem.put("itemId", itemId);
	    	
			Agents.getInstance().sendMessageTo(tenantId, userEmail, lvJSONOfferItem);
			
			// Reset the state so that it can be assigned properly
			if (lvAgent != null) {
    			lvAgent.changeStatus(lvAgent.getSession(), Statuses.STATUS_REFUSED_ITEM);
    		}
		}
		catch (Exception e) {
			log.exception(e, "EXCEPTION:: ACDMessages::handleRefuseItemToAgent");
		}
		
    	// Sits after the try block, so it also runs after an exception was caught inside it. The
    	// early returns inside the try, including the unknown-agent case, skip it. Only ids
    	// without the "RN-" prefix reach Interaction.updateWorkedById.
    	if (itemId.startsWith("RN-") == false) {
			Interaction.updateWorkedById(tenantId, itemId);
    	}
	}
	
	/**
	 * Only a null tenant is filtered out; the whole resync is delegated to Agents.
	 */
	public static void handleSyncAgents(Long tenantId) {
		
		LoggerI log = Log5jImp.getInstance();
		
		try {
			if (tenantId == null) {
				return;
			}
			
			log.debug("ACDMessages::handleSyncAgents tenantId[%s]", tenantId.toString());
			Agents.getInstance().syncAgentsWithACD(tenantId);
		}
		catch (Exception e) {
			log.exception(e, "EXCEPTION:: ACDMessages::handleSyncAgents");
		}
	}

	/**
	 * Builds the 25003/25004 lock replies keyed by tenant and item. It returns null if any put
	 * fails, unlike ACDItem.toJSON, which returns the partly filled object.
	 */
	public static JSONObject toJSONLockResult(int msgType, Long tenantId, String itemId) {

		try {
			JSONObject lvJSON = new JSONObject();
	
			lvJSON.put("msgType", msgType);
			lvJSON.put("tenantId", tenantId);
			lvJSON.put("itemId", itemId);
	
			return lvJSON;
		}
		catch(Exception e) { 
			return null;
		}
	}
	
	/**
	 * Builds message 25005 with tenant, item, user id and email; returns null if building fails.
	 */
	public static JSONObject toJSONAgentOfferAccept(Long tenantId, String itemId, Long userId, String userEmail) {

		try {
			JSONObject lvJSON = new JSONObject();
	
			lvJSON.put("msgType", 25005);
			lvJSON.put("tenantId", tenantId);
			lvJSON.put("itemId", itemId);
			lvJSON.put("userId", userId);
			lvJSON.put("userEmail", userEmail);
	
			return lvJSON;
		}
		catch(Exception e) { 
			return null;
		}
	}
	
	/**
	 * Same layout as the accept builder, but with msgType 25006.
	 */
	public static JSONObject toJSONAgentOfferReject(Long tenantId, String itemId, Long userId, String userEmail) {

		try {
			JSONObject lvJSON = new JSONObject();
	
			lvJSON.put("msgType", 25006);
			lvJSON.put("tenantId", tenantId);
			lvJSON.put("itemId", itemId);
			lvJSON.put("userId", userId);
			lvJSON.put("userEmail", userEmail);
	
			return lvJSON;
		}
		catch(Exception e) { 
			return null;
		}
	}
}
