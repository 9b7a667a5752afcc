/*
 * Holds a Facebook attachment's id, name, URL and MIME type, set once in the constructor, and
 * turns them into JSON for output.
 */
package org.renbelio.im;

import org.json.JSONObject;

public class FacebookAttachment {

	private String id;
	private String name;
	private String url;
	private String mime_type;
	
	
	public FacebookAttachment(String pId, String pName,String pUrl,String pMimeType) {
		
		id = pId;
		name = pName;
		url = pUrl;
		mime_type = pMimeType;
	}
	
	/**
	 * Returns the object even if a put throws, in which case it may hold only the keys set before
	 * the failure.
	 */
	public  JSONObject toJSON() {
		
		JSONObject lvJSON = new JSONObject();
		try {
			
			lvJSON.put("id", id);
			lvJSON.put("name",name);
			lvJSON.put("url", url);
			lvJSON.put("mime_type", mime_type);
			
			return lvJSON;	
			
			
		} catch (Exception e) {
			
		}
		
		return lvJSON;
		
		
	}
	
	
	public String getName() {
		return name;
	}
	public String getUrl() {
		return url;
	}
	public String getMime_type() {
		return mime_type;
	}
	
	
}
