/*
 * Mutable holder that is filled field by field through setters and read only through toJSON. No
 * getters exist, so the JSON keys below are the only way its values leave the object.
 */
package org.renbelio.im;

import org.json.JSONObject;

/**
 * An agent's note on an item (itemsnotes row); name is the writing user's "fname lname".
 */
public class Note
{
	private long	id;
	private String	socialItemId;
	private String	note;
	/**
	 * Both times are primitives: an unset one stays 0 and is still written to the JSON as 0.
	 */
	private long	creationTime;
	private long	modificationTime;
	private String	authorId;
	/**
	 * A Long, unlike id, so it can be left null.
	 */
	private Long	tenantId;
	private String	name;

	public void setId(long id)
	{
		this.id = id;
	}

	public void setSocialItemId(String socialItemId)
	{
		this.socialItemId = socialItemId;
	}

	public void setNote(String note)
	{
		this.note = note;
	}

	public void setCreationTime(long creationTime)
	{
		this.creationTime = creationTime;
	}

	public void setModificationTime(long modificationTime)
	{
		this.modificationTime = modificationTime;
	}

	public void setAuthorId(String authorId)
	{
		this.authorId = authorId;
	}

	public void setTenantId(Long tenantId)
	{
		this.tenantId = tenantId;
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
			lvJSON.put("socialItemId", socialItemId);
			lvJSON.put("note", note);
			lvJSON.put("creationTime", creationTime);
			lvJSON.put("modificationTime", modificationTime);
			lvJSON.put("authorId", authorId);
			// org.json's put with a null value removes the key, so an unset tenantId, or any unset
			// String field, is left out of the JSON instead of appearing as null.
			lvJSON.put("tenantId", tenantId);
			lvJSON.put("name", name);
			return lvJSON;
		}
		catch (Exception e)
		{
			// Callers get null rather than a partial object and must check for it.
			return null;
		}
	}
}
