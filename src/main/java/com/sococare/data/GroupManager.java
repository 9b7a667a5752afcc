package com.sococare.data;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.renbelio.im.Tenants;

/**
 * Group lookups: groups (id, name, tenantId, deletionTime), groupusers (groupId, userId) and
 * profiles.groupId, the group that receives the chats of a profile.
 */
public class GroupManager
{
	/**
	 * The group of a profile, or null when the profile is unknown or on error.
	 */
	public static Long getGroupIdFromProfileId(Long tenantId, Long profileId)
	{
		LoggerI log = Log5jImp.getInstance();

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (odbcAccess == null)
			return null;

		try
		{
			// Only the profile id is matched. The tenant only picks the connection.
			odbcAccess.CreatePrepareStatement("SELECT groupId FROM profiles WHERE id = ?");
			odbcAccess.SetField(1, profileId);

			ResultSet r = odbcAccess.Select();
			// getLong turns a NULL groupId into 0. Null comes back only for an unknown profile or
			// an error.
			if (r.next())
				return r.getLong("groupId");
		}
		catch (Exception e)
		{
			log.exception(e, "GroupManager::getGroupIdFromProfileId - EXCEPTION select");
		}
		finally
		{
			odbcAccess.Disconnect();
		}
		return null;
	}

	/**
	 * The live groups of the tenant; null when no connection is available.
	 */
	public static List<Group> getTenantGroups(Long tenantId)
	{
		LoggerI log = Log5jImp.getInstance();

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (odbcAccess == null)
			return null;

		// A query error leaves this empty or partial list, not null. Null means only no
		// connection. No ORDER BY, so the order is whatever the database returns.
		List<Group> lvGroups = new LinkedList<Group>();
		try
		{
			odbcAccess.CreatePrepareStatement("SELECT id, name FROM groups WHERE tenantId = ? AND deletionTime = 0");
			odbcAccess.SetField(1, tenantId);

			ResultSet r = odbcAccess.Select();
			while (r.next())
				lvGroups.add(new Group(r.getLong("id"), r.getString("name")));
		}
		catch (Exception e)
		{
			log.exception(e, "GroupManager::getTenantGroups - EXCEPTION select");
		}
		finally
		{
			odbcAccess.Disconnect();
		}
		return lvGroups;
	}

	/**
	 * The groups of one user (null when no connection is available).
	 */
	public static List<Long> getUserGroups(Long tenantId, long userId)
	{
		return Tenants.getGroupId(tenantId, userId);
	}

	/**
	 * The emails of the group's agents; never null.
	 */
	public static List<String> getUsersEmailFromGroup(Long tenantId, Long groupId)
	{
		List<String> lvEmails = Tenants.getGroupUsersAsList(tenantId, groupId);
		// Null from Tenants becomes an empty list so callers can iterate without a check.
		if (lvEmails == null)
			return new LinkedList<String>();
		return lvEmails;
	}

	/**
	 * userId to the ids of the user's groups, for every user in a group of the tenant; null when no
	 * connection is available.
	 */
	public static Map<Long, List<Long>> getUsersGroups(Long tenantId)
	{
		LoggerI log = Log5jImp.getInstance();

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (odbcAccess == null)
			return null;

		Map<Long, List<Long>> lvUsersGroups = new HashMap<Long, List<Long>>();
		try
		{
			// Users in no group get no key at all.
			odbcAccess.CreatePrepareStatement("SELECT userId, groupId FROM groupusers JOIN groups ON groupusers.groupId = groups.id WHERE groups.tenantId = ?");
			odbcAccess.SetField(1, tenantId);

			ResultSet r = odbcAccess.Select();
			while (r.next())
			{
				// Rows (userId, groupId) (7,1), (7,3), (9,1) give {7: [1, 3], 9: [1]}.
				Long lvUserId = r.getLong("userId");
				List<Long> lvGroups = lvUsersGroups.get(lvUserId);
				if (lvGroups == null)
				{
					lvGroups = new LinkedList<Long>();
					lvUsersGroups.put(lvUserId, lvGroups);
				}
				lvGroups.add(r.getLong("groupId"));
			}
		}
		catch (Exception e)
		{
			log.exception(e, "GroupManager::getUsersGroups - EXCEPTION select");
		}
		finally
		{
			odbcAccess.Disconnect();
		}
		// A query error leaves the groups read so far.
		return lvUsersGroups;
	}
}
