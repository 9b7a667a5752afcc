package com.sococare.data;

import org.json.JSONObject;

/**
 * One agent reply to an item (socialitemsreplies joined with users); parentId is the item id,
 * name is the replying agent's first and last name, replyTime is in epoch seconds.
 */
public class ItemReply
{
	private String id;
	private String parentId;
	private long profileId;
	private long replyTime;
	private long userId;
	private String replyText;
	private String name;

	public ItemReply(String id, String parentId, long profileId, long replyTime, long userId, String replyText, String name)
	{
		this.id = id;
		this.parentId = parentId;
		this.profileId = profileId;
		this.replyTime = replyTime;
		this.userId = userId;
		this.replyText = replyText;
		this.name = name;
	}

	/**
	 * replyTime stays in epoch seconds. A null replyText or name leaves its key out, because
	 * org.json's put with a null value removes the key.
	 */
	public JSONObject toJSON()
	{
		JSONObject lvJSON = new JSONObject();
		lvJSON.put("id", id);
		lvJSON.put("parentId", parentId);
		lvJSON.put("profileId", profileId);
		lvJSON.put("replyTime", replyTime);
		lvJSON.put("userId", userId);
		lvJSON.put("replyText", replyText);
		lvJSON.put("name", name);
		return lvJSON;
	}

	public String getParentId()
	{
		return parentId;
	}
}
