package org.renbelio.im;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import org.json.JSONObject;

/**
 * One customer interaction as offered to agents: the Item, plus its auto topic
 * (socialitemstags.autoTopic, 0 = none), the ACD group it is offered to (-1 = all agents) and,
 * for an interaction created already responded, its response date, stored as resDate.
 */
public class Interaction extends com.sococare.data.Item
{
	/**
	 * 0 means no auto topic.
	 */
	private Long autoTopic = 0L;
	/**
	 * -1 offers the interaction to all agents.
	 */
	private Long groupId = -1L;
	/**
	 * Null lets getResDate fall back to the Item's own date.
	 */
	private String respondedDate = null;

	public Interaction()
	{
	}

	/**
	 * Releases an item an agent refused: back to the queue, unassigned.
	 */
	public static void updateWorkedById(Long tenantId, String itemId)
	{
		LoggerI log = Log5jImp.getInstance();

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		if (odbcAccess == null)
			return;

		try
		{
			odbcAccess.CreatePrepareStatement("UPDATE socialitems SET workedById = 0, assignedTime = 0 WHERE id = ?");
			odbcAccess.SetField(1, itemId);
			odbcAccess.InsertUpdate();
		}
		catch (Exception e)
		{
			log.exception(e, "EXCEPTION:: Interaction::updateWorkedById item[%s]", itemId);
		}
		finally
		{
			odbcAccess.Disconnect();
		}
	}

	@Override
	public JSONObject toJSON()
	{
		// respondedDate is not written as its own key; it only reaches the JSON through
		// getResDate.
		JSONObject lvJSON = super.toJSON();
		lvJSON.put("groupId", groupId);
		lvJSON.put("autoTopic", autoTopic);
		return lvJSON;
	}

	@Override
	protected long getResDate()
	{
		if (respondedDate != null)
			return Long.parseLong(respondedDate);
		return super.getResDate();
	}

	public Long getAutoTopic()
	{
		return autoTopic;
	}

	public void setAutoTopic(long autoTopic)
	{
		this.autoTopic = autoTopic;
	}

	public void setGroupId(Long groupId)
	{
		this.groupId = groupId;
	}

	public void setRespondedDate(String respondedDate)
	{
		this.respondedDate = respondedDate;
	}
}
