/*
 * Holds one agent status (id, name, display flag) and turns it into a JSON object with those three
 * keys, returning null if building the object fails.
 */
package org.renbelio.im;

import org.json.JSONObject;

public class Status
{
	Long	id;
	String	name;
	int		shouldDisplay;
	
	public Status(Long pId, String pName, int pShouldDisplay)
	{
		id = pId;
		name = pName;
		shouldDisplay = pShouldDisplay;
	}

	public Long getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public JSONObject toJSON()
	{
		try
		{
			JSONObject lvJSON = new JSONObject();
			lvJSON.put("id", id);
			lvJSON.put("name", name);
			lvJSON.put("shouldDisplay", shouldDisplay);
			return lvJSON;
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
