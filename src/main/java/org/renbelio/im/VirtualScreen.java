/*
 * Holds one virtual screen (its id, display name and an ordered list of dashboards) and turns it
 * into a JSON object. Dashboards are added one at a time through addDashBoard, and toJSON writes
 * the list under "dashboards" only if at least one was added.
 */
package org.renbelio.im;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VirtualScreen {

	private String id;
	private String displayName;
	
	/**
	 * Stays null until the first addDashBoard call, so a screen with no dashboards has no
	 * "dashboards" key in its JSON.
	 */
	private List<VirtualScreenDashBoard> listOfDashBoardTemplates  = null;

	
	public JSONObject toJSON() {
		try {
			JSONObject lvJSON = new JSONObject();
			lvJSON.put("id", this.id);
			lvJSON.put("displayName", this.displayName);

			if (listOfDashBoardTemplates != null) {
				JSONArray lvJSONListOfDashBoards = new JSONArray();

				for (VirtualScreenDashBoard lvItem : listOfDashBoardTemplates) {
					lvJSONListOfDashBoards .put(lvItem.toJSON());
				}

				lvJSON.put("dashboards", lvJSONListOfDashBoards);
			}
			return lvJSON;
		} catch (Exception e) {
			return null;
		}

	}
	public void addDashBoard(VirtualScreenDashBoard pDashBoard)
	{
		if (this.listOfDashBoardTemplates == null)
		{
			this.listOfDashBoardTemplates = new LinkedList<VirtualScreenDashBoard>(); 
		}
		
		this.listOfDashBoardTemplates.add(pDashBoard);
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

}
