/*
 * A key/value pair that is read from and written to JSON, with a check for whether the key names a
 * title or a subject.
 */
package org.renbelio.im;

import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomField {
	String key;
	String value;

	public CustomField(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
	
	
	/**
	 * Returns null if building the object throws.
	 */
	public JSONObject toJSON(){
		
		try{
			JSONObject customFieldJSON = new JSONObject();

			customFieldJSON.put("key", getKey());
			customFieldJSON.put("value", getValue());
			
			return customFieldJSON;
		}catch(Exception e){
			
		}
		
		return null;
	}

	/**
	 * A case-insensitive substring test, so "Ticket Subject" and "subtitle" both count.
	 */
	boolean isTitleField(){
		if(key==null)
			return false;
		
		if(key.toLowerCase().contains("title"))
			return true;
		
		if(key.toLowerCase().contains("subject"))
			return true;
		
		return false;
	}
	
	/**
	 * Null input gives null. The list keeps array order; if any entry lacks a string key or value,
	 * the exception is logged and null is returned instead of a partial list.
	 */
	public static List<CustomField> parseFields(JSONArray customFieldsJSON){
		if(customFieldsJSON==null)
			return null;

		LoggerI log = Log5jImp.getInstance();

		try{
			int len = customFieldsJSON.length();

			List<CustomField> lvListOfCustomFields = new LinkedList<CustomField>();
			for(int i=0;i<len;i++){
				String lvKey = customFieldsJSON.getJSONObject(i).getString("key");
				String lvValue = customFieldsJSON.getJSONObject(i).getString("value");
				CustomField customField = new CustomField(lvKey, lvValue);
				lvListOfCustomFields.add(customField);
			}
			return lvListOfCustomFields;
		}catch(Exception e){
			log.exception(e, "CustomField::parseFields EXCEPTION");
		}

		return null;
	}
}
