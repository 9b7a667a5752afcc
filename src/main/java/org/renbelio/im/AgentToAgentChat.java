package org.renbelio.im;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.util.UUID;

import org.eclipse.jetty.websocket.api.Session;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Internal chats between two agents of a tenant (msgType 18004). The chat is an item of media type
 * 1010 ("Agent Chat") worked by the agent who opens it; from then on it runs as any chat item: the
 * agents exchange 18001/18002/18005/18007 with mediaType 1010 among the usernames of the chat, and
 * the opener closes it with a disposition (1101), which removes the chat session.
 */
public class AgentToAgentChat
{
	private static AgentToAgentChat cInstance = null;

	/**
	 * Synchronized so that concurrent first calls share one instance.
	 */
	public static synchronized AgentToAgentChat getInstance()
	{
		if (cInstance == null)
			cInstance = new AgentToAgentChat();

		return cInstance;
	}

	/**
	 * body: username (e-mail of the agent to chat with, logged in), optional title (default the
	 * opener's name) and profileId (default -1). Creates and saves the chat item (worked by the
	 * opener), its chatitems row with both usernames, one open (statusId 0) agentchatinteractions row
	 * per agent and the chat session, then sends 18004 {id, from, username, usernames, items:[item]}
	 * to both agents. Errors answer 18004 with status 18002 (not logged in) or 18001.
	 */
	public void handleChatAgenToAgentRequest(Long tenantId, String fromEmail, JSONObject body, Session session)
	{
		LoggerI log = Log5jImp.getInstance();
		try
		{
			log.debug("AgentToAgentChat::handleChatAgenToAgentRequest body[%s]", body.toString());
			// The opener is looked up together with its socket; the other agent only by e-mail, in
			// the opener's tenant.
			Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);
			if (lvAgent == null)
			{
				log.error("AgentToAgentChat::handleChatAgenToAgentRequest Invalid Agent Session");
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION, 18004).toString());
				return;
			}

			// A missing username makes getString throw, which ends in the catch below and answers
			// GENERAL_ERROR.
			Agent lvOtherAgent = Agents.getInstance().getAgent(lvAgent.getTenantId(), body.getString("username"));
			if (lvOtherAgent == null)
			{
				log.error("AgentToAgentChat::handleChatAgenToAgentRequest agent [%s] not logged in", body.getString("username"));
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 18004).toString());
				return;
			}

			String lvAgentName = lvAgent.getFname() + " " + lvAgent.getLname();
			String lvTitle = body.optString("title", lvAgentName);
			// optLong also gives -1 when profileId is present but not a number.
			Long lvProfileId = body.optLong("profileId", -1L);
			// This one id names the item, the chatitems row, both interaction rows and the chat
			// session.
			String chatId = UUID.randomUUID().toString();

			JSONArray lvUsernames = new JSONArray();
			lvUsernames.put(lvAgent.getEmail());
			lvUsernames.put(lvOtherAgent.getEmail());

			com.sococare.data.Item lvItem = ChatSessionsManager.createAgentToAgentChatItem(lvAgent.getTenantId(), chatId, lvProfileId, lvTitle);
			lvItem.setWorkedById(lvAgent.getId());
			lvItem.setLockByName(lvAgentName);
			// Seconds since the epoch, not milliseconds.
			lvItem.setAssignedTime(System.currentTimeMillis() / 1000L);
			lvItem.setUsernames(lvUsernames.toString());
			ChatMessage lvFirstMessage = new ChatMessage(chatId, -1, "Server", ChatMessage.TYPE_TEXT, "",
					ChatMessage.FROM_SERVER, lvAgent.getTenantId(), lvUsernames);
			lvItem.setItemContentData(lvFirstMessage.toJSON());

			// Nothing else is written before the item is saved, so a failed save leaves no
			// chatitems row, interaction rows or session for this chat.
			if (!com.sococare.data.Item.saveItem(lvItem))
			{
				log.error("AgentToAgentChat::handleChatAgenToAgentRequest ERROR saving item [%s]", chatId);
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 18004).toString());
				return;
			}
			ChatSessionsManager.insertChatSpecificData(lvAgent.getTenantId(), chatId);
			ChatSessionsManager.updateChatSpecificData(lvAgent.getTenantId(), chatId, 0, lvUsernames.toString());
			insertChatInteraction(lvAgent.getTenantId(), chatId, lvAgent.getId());
			insertChatInteraction(lvAgent.getTenantId(), chatId, lvOtherAgent.getId());
			// Registered last, once all rows exist.
			ChatSessionsManager.getInstance().addSimulatedChatSession(lvAgent.getTenantId(), chatId);

			JSONObject lvChatJSON = new JSONObject();
			lvChatJSON.put("msgType", 18004);
			lvChatJSON.put("status", ErrorCodes.GENERAL_SUCCESS);
			lvChatJSON.put("id", chatId);
			lvChatJSON.put("from", lvAgent.getEmail());
			lvChatJSON.put("username", lvOtherAgent.getEmail());
			lvChatJSON.put("usernames", lvUsernames);
			JSONArray lvJSONItems = new JSONArray();
			lvJSONItems.put(lvItem.toJSON());
			lvChatJSON.put("items", lvJSONItems);
			// The opener gets its 18004 through this message to both usernames, not as a direct
			// reply on its session.
			Agents.getInstance().sendMessageToUsers(lvAgent.getTenantId(), lvUsernames, lvChatJSON);
		}
		catch (Exception e)
		{
			log.exception(e, "AgentToAgentChat::handleChatAgenToAgentRequest EXCEPTION");
			// Sending the error can fail too, e.g. on a closed socket; that is swallowed so
			// nothing leaves the handler.
			try
			{
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 18004).toString());
			}
			catch (Exception ex)
			{
			}
		}
	}

	/**
	 * One open (statusId 0) agentchatinteractions row, as InteractionSearch.getChatInteractions
	 * reads them.
	 */
	private static void insertChatInteraction(Long tenantId, String chatId, long userId)
	{
		LoggerI log = Log5jImp.getInstance();
		try
		{
			// The MySQL driver class must be loaded before a connection is taken; without it no
			// row is written.
			Class.forName("com.mysql.jdbc.Driver");
		}
		catch (ClassNotFoundException e)
		{
			log.exception(e, "AgentToAgentChat::insertChatInteraction EXCEPTION drive name");
			return;
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		// Without a write connection the row is skipped and nothing is logged.
		if (odbcAccess == null)
			return;

		try
		{
			odbcAccess.CreatePrepareStatement("INSERT INTO agentchatinteractions (chatId,tenantId,userId,statusId) VALUES (?,?,?,?)");
			odbcAccess.SetField(1, chatId);
			odbcAccess.SetField(2, tenantId);
			odbcAccess.SetField(3, userId);
			odbcAccess.SetField(4, 0);
			odbcAccess.InsertUpdate();
		}
		catch (Exception e)
		{
			log.exception(e, "AgentToAgentChat::insertChatInteraction EXCEPTION insert");
		}
		finally
		{
			// In finally so the connection is released when the insert fails too.
			odbcAccess.Disconnect();
		}
	}
}
