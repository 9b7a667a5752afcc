package com.sococare.data;

import org.json.JSONObject;

/**
 * One automated rule hit on an item (automatedrules: itemId, priority, posttag); id is the item id.
 */
public class Rule
{
	private String id = null;
	private int priority = 0;
	private String tag = null;

	public Rule()
	{
	}

	/**
	 * id is not written. priority is 0 unless set, and a null tag leaves its key out.
	 */
	public JSONObject toJSON()
	{
		JSONObject lvJSON = new JSONObject();
		lvJSON.put("priority", priority);
		lvJSON.put("tag", tag);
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

	public void setPriority(int priority)
	{
		this.priority = priority;
	}

	public void setTag(String tag)
	{
		this.tag = tag;
	}
}
