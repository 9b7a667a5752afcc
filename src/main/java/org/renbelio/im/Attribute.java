/*
 * Holds one named attribute of a tenant profile and its values. Values are added one at a time
 * through addValue, and toJSON writes the attribute out as its id, its name and a values array
 * built from each value's own toJSON.
 */
package org.renbelio.im;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Attribute 
{
private String id;
private Long tenantId;
private Long profileId;
private String name;
private List<AttributeValue> listofValues;

public Attribute (String id, Long tenantId,Long profileId, String name )
{
	this.id = id;
	this.tenantId = tenantId;
	this.profileId = profileId;;
	this.name = name;
	this.listofValues = new LinkedList<AttributeValue>();
}
	
	public String getId() {
	return id;
}

public Long getProfileId() {
	return profileId;
}

	/**
	 * Returns null instead of throwing if building the JSON fails.
	 */
	public JSONObject toJSON() 
	{
		try
		{
			JSONObject jsonobj = new JSONObject();
			jsonobj.put("id", id);
			jsonobj.put("name", name); 
			JSONArray lvValues = new JSONArray();
			for (AttributeValue lvValue: listofValues)
			{
				lvValues.put(lvValue.toJSON());
			}
			jsonobj.put("values", lvValues); 
			return jsonobj;
		}
		catch (Exception e)
		{
			return null;
		}
		
	}

public void addValue (AttributeValue value)
{
	// Null values are ignored, so the list never holds null entries.
	if (value == null || this.listofValues==null)
		return;

	this.listofValues.add(value);
	
}

}
