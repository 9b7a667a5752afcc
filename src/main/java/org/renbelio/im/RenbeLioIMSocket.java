/*
 * Receives JSON text frames on a Jetty WebSocket and routes each one to chat-client, agent or
 * inter-server handlers, keeping the connection's identity so it can be cleaned up on close.
 * onWebSocketText tries the frame shapes in a fixed order: a wrapped frame from a peer server
 * (with isForward), then a chat-client frame with top-level msgType and tenantId, then a peer
 * delivery frame with a type field, and last an agent frame with header and body. Before a frame
 * is handled, MessagingProxy.isMyMessage decides whether this server owns the tenant; frames for
 * tenants it doesn't own are queued on MessagingThread in a MessageEnvelope. Peer frames are
 * accepted only when isFromPeer matches the remote address against the configured servers. The
 * tenantId and email fields, set when a chat or agent identifies itself, let onWebSocketClose
 * release only the session still registered for that identity.
 */
package org.renbelio.im;

import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.net.InetAddress;
import java.util.UUID;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketListener;
import org.json.JSONException;
import org.json.JSONObject;

public class RenbeLioIMSocket implements WebSocketListener
{

	/**
	 * Set in onWebSocketConnect and passed to every handler as the reply channel; it is also the
	 * object compared by reference in onWebSocketClose.
	 */
	private Session session;
	/**
	 * tenantId and email stay null until a frame identifies the connection: a new or renewed chat
	 * stores its chat id in email, and an agent frame stores the header's from address. A later
	 * identifying frame overwrites both.
	 */
	private Long tenantId;
	private String email;

	/**
	 * Binary frames are ignored; the protocol here is JSON text only.
	 */
	@Override
	public void onWebSocketBinary(byte[] payload, int offset, int len)
	{
	}

	@Override
	public void onWebSocketClose(int statusCode, String reason)
	{

		LoggerI log = Log5jImp.getInstance();
		log.debug( "End   Client: " + statusCode + " : " + reason );
		// Only the socket still in use for this e-mail or chat id is handed on (a new login may have replaced it)
		TenantActiveSessions activeSessions = email == null ? null : MessagingProxy.getInstance( ).mapOfTenantActiveSessions.get( tenantId );
		if (activeSessions == null || activeSessions.getSession( email ) != session)
			return;
		// Agents.lostSession runs while the entry is still registered; removeActiveSession then
		// drops it for this exact session.
		Agents.getInstance( ).lostSession( tenantId, email );
		MessagingProxy.getInstance( ).removeActiveSession( tenantId, email, session );
	}

	@Override
	public void onWebSocketConnect(Session session)
	{
		this.session = session;
		// 1024 × 1024 × 10 = 10,485,760, the largest text message Jetty will accept on this
		// connection.
		this.session.getPolicy( ).setMaxTextMessageSize( 1024 * 1024 * 10 );
		// 60000 × 3 = 180,000 ms, so Jetty closes a connection that stays silent for three
		// minutes.
		this.session.getPolicy( ).setIdleTimeout( 60000 * 3 );

		LoggerI log = Log5jImp.getInstance();
		log.debug( "New Client [%s] size[%d]", this.session.toString( ), session.getPolicy( ).getMaxTextMessageSize( ) );
	}

	@Override
	public void onWebSocketError(Throwable cause)
	{

	}

	@Override
	public void onWebSocketText(String message)
	{

		LoggerI log = Log5jImp.getInstance();
		log.debug( "Got New Message: [%s] ", message.toString( ) );

		JSONObject JSHFMessage;
		try
		{
			// Text that isn't valid JSON throws here and is only logged by the outer catch.
			JSHFMessage = new JSONObject( message );
			try
			{
				// True means the frame was consumed, either handled or dropped. False means it
				// lacked the forwarded-frame fields and is tried below as an ordinary frame.
				if (handleForwardMessage( JSHFMessage ))
					return;
			}
			catch (Exception e)
			{
				log.exception( e, "Exception onWebSocketText" );
			}

			try
			{

				// A missing msgType or tenantId throws. That is how the catch below picks up peer
				// delivery frames and agent frames, and any other exception in this block ends up
				// there too.
				int messageType = JSHFMessage.getInt( "msgType" );
				Long tenantId = JSHFMessage.getLong( "tenantId" );

				if (messageType == 17001)
				{
					String chatId = UUID.randomUUID( ).toString( );
					log.debug( "NEW CHAT request tenantId[%s] chatId[%s] ", tenantId.toString( ), chatId );

					// Registration comes before the ownership check at 104, so even a frame
					// forwarded elsewhere leaves this connection reachable through MessagingProxy
					// under its tenant and chat id.
					MessagingProxy.getInstance( ).addActiveSession( tenantId, chatId, session );
					JSHFMessage.put( "chatId", chatId );
					this.tenantId = tenantId;
					this.email = chatId;
				}

				if (messageType == 17006)
				{
					log.debug( "RENEW CHAT request tenantId[%s] chatId[%s] ", tenantId.toString( ), JSHFMessage.getString( "chatId" ) );
					MessagingProxy.getInstance( ).addActiveSession( tenantId, JSHFMessage.getString( "chatId" ), session );
					this.tenantId = tenantId;
					this.email = JSHFMessage.getString( "chatId" );
				}

				// For a tenant this server doesn't own, the whole frame, including any chatId just
				// added, goes to MessagingThread and nothing is handled here.
				if (!MessagingProxy.getInstance( ).isMyMessage( tenantId ))
				{
					MessageEnvelope messageEnvelope = new MessageEnvelope( JSHFMessage.toString( ), tenantId );
					MessagingThread.getInstance( ).addCommand( messageEnvelope );
					log.debug( " CHAT Message Not Mine forward to other: tenantId[%s] msg[%s] ", tenantId.toString( ), JSHFMessage.toString( ) );
					return;
				}

				// isForward is 0 because the frame came straight from a client.
				handleChatMsg( tenantId, messageType, JSHFMessage, 0 );
			}
			catch (Exception e)
			{
				// Not a chat client message: try it as a forwarded message
				try
				{
					// Reached only when msgType or tenantId is missing. If tenantId exists,
					// handleForwardMsg swallows its own errors, so such frames never reach the
					// agent path.
					Long tenantId = JSHFMessage.getLong( "tenantId" );
					handleForwardMsg( tenantId, JSHFMessage );
				}
				catch (Exception e1)
				{
					// Otherwise it is an agent message with header/body

					log.debug( " Got Agent Message Check if Mine: [%s] ", JSHFMessage.toString( ) );

					// Without a top-level tenantId the frame needs a header object with tenantId
					// and from; otherwise the exception reaches the outer catch and is logged with
					// the raw text.
					JSONObject JSHFHeader = JSHFMessage.getJSONObject( "header" );
					Long tenantId = JSHFHeader.getLong( "tenantId" );
					String email = JSHFHeader.getString( "from" );

					// Every agent frame records the sender as this connection's identity before
					// the ownership check, so the close handler can release it.
					MessagingProxy.getInstance( ).addActiveSession( tenantId, email, session );
					this.tenantId = tenantId;
					this.email = email;

					// A header tenantId of -1 is always handled locally. For other tenants this
					// server doesn't own, the original text is queued as received.
					if (tenantId != -1 && !MessagingProxy.getInstance( ).isMyMessage( tenantId ))
					{
						MessageEnvelope messageEnvelope = new MessageEnvelope( message, tenantId );
						MessagingThread.getInstance( ).addCommand( messageEnvelope );
						log.debug( " Message Not Mine forward to other: tenantId[%s] ", tenantId.toString( ) );
						return;
					}

					// The body is optional; without it handleMsg receives null.
					JSONObject JSHFBody = null;

					try
					{
						JSHFBody = JSHFMessage.getJSONObject( "body" );
					}
					catch (Exception e2)
					{
					}

					handleMsg( tenantId, email, JSHFHeader, JSHFBody );
					log.debug( "Message: HANDLED" );
				}
			}
		}
		catch (Exception e)
		{
			log.exception( e, "EXCEPTION:: onWebSocketText [%s]", message );
		}

	}

	/**
	 * Handles a frame wrapped by another server, shaped
	 * {"isForward":n,"tenantId":t,"message":"<JSON text>"}. The inner text is treated as a chat
	 * frame if it has msgType, otherwise as an agent frame with header and optional body.
	 */
	private boolean handleForwardMessage(JSONObject JSHFMessage)
	{

		LoggerI log = Log5jImp.getInstance();

		try
		{
			int isForward = JSHFMessage.getInt( "isForward" );
			Long tenantId = JSHFMessage.getLong( "tenantId" );
			// Wrapped frames from addresses not in the server list are consumed and dropped
			// without logging.
			if (!isFromPeer( ))
				return true;
			log.debug( "handleForwardMessage:: Got Forwarded Message Check if should Handle: tenantId[%s] ", tenantId.toString( ) );

			// A frame for a tenant this server doesn't own is dropped here, not forwarded again.
			if (!MessagingProxy.getInstance( ).isMyMessage( tenantId ))
			{
				log.debug( "handleForwardMessage:: Got Forwarded Message Not Mine: tenantId[%s] ", tenantId.toString( ) );
				return true;
			}

			String forwardMessage = JSHFMessage.getString( "message" );
			// Only the local variable is replaced. A missing message field or unparseable text
			// throws to the outer catch, so the method returns false and onWebSocketText retries
			// the frame as an ordinary one.
			JSHFMessage = new JSONObject( forwardMessage );

			try
			{
				int messageType = JSHFMessage.getInt( "msgType" );
				log.debug( "handleForwardMessage:: GOT Forwarded Chat Message" );

				// The wrapper's isForward value is passed through, whereas the direct path always
				// passes 0.
				handleChatMsg( tenantId, messageType, JSHFMessage, isForward );
				log.debug( "handleForwardMessage:: Handled Forwarded Chat Message" );
			}
			catch (Exception e)
			{

				log.debug( "handleForwardMessage:: GOT Forwarded Agent Message" );
				JSONObject JSHFBody = null;

				try
				{
					JSHFBody = JSHFMessage.getJSONObject( "body" );
				}
				catch (Exception e1)
				{
				}

				try
				{
					// The tenant comes from the outer wrapper, not the inner header. Header errors
					// are logged, and the frame still counts as consumed.
					JSONObject JSHFHeader = JSHFMessage.getJSONObject( "header" );
					String email = JSHFHeader.getString( "from" );
					handleMsg( tenantId, email, JSHFHeader, JSHFBody );
				}
				catch (Exception e1)
				{
					log.exception( e1, "handleForwardMessage:: EXCEPTION Handle Agent Message" );
				}

				log.debug( "handleForwardMessage:: Handled Forwarded Agent Message" );

			}

			return true;
		}
		catch (Exception e1)
		{

		}
		// Any earlier exception, such as a missing isForward or tenantId, lands here.
		return false;
	}

	/**
	 * Delivers a message that another server routed here to a local agent or chat client, chosen
	 * by the integer type field. Non-peer senders and unknown types do nothing.
	 */
	private void handleForwardMsg(Long tenantId, JSONObject JSHFMessage)
	{
		LoggerI log = Log5jImp.getInstance();

		try
		{
			log.debug( "HANDLE Forward Message [%s] ", JSHFMessage.toString( ) );
			if (!isFromPeer( ))
				return;

			try
			{

				int type = JSHFMessage.getInt( "type" );

				if (type == MessageEnvelope.TYPE_AGENTS)
				{
					String userId = JSHFMessage.getString( "userId" );
					// msg is a JSON object encoded as a string, so it is parsed again before going
					// to agents.
					JSONObject forwardMsg = new JSONObject( JSHFMessage.getString( "msg" ) );

					log.debug( "HANDLE Forward Message to USER [%s] ", userId );

					// "all" in any letter case goes to sendMessageToAll; any other userId goes to
					// sendMessageTo.
					if (userId.equalsIgnoreCase( "all" ))
						Agents.getInstance( ).sendMessageToAll( tenantId, forwardMsg );
					else
						Agents.getInstance( ).sendMessageTo( tenantId, userId, forwardMsg );
				}
				else if (type == MessageEnvelope.TYPE_CHERRY_PICK_AGENT)
				{
					String userId = JSHFMessage.getString( "userId" );
					JSONObject forwardMsg = new JSONObject( JSHFMessage.getString( "msg" ) );

					// mediaType is required; without it the exception is logged and nothing is
					// sent.
					int mediaType = JSHFMessage.getInt( "mediaType" );

					log.debug( "HANDLE Forward Message to CHerry Picking USER [%s] ", userId );

					Agents.getInstance( ).sendMessageToCherryPicking( tenantId, userId, forwardMsg, mediaType );
				}
				else if (type == MessageEnvelope.TYPE_CHAT_CLIENT)
				{
					String chatId = JSHFMessage.getString( "chatId" );
					// For chat clients, msg stays a string and is passed unparsed to the session
					// registered under chatId.
					String forwardMsg = JSHFMessage.getString( "msg" );

					log.debug( "HANDLE Forward Message to CHAT CLIENTS [%s] ", chatId );

					MessagingProxy.getInstance( ).sendMessageToSession( tenantId, chatId, forwardMsg );
				}
			}
			catch (Exception e)
			{
				log.exception( e, "EXCEPTION handleForwardMsg" );
			}
		}
		catch (Exception e)
		{
			log.exception( e, "EXCEPTION handleForwardMsg" );
		}
	}

	/**
	 * Forwarded frames are taken only from the peer servers listed in system_resources, as the
	 * MessagingThread last loaded them.
	 */
	private boolean isFromPeer()
	{
		try
		{
			// Matching is by IP, so each server host is resolved through DNS on every call.
			InetAddress lvRemote = session.getRemoteAddress( ).getAddress( );
			// A host may resolve to several addresses; a match on any one is enough.
			for (ServerDetails server : MessagingThread.getInstance( ).getServers( ))
				for (InetAddress lvAddress : InetAddress.getAllByName( server.getServerHost( ) ))
					if (lvAddress.equals( lvRemote ))
						return true;
		}
		catch (Exception e)
		{
		}
		// Returns false when no address matches, or after any failure such as a null remote
		// address or a host that can't be resolved.
		return false;
	}

	/**
	 * Routes an agent frame by header.msgType to AgentMessages, DashBoardsHandler,
	 * AuthorsManagement, HandleChatMessages or AgentToAgentChat, each replying through this
	 * session.
	 */
	private void handleMsg(Long tenantId, String fromEmail, JSONObject header, JSONObject body)
	{
		LoggerI log = Log5jImp.getInstance();
		// -1 stands for a missing or non-integer msgType; it matches no case and the default
		// branch logs it as unknown.
		int lvMsgType = -1;
		try
		{
			lvMsgType = header.getInt( "msgType" );
		}
		catch (JSONException e)
		{
			log.exception( e, "EXCEPTION: handleMsg" );
		}

		switch (lvMsgType)
		{

			case 1000 :
				log.debug( "MSG_AGENT_LOGIN" );
				AgentMessages.handleLogin( tenantId, fromEmail, header, body, session );
				break;

			case 1001 :
				log.debug( "MSG_AGENT_LOGOUT" );
				AgentMessages.handleLogout( tenantId, fromEmail, header, body, session );
				break;

			case 1003 :
				log.debug( "MSG_AGENT_GET_SETTINGS" );
				AgentMessages.handleGetSettings( tenantId, fromEmail, header, body, session );
				break;

			case 1004 :
				log.debug( "MSG_AGENT_SET_SETTINGS" );
				AgentMessages.handleSetSettings( tenantId, fromEmail, header, body, session );
				break;

			case 1615 :
				log.debug( "MSG_AGENT_SAVE_LOGIN_STATUS" );
				AgentMessages.handleSaveLoginStatus( tenantId, fromEmail, header, body, session );
				break;

			case 1108 :
				log.debug( "MSG_AGENT_KEEP_ALIVE" );
				AgentMessages.handleKeepAlive( tenantId, fromEmail, header, body, session );
				break;

			case 1100 :
				log.debug( "MSG_AGENT_GET_ITEMS" );
				AgentMessages.handleGetItems( tenantId, fromEmail, header, body, session );
				break;

			case 1101 :
				log.debug( "MSG_AGENT_SET_DISPOSITION" );
				AgentMessages.handleSetDisposition( tenantId, fromEmail, header, body, session );
				break;

			case 1102 :
				log.debug( "MSG_AGENT_SET_WORKBY" );
				AgentMessages.handleSetWorkBy( tenantId, fromEmail, header, body, session );
				break;

			case 1103 :
				log.debug( "MSG_AGENT_SET_WORKBY_ABANDON" );
				AgentMessages.handleSetWorkByAbandon( tenantId, fromEmail, header, body, session );
				break;

			case 1104 :
				log.debug( "MSG_AGENT_ITEM_REPLY" );
				AgentMessages.handleItemReply( tenantId, fromEmail, header, body, session );
				break;

			case 1123 :
				log.debug( "MSG_AGENT_ITEM_SUBMIT_NEW_EMAIL" );
				AgentMessages.handleAgentSubmitEmail( tenantId, fromEmail, header, body, session );
				break;

			case 1105 :
				log.debug( "MSG_AGENT_GET_DISPOSITIONS" );
				AgentMessages.handleGetDispositions( tenantId, fromEmail, header, body, session );
				break;

			case 1200 :
				log.debug( "MSG_AGENT_GET_STATUSES" );
				AgentMessages.handleGetStatuses( tenantId, fromEmail, header, body, session );
				break;

			case 1501 :
				log.debug( "MSG_AGENT_GET_ASSISTANCE" );
				AgentMessages.handleGetAssistance( tenantId, fromEmail, header, body, session );
				break;

			case 1502 :
				log.debug( "MSG_AGENT_GET_CLUSTERS" );
				AgentMessages.handleGetClusters( tenantId, fromEmail, header, body, session );
				break;

			case 1201 :
				log.debug( "MSG_AGENT_GET_PROFILES" );
				AgentMessages.handleGetProfiles( tenantId, fromEmail, header, body, session );
				break;

			case 1202 :
				log.debug( "MSG_AGENT_CHANGE_STATUS" );
				AgentMessages.handleChangeStatus( tenantId, fromEmail, header, body, session );
				break;

			case 1500 :
				log.debug( "MSG_AGENT_ADD_NOTE" );
				AgentMessages.handleAddNote( tenantId, fromEmail, header, body, session );
				break;

			case 1503 :
				log.debug( "MSG_AGENT_SET_CLUSTERS" );
				AgentMessages.handleSetCluster( tenantId, fromEmail, header, body, session );
				break;
			case 1504 :
				log.debug( "MSG_AGENT_SET_SENTIMENT" );
				AgentMessages.handleSetSentiment( tenantId, fromEmail, header, body, session );
				break;
			case 1505 :
				log.debug( "MSG_AGENT_SET_SPAM" );
				AgentMessages.handleSetSpam( tenantId, fromEmail, header, body, session );
				break;

			case 1605 :
				log.debug( "MSG_AGENT_GET_AUTHOR" );
				AgentMessages.getAuthorData( tenantId, fromEmail, header, body, session );
				break;
			case 1612 :
				log.debug( "MSG_SEARCH_AUTHOR" );
				AgentMessages.searchAuthor( tenantId, fromEmail, header, body, session );
				break;
			case 1611 :
				log.debug( "SEARCH_TOPIC" );
				AgentMessages.searchTopic( tenantId, fromEmail, header, body, session );
				break;
			case 1609 :
				log.debug( "CREATE_NEW_TOPIC" );
				AgentMessages.createNewTopic( tenantId, fromEmail, header, body, session );
				break;

			case 1610 :
				log.debug( "ASSIGN_TOPIC" );
				AgentMessages.assignTopic( tenantId, fromEmail, header, body, session );
				break;

			case 1608 :
				log.debug( "MSG_DIRECT_MESSAGE" );
				AgentMessages.sendDirectMessage( tenantId, fromEmail, header, body, session );
				break;

			case 1606 :
				log.debug( "MSG_AGENT_GET_HOME_TOTALS" );
				AgentMessages.getHomeTotals( tenantId, fromEmail, header, body, session );
				break;

			case 1607 :
				AgentMessages.getSupervisorTotals( tenantId, fromEmail, header, body, session );
				break;

			case 1111 :
				AgentMessages.handleWallboardTotals( tenantId, fromEmail, header, body, session );
				break;

			case 2200 :
				log.debug( "MSG_AGENT_SOURCE_ASSOCIATION" );
				// Some handlers serve several codes and receive the code itself as an argument, as
				// here and for 2100/2104 and 2001–2003.
				AgentMessages.handleSourceAssociation( tenantId, fromEmail, 2200, header, body, session );
				break;

			case 2100 :
				log.debug( "MSG_AGENT_CREATE_NOTIFICATION /MSG_AGENT_MODIFY_NOTIFICATIONS" );
				// 2100 and 2104 reach the same handler and differ only in the code argument.
				AgentMessages.handleCreateNotification( tenantId, fromEmail, 2100, header, body, session );
				break;

			case 2101 :
				log.debug( "MSG_AGENT_GET_ALL_NOTIFICATIONS" );
				AgentMessages.handleGetAllNotifications( tenantId, fromEmail, 2101, header, body, session );
				break;

			case 2102 :
				log.debug( "MSG_AGENT_DELETE_NOTIFICATION" );
				AgentMessages.handleDeleteNotification( tenantId, fromEmail, 2102, header, body, session );
				break;

			case 2104 :
				log.debug( "MSG_AGENT_CREATE_NOTIFICATION /MSG_AGENT_MODIFY_NOTIFICATIONS" );
				AgentMessages.handleCreateNotification( tenantId, fromEmail, 2104, header, body, session );
				break;

			case 1604 :
				log.debug( "MSG_AGENT_SAVE_PASSWORD" );
				AgentMessages.handleSavePassword( tenantId, fromEmail, header, body, session );
				break;

			case 1603 :
				log.debug( "MSG_AGENT_GROUPS" );
				AgentMessages.handleGetAgentGroups( tenantId, fromEmail, header, body, session );
				break;

			case 1750 :
				log.debug( "MSG_TENANT_GROUPS" );
				AgentMessages.handleGetTenantGroups( tenantId, fromEmail, header, body, session );
				break;

			case 1601 :
				log.debug( "MSG_GET_USERS" );
				AgentMessages.handleGetUsers( tenantId, fromEmail, header, body, session );
				break;

			case 1900 :
				log.debug( "MSG_DB_INFLUENCE_RELEVENCY" );
				DashBoardsHandler.handleDashBoardsINFLUENCE_RELEVENCY( tenantId, fromEmail, header, body, session );
				break;

			case 1901 :
				log.debug( "MSG_DB_GET_TEMPLATES" );
				DashBoardsHandler.handleDashBoardsGetTemplates( tenantId, fromEmail, header, body, session );
				break;

			case 1902 :
				log.debug( "MSG_DB_GET_VIRTUALSCRREN" );
				DashBoardsHandler.handleDashBoardsGetVirtualScreens( tenantId, fromEmail, header, body, session );
				break;

			case 1903 :
				log.debug( "MSG_DB_UPDATE_VIRTUALSCRREN" );
				DashBoardsHandler.handleDashBoardsUpdateVirtualScreens( tenantId, fromEmail, header, body, session );
				break;

			case 5000 :
				// Server keep-alive frames are logged and otherwise ignored.
				log.debug( "SERVER MSG: MSG_KEEP_ALIVE" );
				break;

			case 1752 :
				log.debug( "MSG_AGENT_TRX_TO_AGENT" );
				AgentMessages.handleTransferToAgent( tenantId, fromEmail, header, body, session );
				break;

			case 1751 :
				log.debug( "MSG_AGENT_TRX_TO_GROUP" );
				AgentMessages.handleTransferToGroup( tenantId, fromEmail, header, body, session );
				break;

			case 2002 :
				log.debug( "MSG_PRIVATE_READ_MSG" );
				AgentMessages.handlePrivateMsgRequest( tenantId, fromEmail, 2002, header, body, session );
				break;

			case 2003 :
				log.debug( "MSG_PRIVATE_REPLY_MSG" );
				AgentMessages.handlePrivateMsgRequest( tenantId, fromEmail, 2003, header, body, session );
				break;

			case 2001 :
				log.debug( "MSG_PRIVATE_DELETE_MSG" );
				AgentMessages.handlePrivateMsgRequest( tenantId, fromEmail, 2001, header, body, session );
				break;

			case 2300 :
				log.debug( "MSG_AGENT_CONTENT_SEARCH" );
				AgentMessages.searchContent( tenantId, fromEmail, header, body, session, 2300 );
				break;

			case 2301 :
				log.debug( "MSG_AGENT_GET_AGENTS_STATUS" );
				AgentMessages.handleGetAgentsStatus( tenantId, fromEmail, header, body, session );
				break;

			case 1700 :
				log.debug( "MSG_ADD_AUTHOR_ACCOUNT" );
				AuthorsManagement.handleNewAuthorAccount( tenantId, fromEmail, header, body, session );
				break;

			case 1701 :
				log.debug( "MSG_UPDATE_AUTHOR_ACCOUNT" );
				AuthorsManagement.handleUpdateAuthorAccount( tenantId, fromEmail, header, body, session );
				break;

			case 1702 :
				log.debug( "MSG_UPDATE_AUTHOR" );
				AuthorsManagement.handleUpdateAuthor( tenantId, fromEmail, header, body, session );
				break;

			case 1703 :
				log.debug( "MSG_ASSIGN_AUTHOR" );
				AuthorsManagement.handleAssignAuthor( tenantId, fromEmail, header, body, session );
				break;

			case 1614 :
				log.debug( "MSG_GET_AUTHOR_ACCOUNT_ASSOCIATION" );
				AgentMessages.getAuthorAccountAssociation( tenantId, fromEmail, header, body, session );
				break;

			case 1704 :
				log.debug( "MSG_GET_MEDIA_TYPES" );
				AgentMessages.handleGetMediaItems( tenantId, fromEmail, header, body, session );
				break;

			case 1706 :
				log.debug( "MSG_SAVE_ATTRIBUTES" );
				AgentMessages.handleSaveAttributes( tenantId, fromEmail, header, body, session );
				break;

			case 1707 :
				log.debug( "MSG_UPDATE_TOPIC_THREAD" );
				AgentMessages.handleUpdateTopicThread( tenantId, fromEmail, header, body, session );
				break;
			// Both codes share one handler, which receives lvMsgType to tell them apart.
			case 19501 :
			case 19502 :
				log.debug( "MSG_AGENT_ACCEPT_AID_ITEM / MSG_AGENT_REJECT_AID_ITEM" );
				AgentMessages.handleAgentAIDOffer( tenantId, fromEmail, lvMsgType, header, body, session );
				break;
			case 1616 :
				log.debug( "GET_CALLBACK_URL" );
				AgentMessages.handleCallbackURL( tenantId, fromEmail, header, body, session );
				break;

			case 18000 :
				log.debug( "MSG_CHAT_AGENT_ACCEPT" );
				// Chat-agent handlers get only the body, which is null when the frame had none.
				HandleChatMessages.handleChatAgentAccept( tenantId, fromEmail, body, session );
				break;

			case 18001 :
				log.debug( "MSG_CHAT_AGENT_MESSAGE" );
				HandleChatMessages.handleChatAgentMessage( tenantId, fromEmail, body, session );
				break;

			case 18005 :
				log.debug( "MSG_CHAT_AGENT_TYPING" );
				HandleChatMessages.handleChatAgentTyping( tenantId, fromEmail, body, session );
				break;

			case 18007 :
				log.debug( "MSG_CHAT_AGENT_MESSAGE_RECEIVED" );
				HandleChatMessages.handleChatAgentMessageReceived( tenantId, fromEmail, body, session );
				break;

			case 18002 :
				log.debug( "MSG_CHAT_AGENT_TERMINATE" );
				HandleChatMessages.handleChatAgentTerminate( tenantId, fromEmail, body, session );
				break;

			case 18003 :
				log.debug( "MSG_CHAT_AGENT_TRANSFER" );
				HandleChatMessages.handleChatAgentTransfer( tenantId, fromEmail, body, session );
				break;

			case 18004 :
				log.debug( "MSG_CHAT_AGENT_TO_AGENT" );
				AgentToAgentChat.getInstance( ).handleChatAgenToAgentRequest( tenantId, fromEmail, body, session );
				break;

			case 18008 :
				log.debug( "MSG_CHAT_AGENT_ADD_AGENT_TO_CHAT" );
				HandleChatMessages.handleChatAddAgentToChat( tenantId, fromEmail, body, session );
				break;

			case 18009 :
				log.debug( "MSG_CHAT_AGENT_REMOVE_AGENT_FROM_CHAT" );
				HandleChatMessages.handleChatAgentRemoveFromConf( tenantId, fromEmail, body, session );
				break;

			default :
				log.debug( "Unknown Msg Type: " + lvMsgType );
				break;
		}
	}

	/**
	 * Routes a chat-client frame by messageType to HandleChatMessages. Every case except 17000
	 * needs both chatId and a body object; a missing field is caught and logged with the frame, so
	 * nothing reaches the caller.
	 */
	private void handleChatMsg(Long tenantId, int messageType, JSONObject JSHFMessage, int isForward)
	{

		LoggerI log = Log5jImp.getInstance();
		if (JSHFMessage == null)
			return;
		try
		{
			switch (messageType)
			{
				case 17001 :
					log.debug( "MSG_CHAT_CLIENT_REQUEST" );
					HandleChatMessages.handleNewChatRequest( tenantId, JSHFMessage.getString( "chatId" ), JSHFMessage.getJSONObject( "body" ), session );
					break;

				case 17006 :
					log.debug( "MSG_CHAT_CLIENT_RENEW" );
					// isForward is 0 for a direct client frame and the wrapper's value for a frame
					// forwarded by a peer.
					HandleChatMessages.handleChatClientRenew( tenantId, JSHFMessage.getString( "chatId" ), JSHFMessage.getJSONObject( "body" ), session, isForward );
					break;

				case 17000 :
					log.debug( "MSG_CHAT_KEEP_ALIVE" );
					// A keep-alive needs only chatId; no body is read.
					HandleChatMessages.handleClientKeepAlive( tenantId, JSHFMessage.getString( "chatId" ), session );
					break;

				case 17002 :
					log.debug( "MSG_CHAT_CLIENT_MESSAGE" );
					HandleChatMessages.handleChatClientMessage( tenantId, JSHFMessage.getString( "chatId" ), JSHFMessage.getJSONObject( "body" ), session );
					break;

				case 17003 :
					log.debug( "MSG_CHAT_CLIENT_TERMINATE" );
					HandleChatMessages.handleChatClientTerminate( tenantId, JSHFMessage.getString( "chatId" ), JSHFMessage.getJSONObject( "body" ), session );
					break;

				case 17005 :
					log.debug( "MSG_CHAT_CLIENT_TYPING" );
					HandleChatMessages.handleChatClientMessageTyping( tenantId, JSHFMessage.getString( "chatId" ), JSHFMessage.getJSONObject( "body" ), session );
					break;

				case 17004 :
					log.debug( "MSG_CHAT_CLIENT_MESSAGE_RECEIVED" );
					HandleChatMessages.handleChatClientMessageReceived( tenantId, JSHFMessage.getString( "chatId" ), JSHFMessage.getJSONObject( "body" ), session );
					break;

				default :
					log.debug( "Unknown Msg Type: " + messageType );
					break;
			}
		}
		catch (Exception e)
		{
			log.exception( e, "handleChatMsg:: EXCEPTION [%s]", JSHFMessage.toString( ) );
		}
	}
}
