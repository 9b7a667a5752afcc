/*
 * Collects an id and an ordered list of key/value/colour entries, and serializes them to JSON as
 * {id, keyvalues:[...]}, keeping the entries in insertion order.
 */
package org.renbelio.im;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WallboardData {
	private String id;
	private List<WallboardKeyValue> listOfKeyValues = null;
			
	public WallboardData () {
		
		listOfKeyValues = new LinkedList<WallboardKeyValue> ();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public void addKeyValue (String pKey, String pValue, int pColor) {
		
		// An entry with a null key or a null value is dropped without notice. Duplicate keys are
		// kept as separate entries.
		if (pKey == null || pValue == null) {
			return;
		}
		
		WallboardKeyValue lvKeyValue = new WallboardKeyValue ();
		lvKeyValue.setKey (pKey);
		lvKeyValue.setValue (pValue);
		lvKeyValue.setColor (pColor);
		
		listOfKeyValues.add (lvKeyValue);
	}
	
	public JSONObject toJSON () {
		try {
			JSONObject lvJSON = new JSONObject ();
			lvJSON.put ("id", getId ());
			
			JSONArray lvKeyValues = new JSONArray ();
			
			for (WallboardKeyValue iItem: listOfKeyValues) {
				lvKeyValues.put (iItem.toJSON ());
			}
			lvJSON.put ("keyvalues", lvKeyValues);
			
			return lvJSON;
		}
		catch (Exception e) {
			// Any failure returns null rather than a partial object, so callers must check for
			// null.
			return null;
		}
	}
}
