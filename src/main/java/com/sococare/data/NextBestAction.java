package com.sococare.data;

import org.json.JSONObject;

/**
 * One suggested next action for an item (agentnextaction: itemId, action); id is the item id.
 */
public class NextBestAction
{
	private String id = null;
	private String action = null;

	public NextBestAction()
	{
	}

	/**
	 * Only action is written and id stays out of the JSON. A null action gives an empty object.
	 */
	public JSONObject toJSON()
	{
		JSONObject lvJSON = new JSONObject();
		lvJSON.put("action", action);
		return lvJSON;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public void setAction(String action)
	{
		this.action = action;
	}
}
