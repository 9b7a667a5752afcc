package com.sococare.data;

import org.json.JSONObject;

/**
 * A reminder an agent sets on an item (table notifications). dueDate and creationTime are epoch
 * seconds; status 0 = pending, 1 = sent to the agent once it fell due.
 */
public class UserNotification
{
	public static final int STATUS_PENDING = 0;
	public static final int STATUS_SENT = 1;

	private String id;
	private long userId;
	private String subject;
	private String itemId;
	/**
	 * Boxed, but rows read by UserNotificationManager always carry a value, with SQL NULL read as
	 * 0.
	 */
	private Long dueDate;
	private Long creationTime;
	private int status;
	private Item item = null;

	public UserNotification(String id, long userId, String subject, String itemId, Long dueDate, Long creationTime, int status)
	{
		this.id = id;
		this.userId = userId;
		this.subject = subject;
		this.itemId = itemId;
		this.dueDate = dueDate;
		this.creationTime = creationTime;
		this.status = status;
	}

	/**
	 * Includes the attached item, when one was set.
	 */
	public JSONObject toJSON()
	{
		JSONObject lvJSON = new JSONObject();
		lvJSON.put("id", id);
		lvJSON.put("userId", userId);
		lvJSON.put("subject", subject);
		lvJSON.put("itemId", itemId);
		lvJSON.put("dueDate", dueDate);
		lvJSON.put("creationTime", creationTime);
		lvJSON.put("status", status);
		if (item != null)
			lvJSON.put("item", item.toJSON());
		return lvJSON;
	}

	public String getId()
	{
		return id;
	}

	public long getUserId()
	{
		return userId;
	}

	public String getSubject()
	{
		return subject;
	}

	public String getItemId()
	{
		return itemId;
	}

	public Long getDueDate()
	{
		return dueDate;
	}

	public Long getCreationTime()
	{
		return creationTime;
	}

	public int getStatus()
	{
		return status;
	}

	/**
	 * Not set by the constructor; toJSON embeds it only when present.
	 */
	public void setItem(Item item)
	{
		this.item = item;
	}
}
