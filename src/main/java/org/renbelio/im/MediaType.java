/*
 * Describes one media type: its id, name, icon, URL, size limit and display settings. All are set
 * once in the constructor and exported by toJSON. The constructor turns null or the literal text
 * "null" (in any case) into a real null for the three display strings, so a stored "null" never
 * reaches the JSON as text.
 */
package org.renbelio.im;

import org.json.JSONObject;

public class MediaType {

	private int id;
	private String type;
	private String icon;
	private String url;
	private int maxSize;
	private int outbound;
	private String replyDisplay;
	private String messageDisplay;
	private int relationButton;
	private String relationDisplay;

	public MediaType(int id, String type, String icon, String url, int maxSize, int outbound, String replyDisplay, String messageDisplay, int relationButton, String relationDisplay) {
		this.id = id;
		this.type = type;
		this.icon = icon;
		this.url = url;
		this.maxSize = maxSize;
		this.outbound = outbound;
		this.relationButton = relationButton;
		this.replyDisplay = null;
		this.messageDisplay = null;
		
		// relationDisplay is not nulled first like the other two, but as an unassigned field it
		// already defaults to null, so all three behave alike.
		if( relationDisplay != null && !relationDisplay.equalsIgnoreCase("null") )
		{
			this.relationDisplay = relationDisplay;
		}
		
		if( replyDisplay != null && !replyDisplay.equalsIgnoreCase("null") )
		{
			this.replyDisplay = replyDisplay;
		}
		if( messageDisplay != null && !messageDisplay.equalsIgnoreCase("null") )
		{
			this.messageDisplay = messageDisplay;
		}

	}

	public JSONObject toJSON() {
		try {
			JSONObject json = new JSONObject();
			json.put("id", id);
			json.put("type", type);
			json.put("icon", icon);
			json.put("url", url);
			// maxSize goes out under the key maxPostChar, not maxSize.
			json.put("maxPostChar", maxSize);
			json.put("outbound", outbound);
			// With org.json, putting a null value drops the key, so each display key appears only
			// when the constructor kept a real value.
			json.put("replyDisplay", replyDisplay);
			json.put("messageDisplay", messageDisplay);
			json.put("relationButton", relationButton);
			json.put("relationDisplay", relationDisplay);
			return json;
		} catch (Exception e) {
			return null;
		}
	}

	public int getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getIcon() {
		return icon;
	}

	public String getUrl() {
		return url;
	}
}
