package com.sococare.data;

import org.json.JSONObject;

/**
 * One row of groups. Its JSON ({"id","name"}) is what activelogins.groups stores and
 * Tenants.loadAgentActiveGroups reads back by "id".
 */
public class Group
{
	private long id;
	private String name;

	public Group(long id, String name)
	{
		this.id = id;
		this.name = name;
	}

	/**
	 * The key "id" is read back from rows already stored in activelogins.groups, so renaming it
	 * breaks them.
	 */
	public JSONObject toJSON()
	{
		JSONObject lvJSON = new JSONObject();
		lvJSON.put("id", id);
		lvJSON.put("name", name);
		return lvJSON;
	}
}
