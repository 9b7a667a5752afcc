/*
 * Holds one value of a profile attribute, with every field fixed at construction. It offers two
 * JSON views: toJSON gives the value's id and text for nesting inside an attribute's values array,
 * and toJSONId_Id gives the pair linking the attribute id to this value id.
 */
package org.renbelio.im;

import org.json.JSONObject;

public class AttributeValue 
{
	
private String 	id;
private String 	attributeId;
private Long 	tenantId;
private Long 	profileId;
private String 	attributeValue;

public AttributeValue (String id, String attributeId, Long tenantId, Long profileId,String attributeValue)
{
this.id = id;
this.attributeId = attributeId;
this.tenantId = tenantId;
this.profileId = profileId;
this.attributeValue = attributeValue;
}

public JSONObject toJSON() 
{
	try
	{
		JSONObject jsonobj = new JSONObject();
		jsonobj.put("id", id);
		jsonobj.put("attributeValue", attributeValue);
		
		return jsonobj;
	}
	catch (Exception e)
	{
		return null;
	}
}

/**
 * Keys are attributeId and valueId; like toJSON, it returns null rather than throwing if building
 * fails.
 */
public JSONObject toJSONId_Id() 
{
	try
	{
		JSONObject jsonobj = new JSONObject();
		jsonobj.put("attributeId", attributeId);
		jsonobj.put("valueId", id);
		return jsonobj;
	}
	catch (Exception e)
	{
		return null;
	}
}
public String getId() {
	return id;
}

public String getAttributeId() {
	return attributeId;
}

public Long getTenantId() {
	return tenantId;
}

public Long getProfileId() {
	return profileId;
}

public String getAttributeValue() {
	return attributeValue;
}

}
