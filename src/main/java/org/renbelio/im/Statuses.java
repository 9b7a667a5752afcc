/*
 * Defines fixed ids for the built-in agent statuses and builds the JSON list offered to an agent.
 * The ten built-in statuses come first, in a fixed order, followed by the tenant's own statuses
 * from the database.
 */
package org.renbelio.im;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.json.JSONArray;

public class Statuses
{
	/**
	 * Available is 0 and Busy is 1; every other built-in id is negative.
	 */
	public static long	STATUS_OFFLINE		= -1000;
	public static long	STATUS_AVAILABLE	= 0;
	public static long	STATUS_BUSY			= 1;
	public static long	STATUS_LOGGEDOUT	= -1020;
	public static long	STATUS_ONSOCIAL		= -2000;
	public static long	STATUS_ONCHAT		= -3000;
	public static long	STATUS_ONEMAIL		= -4000;
	public static long	STATUS_REFUSED_ITEM	= -5000;
	public static long	STATUS_LOGGEDIN		= -6000;
	public static long	STATUS_VIDEO		= -7000;


	/**
	 * Only Available is built in with shouldDisplay 1, while every tenant status read from the
	 * database gets 1. If the MySQL JDBC driver class cannot be loaded, no connection is available
	 * or the query fails, the built-in list is still returned, so the result is never null. A
	 * failure partway through reading keeps the tenant rows already added.
	 */
	public static JSONArray getStatuses(String pUsername, Long tenantId)
	{
		LoggerI log = Log5jImp.getInstance();
		log.debug("Agent[%s]:  getStatuses", pUsername);

		JSONArray lvJsonArray = new JSONArray();

		Status lvStatus = new Status(STATUS_AVAILABLE, "Available",1);
		lvJsonArray.put(lvStatus.toJSON());

		lvStatus = new Status(STATUS_BUSY, "Busy",0);
		lvJsonArray.put(lvStatus.toJSON());
		
		lvStatus = new Status(STATUS_OFFLINE, "Offline",0);
		lvJsonArray.put(lvStatus.toJSON());

		lvStatus = new Status(STATUS_LOGGEDOUT, "Logged Out",0);
		lvJsonArray.put(lvStatus.toJSON());

		lvStatus = new Status(STATUS_LOGGEDIN, "Logged In",0);
		lvJsonArray.put(lvStatus.toJSON());

		lvStatus = new Status(STATUS_ONSOCIAL, "On Social",0);
		lvJsonArray.put(lvStatus.toJSON());

		lvStatus = new Status(STATUS_ONCHAT, "On Chat",0);
		lvJsonArray.put(lvStatus.toJSON());

		lvStatus = new Status(STATUS_ONEMAIL, "On Email",0);
		lvJsonArray.put(lvStatus.toJSON());

		lvStatus = new Status(STATUS_REFUSED_ITEM, "Refused Item",0);
		lvJsonArray.put(lvStatus.toJSON());

		lvStatus = new Status(STATUS_VIDEO, "On Video",0);
		lvJsonArray.put(lvStatus.toJSON());

		// Without the driver only the built-in statuses are returned
		try
		{
			Class.forName("com.mysql.jdbc.Driver");
		}
		catch (ClassNotFoundException e)
		{
			log.exception(e, "Agent[%s]:  getStatuses - EXCEPTION drive name", pUsername);
			return lvJsonArray;
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (odbcAccess == null)
			return lvJsonArray;
		try
		{
			// Only rows of this tenant whose deletionTime is 0 are read.
			String lvQuery = "SELECT id,name FROM statuses WHERE tenantId = ? AND deletionTime = 0";
			log.debug("Agent[%s]:  getStatuses query [%s] ", pUsername, lvQuery);
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);

			ResultSet r = odbcAccess.Select();
			while (r.next())
			{
				lvStatus = new Status(r.getLong("id"), r.getString("name"),1);
				lvJsonArray.put(lvStatus.toJSON());
			}
			log.debug("Agent[%s]:  getStatuses got list of statuses ", pUsername);
		}
		catch (SQLException e)
		{
			log.exception(e, "Agent[%s]:  getStatuses - EXCEPTION select", pUsername);

			return lvJsonArray;
		}
		finally
		{
			// Runs on the normal path and after an SQLException, returning the connection either
			// way.
			odbcAccess.Disconnect();
		}

		return lvJsonArray;
	}
}
