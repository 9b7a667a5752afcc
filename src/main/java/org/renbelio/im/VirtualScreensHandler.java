/*
 * Reads and writes per-tenant virtual screens and the dashboards placed on them, through an
 * ODBCAccess connection taken from TenantAccessManager, and returns results as org.json arrays.
 * Each method that opens a connection prepares its statements, binds fields by position, runs them
 * and disconnects in a finally block. Errors are logged and turned into empty or partial results
 * instead of being thrown. getVirtualScreens folds joined screen and config rows into
 * VirtualScreen objects, and getDashBoardTemplates lists templates. updateVirtualScreens checks
 * ownership, then clears, renames and refills a screen before re-reading it through
 * getVirtualScreens.
 */
package org.renbelio.im;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

public class VirtualScreensHandler {
	
	/**
	 * Returns all screens of agentId, or only the screen with virtualScreenId when that is not
	 * null, as an array of VirtualScreen JSON. pUsername is used only in log lines. A missing
	 * driver or connection gives an empty array.
	 */
	public static JSONArray getVirtualScreens(Long tenantId,String pUsername,Long agentId,String virtualScreenId)
	{
		
		JSONArray lvArray = new JSONArray();
		LoggerI log = Log5jImp.getInstance();
		log.debug("Agent[%s]: getVirtualScreens", pUsername);
		try {

			// Loads the MySQL JDBC driver class. If the class is missing, the method returns the
			// empty array before asking for any connection.
			Class.forName("com.mysql.jdbc.Driver");

		} catch (ClassNotFoundException e) {

			log.exception(e, "Agent[%s]:  getVirtualScreens - EXCEPTION drive name", pUsername);
			return lvArray;
		
		}
		
		// A null connection gives the empty array without running a query.
		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		
		if (odbcAccess == null)
		{
			return lvArray;	
		}
		
		// Keyed by virtual screen id, so the several joined rows of one screen collect into a
		// single VirtualScreen. The iteration order of this map, not the query order, decides the
		// order of screens in the output.
		ConcurrentHashMap<String, VirtualScreen>  lvVirtualScreensMap = new ConcurrentHashMap<String,VirtualScreen>();
		
		try
		{					
			// Both queries select the same columns, and the second adds a screen id condition.
			// Because of the INNER JOIN, a screen with no virtualscreensconfig row is not returned
			// at all.
			if (virtualScreenId == null)
			{
				String lvQuery = "SELECT virtualscreensconfig.id as dashboardId,virtualscreens.id as virtualScreenId,position,displayName,refreshTime,dashBoardTemplateId,filterReportDateRangeStart,filterReportDateRangeEnd, filterDataIntervals, filterGroupId, filterProfileId, filterClusterId, filterDispositionId,filterAttributes, virtualscreensconfig.filterMedia ,filterInfluenceScore, filterSPAM,filterSentiment  FROM virtualscreens  INNER JOIN virtualscreensconfig on virtualscreensconfig.virtualScreenId = virtualscreens.id  WHERE userId = ? ";
				odbcAccess.CreatePrepareStatement(lvQuery);
				odbcAccess.SetField(1, agentId);
			}
			else
			{
				String lvQuery = "SELECT virtualscreensconfig.id as dashboardId,virtualscreens.id as virtualScreenId,position,displayName,refreshTime,dashBoardTemplateId,filterReportDateRangeStart,filterReportDateRangeEnd, filterDataIntervals, filterGroupId, filterProfileId, filterClusterId, filterDispositionId, filterAttributes, filterMedia ,filterInfluenceScore, filterSPAM,filterSentiment  FROM virtualscreens  INNER JOIN virtualscreensconfig on virtualscreensconfig.virtualScreenId = virtualscreens.id  WHERE userId = ? AND virtualscreens.id = ?";
				odbcAccess.CreatePrepareStatement(lvQuery);
				odbcAccess.SetField(1, agentId);
				odbcAccess.SetField(2, virtualScreenId);	
			}
			
			

			ResultSet r = odbcAccess.Select();
			while (r.next()) {
				
				String lvVirtualScreenId = r.getString("virtualScreenId");
				// Example: rows (A, template 3), (A, template 5) and (B, template 0) give screen A
				// with two dashboards and screen B with none. Each screen's display name comes
				// from its first row.
				VirtualScreen lvVirtualScreen =  lvVirtualScreensMap.get(lvVirtualScreenId);
				
				if ( lvVirtualScreen == null)
				{
					lvVirtualScreen  = new VirtualScreen();
					lvVirtualScreen.setId(lvVirtualScreenId);
					lvVirtualScreen.setDisplayName(r.getString("displayName"));
					
					lvVirtualScreensMap.put(lvVirtualScreenId, lvVirtualScreen);
				}
				
				long lvDashBoardTemplateId = r.getLong("dashBoardTemplateId");
				
				// Only rows with a positive template id become dashboards. A NULL
				// dashBoardTemplateId reads as 0 through getLong and is skipped, which leaves the
				// screen in the map with no dashboards.
				if (lvDashBoardTemplateId > 0)
				{
					VirtualScreenDashBoard lvTemplateId = new VirtualScreenDashBoard();
					lvTemplateId.setDashboardId(r.getLong("dashboardId"));
					lvTemplateId.setPosition(r.getInt("position"));
					lvTemplateId.setDashBoardTemplateId(lvDashBoardTemplateId);
					lvTemplateId.setRefreshTime(r.getInt("refreshTime"));
					lvTemplateId.setFilterReportDateRangeStart(r.getLong("filterReportDateRangeStart"));
					lvTemplateId.setFilterReportDateRangeEnd(r.getLong("filterReportDateRangeEnd"));
					lvTemplateId.setFilterDataIntervals(r.getInt("filterDataIntervals"));
					lvTemplateId.setFilterGroupId(r.getLong("filterGroupId"));
					lvTemplateId.setFilterProfileId(r.getLong("filterProfileId"));
					lvTemplateId.setFilterClusterId(r.getLong("filterClusterId"));
					lvTemplateId.setFilterDispositionId(r.getLong("filterDispositionId"));
					lvTemplateId.setFilterInfluenceScore(r.getInt("filterInfluenceScore"));
					lvTemplateId.setFilterSPAM(r.getInt("filterSPAM"));
					lvTemplateId.setFilterSentiment(r.getInt("filterSentiment"));
					// Both columns hold JSON text that the setters parse, and null or short
					// strings are replaced with defaults.
					lvTemplateId.setFilterAttributes(r.getString("filterAttributes"));
					lvTemplateId.setFilterMedia(r.getString("filterMedia"));
					
					lvVirtualScreen.addDashBoard(lvTemplateId);
				}
				
				
			}
		}
		
		catch(Exception e)
		{
			// An error part way through the rows is only logged; screens already collected in the
			// map are still serialized and returned below.
			log.exception(e, "Agent[%s]:  getVirtualScreens - EXCEPTION ", pUsername);
		}
		finally
		{
			// Runs after both success and failure, before the map is turned into JSON, which needs
			// no connection.
			odbcAccess.Disconnect();
		}
		
		
		for (Map.Entry<String, VirtualScreen> entry : lvVirtualScreensMap.entrySet()) {
		
			VirtualScreen lvVS = entry.getValue();
			lvArray.put(lvVS.toJSON());
			
		}	
		
		return lvArray;
		
	}
	
	/**
	 * Lists every row of dashboardtemplates in the tenant's database as DashBoardTemplate JSON, in
	 * result order; pUsername is used only for logging. Any failure ends the loop, and templates
	 * already added stay in the returned array.
	 */
	public static JSONArray getDashBoardTemplates(Long tenantId,String pUsername)
	{
		
		JSONArray lvArray = new JSONArray();
		LoggerI log = Log5jImp.getInstance();
		log.debug("Agent[%s]: getDashBoardTemplates", pUsername);
		try {

			Class.forName("com.mysql.jdbc.Driver");

		} catch (ClassNotFoundException e) {

			log.exception(e, "Agent[%s]:  getDashBoardTemplates - EXCEPTION drive name", pUsername);
			return lvArray;
		
		}
		
		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		
		if (odbcAccess == null)
		{
			return lvArray;	
		}

		try
		{
			
			String lvQuery = "SELECT id,screenPositions,jsFileName,urlImage,displayName,filterReportDateRangeStart,filterReportDateRangeEnd, filterDataIntervals, filterGroupId, filterProfileId, filterClusterId, filterDispositionId,filterInfluenceScore, filterSPAM,filterSentiment,reloadMode,filterAttributes,filterMedia  FROM dashboardtemplates";
			odbcAccess.CreatePrepareStatement(lvQuery);
	
			ResultSet r = odbcAccess.Select();
			while (r.next()) {
				
				DashBoardTemplate lvTemplated = new DashBoardTemplate();
				
				lvTemplated.setId(r.getLong("id"));
				lvTemplated.setScreenPositions(r.getInt("screenPositions"));
				lvTemplated.setJsFileName(r.getString("jsFileName"));
				lvTemplated.setUrlImage(r.getString("urlImage"));
				lvTemplated.setDisplayName(r.getString("displayName"));
				lvTemplated.setReloadMode(r.getInt("reloadMode"));
				
				// The filter columns are read with getInt, so a NULL column arrives as 0.
				lvTemplated.setFilterReportDateRangeStart(r.getInt("filterReportDateRangeStart"));
				lvTemplated.setFilterReportDateRangeEnd(r.getInt("filterReportDateRangeEnd"));
				lvTemplated.setFilterDataIntervals(r.getInt("filterDataIntervals"));
				lvTemplated.setFilterGroupId(r.getInt("filterGroupId"));
				lvTemplated.setFilterProfileId(r.getInt("filterProfileId"));
				lvTemplated.setFilterClusterId(r.getInt("filterClusterId"));
				lvTemplated.setFilterDispositionId(r.getInt("filterDispositionId"));
				lvTemplated.setFilterInfluenceScore(r.getInt("filterInfluenceScore"));
				lvTemplated.setFilterSPAM(r.getInt("filterSPAM"));
				lvTemplated.setFilterSentiment(r.getInt("filterSentiment"));
				lvTemplated.setFilterAttributes(r.getInt("filterAttributes"));
				lvTemplated.setFilterMedia(r.getInt("filterMedia"));

				
				lvArray.put(lvTemplated.toJSON());
	
			}
		}
		
		catch(Exception e)
		{
			log.exception(e, "Agent[%s]:  getDashBoardTemplates - EXCEPTION ", pUsername);
		}
		finally
		{		
			odbcAccess.Disconnect();
		}
		
		return lvArray;
		
	}
	
	/**
	 * Replaces the name and dashboards of one screen owned by agentId, then returns that screen as
	 * re-read from the database, in the shape getVirtualScreens produces. Each element of
	 * pDashboards must carry every key read below, with filterAttributes as an array and
	 * filterMedia as an object.
	 */
	public static JSONArray updateVirtualScreens(Long tenantId,String pUsername,Long agentId,String virtualScreenId,String  displayName,JSONArray pDashboards)
	{
		
		JSONArray lvArray = new JSONArray();
		LoggerI log = Log5jImp.getInstance();
		log.debug("Agent[%s]: updateVirtualScreens pDashboards[%s] displayName[%s] id" + virtualScreenId, pUsername,pDashboards,displayName );
		try {

			Class.forName("com.mysql.jdbc.Driver");

		} catch (ClassNotFoundException e) {

			log.exception(e, "Agent[%s]:  updateVirtualScreens - EXCEPTION drive name", pUsername);
			return lvArray;
		}
		
		// Ownership is checked before any write. When the check fails, the screen is only re-read,
		// and since that read also filters on the agent, a screen with a different userId comes
		// back as an empty array.
		if (!isVirtualScreenOfAgent(tenantId, pUsername, agentId, virtualScreenId))
		{
			return getVirtualScreens(tenantId, pUsername, agentId,virtualScreenId);
		}
		
		// existing dashboards of the screen are replaced by the given list
		deleteVirtualScreensDashboards(tenantId, pUsername, virtualScreenId);
		// The delete above and this rename each take their own write connection and run before the
		// inserts. With a null pDashboards, the screen therefore ends with its new name and no
		// dashboards.
		updateVirtualScreensName(tenantId, pUsername, virtualScreenId,displayName);
		
		if (pDashboards == null)
		{
			return getVirtualScreens(tenantId, pUsername, agentId,virtualScreenId);
		}
		
		
		// By this point the old dashboards are already deleted; if no write connection is
		// returned, an empty array is returned without re-reading.
		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		
		if (odbcAccess == null)
		{
			return lvArray;	
		}
		
		try
		{
					
			// Runs one INSERT per element, in array order, and takes position from the element,
			// not from its index. A missing key or a wrong type throws JSONException, which stops
			// the loop at that element and is logged below.
			for (int i = 0 ; i < pDashboards.length() ; i ++ )
			{	
				String lvQuery = "INSERT INTO virtualscreensconfig (virtualScreenId,dashBoardTemplateId,filterReportDateRangeStart,filterReportDateRangeEnd, filterDataIntervals, filterGroupId, filterProfileId, filterClusterId, filterDispositionId,filterInfluenceScore, filterSPAM,filterSentiment,position,refreshTime,filterAttributes,filterMedia)  VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
				odbcAccess.CreatePrepareStatement(lvQuery);
				odbcAccess.SetField(1, virtualScreenId);
				odbcAccess.SetField(2, pDashboards.getJSONObject(i).getLong("dashboardTemplateId"));
				odbcAccess.SetField(3, pDashboards.getJSONObject(i).getLong("filterReportDateRangeStart"));
				odbcAccess.SetField(4, pDashboards.getJSONObject(i).getLong("filterReportDateRangeEnd"));
				odbcAccess.SetField(5, pDashboards.getJSONObject(i).getInt("filterDataIntervals"));
				odbcAccess.SetField(6, pDashboards.getJSONObject(i).getLong("filterGroupId"));
				odbcAccess.SetField(7, pDashboards.getJSONObject(i).getLong("filterProfileId"));
				odbcAccess.SetField(8, pDashboards.getJSONObject(i).getLong("filterClusterId"));
				odbcAccess.SetField(9, pDashboards.getJSONObject(i).getLong("filterDispositionId"));
				odbcAccess.SetField(10, pDashboards.getJSONObject(i).getInt("filterInfluenceScore"));
				odbcAccess.SetField(11, pDashboards.getJSONObject(i).getInt("filterSPAM"));
				odbcAccess.SetField(12, pDashboards.getJSONObject(i).getInt("filterSentiment"));
				odbcAccess.SetField(13, pDashboards.getJSONObject(i).getInt("position"));
				odbcAccess.SetField(14,  pDashboards.getJSONObject(i).getInt("refreshTime"));
				// The two filters are stored back as JSON text, the same form that
				// setFilterAttributes and setFilterMedia parse on the read path.
				odbcAccess.SetField(15,  pDashboards.getJSONObject(i).getJSONArray("filterAttributes").toString());
				odbcAccess.SetField(16,  pDashboards.getJSONObject(i).getJSONObject("filterMedia").toString());
				odbcAccess.InsertUpdate();
				
			}
			
		}
		
		catch(Exception e)
		{
			log.exception(e, "Agent[%s]:  updateVirtualScreens - EXCEPTION ", pUsername);
			
		}
		finally
		{
			odbcAccess.Disconnect();
		}
		
		// Reading back gives the caller the screen as stored, including any dashboards whose
		// insert ran before a failure.
		return getVirtualScreens(tenantId, pUsername, agentId,virtualScreenId);
		
	}
	
	/**
	 * True only when a virtualscreens row has both this id and this userId. A missing connection
	 * or a query error gives false, and updateVirtualScreens then writes nothing.
	 */
	private static boolean isVirtualScreenOfAgent(Long tenantId,String pUsername,Long agentId,String virtualScreenId)
	{
		LoggerI log = Log5jImp.getInstance();
		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		
		if (odbcAccess == null)
		{
			return false;
		}
		
		try
		{
			String lvQuery = "SELECT id FROM virtualscreens WHERE id = ? AND userId = ?";
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, virtualScreenId);
			odbcAccess.SetField(2, agentId);
			
			ResultSet r = odbcAccess.Select();
			// Only whether a first row exists matters; the id value itself is not read.
			return r.next();
		}
		catch(Exception e)
		{
			log.exception(e, "Agent[%s]:  isVirtualScreenOfAgent - EXCEPTION ", pUsername);
			return false;
		}
		finally
		{
			odbcAccess.Disconnect();
		}
	}
	
	/**
	 * Removes every virtualscreensconfig row of the screen, filtering on the screen id alone.
	 * Within this class it is called only after updateVirtualScreens has checked ownership. Errors
	 * are only logged, so the caller cannot tell whether rows were removed.
	 */
	public static void deleteVirtualScreensDashboards(Long tenantId,String pUsername,String virtualScreenId)
	{
		
		LoggerI log = Log5jImp.getInstance();
		log.debug("Agent[%s]: deleteVirtualScreensDashboards", pUsername);
		try {

			Class.forName("com.mysql.jdbc.Driver");

		} catch (ClassNotFoundException e) {

			log.exception(e, "Agent[%s]:  deleteVirtualScreensDashboards - EXCEPTION drive name", pUsername);
			return;
		
		}
		
		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		
		if (odbcAccess == null)
		{
			return;	
		}
		
		try
		{
			String lvQuery = "DELETE from virtualscreensconfig WHERE virtualScreenId = ?";
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, virtualScreenId);
			
			odbcAccess.InsertUpdate();
			
		}
		
		catch(Exception e)
		{
			log.exception(e, "Agent[%s]:  getVirtualScreens - EXCEPTION ", pUsername);
			
		}
		finally
		{
			odbcAccess.Disconnect();
		}
		
	}
	
	/**
	 * Sets displayName on the virtualscreens row with this id, filtering on the screen id alone as
	 * the delete does. Errors are only logged, so the caller cannot tell whether a row changed.
	 */
	public static void updateVirtualScreensName(Long tenantId,String pUsername,String virtualScreenId,String displayName)
	{
		
		LoggerI log = Log5jImp.getInstance();
		log.debug("Agent[%s]: updateVirtualScreensName", pUsername);
		try {

			Class.forName("com.mysql.jdbc.Driver");

		} catch (ClassNotFoundException e) {

			log.exception(e, "Agent[%s]:  updateVirtualScreensName - EXCEPTION drive name", pUsername);
			return;
		
		}
		
		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		
		if (odbcAccess == null)
		{
			return;	
		}
		
		try
		{
			String lvQuery = "UPDATE virtualscreens set displayName = ? WHERE id = ? ";
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, displayName);
			odbcAccess.SetField(2, virtualScreenId);

			
			odbcAccess.InsertUpdate();
			
		}
		
		catch(Exception e)
		{
			log.exception(e, "Agent[%s]:  updateVirtualScreensName - EXCEPTION ", pUsername);
			
		}
		finally
		{
			odbcAccess.Disconnect();
		}
		
	}

}
