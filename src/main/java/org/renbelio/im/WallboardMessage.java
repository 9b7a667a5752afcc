package org.renbelio.im;

import org.json.JSONObject;

/**
 * One usersMessages row shown on an agent's wallboard.
 */
public class WallboardMessage
{
	private String	id;
	private String	msg;
	/**
	 * Sent as 0 when never set.
	 */
	private long	creationTime;

	public void setId(String id)
	{
		this.id = id;
	}

	public void setMsg(String msg)
	{
		this.msg = msg;
	}

	public void setCreationTime(long creationTime)
	{
		this.creationTime = creationTime;
	}

	/**
	 * Returns null if building the JSON fails.
	 */
	public JSONObject toJSON()
	{
		try
		{
			JSONObject lvJSON = new JSONObject();
			// A null id or msg leaves that key out of the JSON instead of writing null.
			lvJSON.put("id", id);
			lvJSON.put("msg", msg);
			lvJSON.put("creationTime", creationTime);
			return lvJSON;
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
