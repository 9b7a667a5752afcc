package org.renbelio.im;

import org.json.JSONObject;

/**
 * A manual issue cluster (clusters row); its id is what socialitemstags.manualissue holds.
 */
public class Cluster
{
	private long	id;
	private String	name;

	public void setId(long id)
	{
		this.id = id;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Returns null if building the JSON fails.
	 */
	public JSONObject toJSON()
	{
		try
		{
			JSONObject lvJSON = new JSONObject();
			lvJSON.put("id", id);
			// A null name leaves the "name" key out, as org.json drops null values.
			lvJSON.put("name", name);
			return lvJSON;
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
