/*
 * Serves four dashboard requests that arrive over a Jetty WebSocket session, each with a message
 * id from 1900 to 1903 that goes into both its error and its success replies (as msgType in the
 * latter). Every handler takes the same path. It reads its fields from the header and body JSON,
 * and answers GENERAL_ERROR and stops if a field is missing or of the wrong type. It then resolves
 * the Agent for tenant, email and session, and answers INVALID_SESSION if there is none. Otherwise
 * it fetches or updates data and sends the result wrapped by setDashboardSuccess. Replies go out
 * asynchronously through sendStringByFuture, and any exception while sending is swallowed.
 */
package org.renbelio.im;

import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import org.eclipse.jetty.websocket.api.Session;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashBoardsHandler
{


	/**
	 * Message 1900 replies with up to 25 ranked authors carrying influence, relevancy and
	 * sentiment counts, for one profile or, when profileId is -1, across all profiles of the
	 * tenant. It echoes dashBoardId and virtualScreenId back to the client.
	 */
	public static void handleDashBoardsINFLUENCE_RELEVENCY(Long tenantId, String fromEmail , JSONObject header , JSONObject body , Session session )
	{

		LoggerI	log = Log5jImp.getInstance();
		String lvUsername =  "";
		Long lvProfileId = (long) -1;
		int lvDashBoardId = 0;
		int lvVirtualScreenId = 0;
		
		try
		{
			lvUsername  = header.getString("from");
			lvProfileId = body.getLong("profileId");
			lvDashBoardId = body.getInt("dashBoardId");
			lvVirtualScreenId = body.getInt("virtualScreenId");
		} 
		catch (JSONException e) 
		{
			log.debug(" handleDashBoardsINFLUENCE_RELEVENCY: Invalid Message");
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId , fromEmail ,ErrorCodes.GENERAL_ERROR, 1900 ).toString()); 
			} catch (Exception e2){}
			return;
		}		
				
		log.debug(" handleDashBoardsINFLUENCE_RELEVENCY:   user [%s]  [%d]" , lvUsername , lvProfileId);
		
		// The session must belong to a registered agent. The data queries below use the tenant id
		// of that agent, while the replies still carry the tenantId argument.
		Agent lvAgent= Agents.getInstance().getAgent(tenantId, fromEmail , session);
	
		if( lvAgent == null )
		{	
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId , fromEmail , ErrorCodes.INVALID_SESSION, 1900 ).toString());
			} catch (Exception e1) {	} 
			
			return;
		}
		
	
		// A new instance per request keeps the author map it fills apart from other requests.
		DashboardInfluenceTRA dbData = new DashboardInfluenceTRA();
		
		JSONArray lvListOfTotals = dbData.getTotalsForProfile(lvUsername , lvAgent.getTenantId(), lvProfileId);
		
		
		try {
			// If setDashboardSuccess returns null, toString throws inside this try and no reply
			// goes out.
			session.getRemote().sendStringByFuture(setDashboardSuccess(tenantId , fromEmail , 1900 , lvListOfTotals , lvDashBoardId, lvVirtualScreenId).toString());
		} catch (Exception e1) {	}
		
		
	}
	
	/**
	 * Builds the success envelope, and returns null if any put throws. dashBoardId and
	 * virtualScreenId are -1 for requests that do not concern a single dashboard. The payload
	 * array always travels under "totals", whether it holds totals, templates or screens.
	 */
	public static JSONObject setDashboardSuccess(Long tenantId ,String fromEmail ,int msgId , JSONArray pTotals , int dashBoardId, int virtualScreenId)
	{
		JSONObject lvSuccess;

		try {
			lvSuccess = new JSONObject();
			lvSuccess.put("tenantId", tenantId );
			lvSuccess.put("email", fromEmail );
			lvSuccess.put("msgType",msgId);
			lvSuccess.put("status", ErrorCodes.GENERAL_SUCCESS );
			lvSuccess.put("dashBoardId", dashBoardId );
			lvSuccess.put("virtualScreenId", virtualScreenId );
			lvSuccess.put("totals", pTotals);
		} catch (Exception e) { return null; 		}

		return lvSuccess;
	}
	
	
	/**
	 * Message 1901 lists the dashboard templates of the agent's tenant; only the header's from
	 * field is read, and the body is ignored.
	 */
	public static void handleDashBoardsGetTemplates(Long tenantId, String fromEmail , JSONObject header , JSONObject body , Session session )
	{

		LoggerI	log = Log5jImp.getInstance();
		String lvUsername =  "";
				
		try
		{
			lvUsername  = header.getString("from");
		} 
		catch (JSONException e) 
		{
			log.debug(" handleDashBoardsGetTemplates: Invalid Message");
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId , fromEmail ,ErrorCodes.GENERAL_ERROR, 1901 ).toString()); 
			} catch (Exception e2){}
			return;
		}		
				
		log.debug(" handleDashBoardsGetTemplates: user [%s] " , lvUsername );
		
		Agent lvAgent= Agents.getInstance().getAgent(tenantId, fromEmail , session);
	
		if( lvAgent == null )
		{	
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId , fromEmail , ErrorCodes.INVALID_SESSION, 1901 ).toString());
			} catch (Exception e1) {	} 
			
			return;
		}
		
		JSONArray lvListOfTemplates = VirtualScreensHandler.getDashBoardTemplates(lvAgent.getTenantId(), lvUsername);
		
		
		try {
			session.getRemote().sendStringByFuture(setDashboardSuccess(tenantId , fromEmail , 1901 , lvListOfTemplates , -1, -1).toString());
		} catch (Exception e1) {	}
	}
	
	/**
	 * Message 1902 lists this agent's virtual screens, passing the agent id and a null last
	 * argument to getVirtualScreens.
	 */
	public static void handleDashBoardsGetVirtualScreens(Long tenantId, String fromEmail , JSONObject header , JSONObject body , Session session )
	{

		LoggerI	log = Log5jImp.getInstance();
		String lvUsername =  "";
				
		try
		{
			lvUsername  = header.getString("from");
		} 
		catch (JSONException e) 
		{
			log.debug(" handleDashBoardsGetVirtualScreens: Invalid Message");
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId , fromEmail ,ErrorCodes.GENERAL_ERROR, 1902 ).toString()); 
			} catch (Exception e2){}
			return;
		}		
				
		log.debug(" handleDashBoardsGetVirtualScreens: user [%s] " , lvUsername );
		
		Agent lvAgent= Agents.getInstance().getAgent(tenantId, fromEmail , session);
	
		if( lvAgent == null )
		{	
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId , fromEmail , ErrorCodes.INVALID_SESSION, 1902 ).toString());
			} catch (Exception e1) {	} 
			
			return;
		}
		
		JSONArray lvListOfVirtualScreens = VirtualScreensHandler.getVirtualScreens(lvAgent.getTenantId(), lvUsername , lvAgent.getId() , null);
		
		
		try {
			session.getRemote().sendStringByFuture(setDashboardSuccess(tenantId , fromEmail , 1902 , lvListOfVirtualScreens , -1 , -1).toString());
		} catch (Exception e1) {	}
	}
	
	/**
	 * Message 1903 replaces a virtual screen's display name and dashboard list, and replies with
	 * the screen list that updateVirtualScreens returns. virtualScreenId is read here as a string,
	 * unlike the int read for message 1900.
	 */
	public static void handleDashBoardsUpdateVirtualScreens(Long tenantId, String fromEmail , JSONObject header , JSONObject body , Session session )
	{

		LoggerI	log = Log5jImp.getInstance();
		String lvUsername =  "";
		String lvVirtualScreenId ;
		String lvDisplayName = "";
		JSONArray lvDashboards = null;
		
		try
		{
			lvUsername  = header.getString("from");
			lvVirtualScreenId = body.getString("virtualScreenId");
			lvDisplayName = body.getString("displayName");
			// dashboards arrives as a string holding JSON array text, not as a nested array. Text
			// that does not parse raises JSONException and is answered as an invalid message.
			lvDashboards = new JSONArray(body.getString("dashboards"));
			
		} 
		catch (JSONException e) 
		{
			log.debug(" handleDashBoardsUpdateVirtualScreens: Invalid Message");
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId , fromEmail ,ErrorCodes.GENERAL_ERROR, 1903 ).toString()); 
			} catch (Exception e2){}
			return;
		}		
				
		log.debug(" handleDashBoardsUpdateVirtualScreens: user [%s] " , lvUsername );
		
		Agent lvAgent= Agents.getInstance().getAgent(tenantId, fromEmail , session);
	
		if( lvAgent == null )
		{	
			try {
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId , fromEmail , ErrorCodes.INVALID_SESSION, 1903 ).toString());
			} catch (Exception e1) {	} 
			
			return;
		}
		
		JSONArray lvListOfVirtualScreens = VirtualScreensHandler.updateVirtualScreens(lvAgent.getTenantId(), lvUsername,lvAgent.getId(), lvVirtualScreenId, lvDisplayName,
				lvDashboards );
			
		
		try {
			session.getRemote().sendStringByFuture(setDashboardSuccess(tenantId , fromEmail , 1903 , lvListOfVirtualScreens , -1, -1).toString());
		} catch (Exception e1) {	}
	}	
}
