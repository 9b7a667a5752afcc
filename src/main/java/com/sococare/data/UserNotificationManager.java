/*
 * Stores per-user notifications in a tenant's notifications table and lets them be added, changed,
 * listed, deleted and claimed once they fall due. Each public method asks TenantAccessManager for
 * a connection: a write connection for changes and for claiming, a read connection for listing. It
 * then prepares one statement, binds numbered parameters and disconnects in a finally block. The
 * update and delete statements match id, tenantId and userId together. Claiming first selects the
 * due pending rows, then flips each one from pending to sent with a conditional update, and
 * returns only the rows it actually flipped.
 */
package com.sococare.data;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Agent notifications in table notifications (msgTypes 2100 add, 2101 list, 2102 delete,
 * 2104 update; 2103 pushes the ones that fell due).
 */
public class UserNotificationManager
{
	/**
	 * The trailing space lets a WHERE clause be appended directly. The columns listed are the ones
	 * fromResultSet reads by name, and tenantId is not among them.
	 */
	private static final String SELECT_COLUMNS = "SELECT id, userId, subject, itemId, dueDate, creationTime, status FROM notifications ";

	/**
	 * Returns true only when the insert affects at least one row. It returns false, after logging,
	 * when no write connection exists or any exception is thrown. The id, creationTime and status
	 * come from the caller's object as they are.
	 */
	public static boolean AddNotification(Long tenantId, UserNotification notification)
	{
		LoggerI log = Log5jImp.getInstance();

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		// Returning before the try keeps the finally block from calling Disconnect on a null
		// connection.
		if (odbcAccess == null)
			return false;

		try
		{
			odbcAccess.CreatePrepareStatement("INSERT INTO notifications (id, tenantId, userId, subject, itemId, dueDate, creationTime, status) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
			odbcAccess.SetField(1, notification.getId());
			odbcAccess.SetField(2, tenantId);
			odbcAccess.SetField(3, notification.getUserId());
			odbcAccess.SetField(4, notification.getSubject());
			odbcAccess.SetField(5, notification.getItemId());
			odbcAccess.SetField(6, notification.getDueDate());
			odbcAccess.SetField(7, notification.getCreationTime());
			odbcAccess.SetField(8, notification.getStatus());
			// A return inside the try still runs the finally block, so the connection is released
			// on success as well.
			return odbcAccess.InsertUpdate() > 0;
		}
		catch (Exception e)
		{
			log.exception(e, "UserNotificationManager::AddNotification - EXCEPTION insert");
		}
		finally
		{
			odbcAccess.Disconnect();
		}
		return false;
	}

	/**
	 * Changes subject, item and due date and makes the notification pending again; creationTime is
	 * kept.
	 */
	public static boolean UpdateNotification(Long tenantId, UserNotification notification)
	{
		LoggerI log = Log5jImp.getInstance();

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		if (odbcAccess == null)
			return false;

		try
		{
			// Because the WHERE clause requires the caller's userId, an id owned by another user
			// or tenant matches zero rows and the method returns false.
			odbcAccess.CreatePrepareStatement("UPDATE notifications SET subject = ?, itemId = ?, dueDate = ?, status = ? WHERE id = ? AND tenantId = ? AND userId = ?");
			odbcAccess.SetField(1, notification.getSubject());
			odbcAccess.SetField(2, notification.getItemId());
			odbcAccess.SetField(3, notification.getDueDate());
			// The status is forced to pending whatever the object holds, so an already sent
			// notification is pushed again once its new due date passes.
			odbcAccess.SetField(4, UserNotification.STATUS_PENDING);
			odbcAccess.SetField(5, notification.getId());
			odbcAccess.SetField(6, tenantId);
			odbcAccess.SetField(7, notification.getUserId());
			return odbcAccess.InsertUpdate() > 0;
		}
		catch (Exception e)
		{
			log.exception(e, "UserNotificationManager::UpdateNotification - EXCEPTION update");
		}
		finally
		{
			odbcAccess.Disconnect();
		}
		return false;
	}

	public static boolean DeleteNotification(Long tenantId, String id, long userId)
	{
		LoggerI log = Log5jImp.getInstance();

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		if (odbcAccess == null)
			return false;

		try
		{
			// Uses the same owner filter as the update, so an unknown id or another user's id
			// gives false rather than an error.
			odbcAccess.CreatePrepareStatement("DELETE FROM notifications WHERE id = ? AND tenantId = ? AND userId = ?");
			odbcAccess.SetField(1, id);
			odbcAccess.SetField(2, tenantId);
			odbcAccess.SetField(3, userId);
			return odbcAccess.InsertUpdate() > 0;
		}
		catch (Exception e)
		{
			log.exception(e, "UserNotificationManager::DeleteNotification - EXCEPTION delete");
		}
		finally
		{
			odbcAccess.Disconnect();
		}
		return false;
	}

	/**
	 * All notifications of the user, by due date; empty on error, never null.
	 */
	public static List<UserNotification> getUserNotifications(Long tenantId, long userId)
	{
		LoggerI log = Log5jImp.getInstance();
		// The list is created before the connection lookup, so even the no-connection path returns
		// an empty list.
		List<UserNotification> lvList = new LinkedList<UserNotification>();

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (odbcAccess == null)
			return lvList;

		try
		{
			odbcAccess.CreatePrepareStatement(SELECT_COLUMNS + "WHERE tenantId = ? AND userId = ? ORDER BY dueDate");
			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, userId);
			ResultSet r = odbcAccess.Select();
			// If an exception is thrown mid-loop, the rows read so far stay in the list and are
			// returned as a partial result.
			while (r.next())
				lvList.add(fromResultSet(r));
		}
		catch (Exception e)
		{
			log.exception(e, "UserNotificationManager::getUserNotifications - EXCEPTION select");
		}
		finally
		{
			odbcAccess.Disconnect();
		}
		return lvList;
	}

	/**
	 * The user's pending notifications whose due date has passed, each marked sent so it is
	 * returned only once (also when several servers poll); null when no connection is available.
	 */
	public static JSONArray getListOfExpiredNotification(Long tenantId, Long userId)
	{
		LoggerI log = Log5jImp.getInstance();

		// A write connection is needed because this method also updates the rows it finds.
		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		if (odbcAccess == null)
			return null;

		// The array is created only after the null check. Null therefore means no connection,
		// while an empty array means nothing was due or an exception was logged.
		JSONArray lvExpired = new JSONArray();
		try
		{
			odbcAccess.CreatePrepareStatement(SELECT_COLUMNS + "WHERE tenantId = ? AND userId = ? AND status = ? AND dueDate <= ? ORDER BY dueDate");
			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, userId);
			odbcAccess.SetField(3, UserNotification.STATUS_PENDING);
			// Due dates are compared in whole epoch seconds, for example 5000999 ms becomes 5000
			// s. A row whose dueDate equals the current second is included because the comparison
			// is <=.
			odbcAccess.SetField(4, System.currentTimeMillis() / 1000);
			ResultSet r = odbcAccess.Select();
			// All rows are read before any update is prepared, so no new statement is prepared on
			// this connection while the result set is still being iterated.
			List<UserNotification> lvDue = new LinkedList<UserNotification>();
			while (r.next())
				lvDue.add(fromResultSet(r));

			for (UserNotification lvNotification : lvDue)
			{
				// Requiring status = pending makes the flip conditional. If another poller has
				// already marked the row sent, zero rows change and the row is skipped, so each
				// notification is returned at most once.
				odbcAccess.CreatePrepareStatement("UPDATE notifications SET status = ? WHERE id = ? AND status = ?");
				odbcAccess.SetField(1, UserNotification.STATUS_SENT);
				odbcAccess.SetField(2, lvNotification.getId());
				odbcAccess.SetField(3, UserNotification.STATUS_PENDING);
				if (odbcAccess.InsertUpdate() > 0)
				{
					JSONObject lvJSON = lvNotification.toJSON();
					// toJSON reflects the pending status that was read, so it is overwritten here
					// to match the row's new status.
					lvJSON.put("status", UserNotification.STATUS_SENT);
					lvExpired.put(lvJSON);
				}
			}
		}
		catch (Exception e)
		{
			log.exception(e, "UserNotificationManager::getListOfExpiredNotification - EXCEPTION");
		}
		finally
		{
			odbcAccess.Disconnect();
		}
		return lvExpired;
	}

	/**
	 * Reads by column name. A SQL NULL in a numeric column comes back as 0 from getLong or getInt,
	 * as JDBC specifies.
	 */
	private static UserNotification fromResultSet(ResultSet r) throws java.sql.SQLException
	{
		return new UserNotification(r.getString("id"), r.getLong("userId"), r.getString("subject"), r.getString("itemId"),
				r.getLong("dueDate"), r.getLong("creationTime"), r.getInt("status"));
	}
}
