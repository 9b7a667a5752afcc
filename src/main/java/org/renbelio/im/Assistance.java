package org.renbelio.im;

import org.json.JSONObject;

/**
 * One usersassistance row: a canned prompt (assist) and the reply suggested for it (response).
 */
public class Assistance
{
	/**
	 * Fields that are never set stay 0 or null.
	 */
	private long	id;
	private long	profileId;
	private long	tenantId;
	private String	assist;
	private String	response;

	public void setId(long id)
	{
		this.id = id;
	}

	public void setProfileId(long profileId)
	{
		this.profileId = profileId;
	}

	public void setTenantId(long tenantId)
	{
		this.tenantId = tenantId;
	}

	public void setAssist(String assist)
	{
		this.assist = assist;
	}

	public void setResponse(String response)
	{
		this.response = response;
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
			lvJSON.put("profileId", profileId);
			lvJSON.put("tenantId", tenantId);
			lvJSON.put("assist", assist);
			// org.json drops a key whose value is null, so a null assist or response leaves its
			// key out.
			lvJSON.put("response", response);
			return lvJSON;
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
