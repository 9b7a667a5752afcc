/*
 * Carries one profile's settings as Profiles.getProfiles loads them and renders them as a
 * JSONObject through toJSON. Setters fill the scalar fields, and addAttribute appends to an
 * ordered attribute list. The three out flags end up as 0 or 1 once getProfiles has combined the
 * profile's own flag with its mail account or access token.
 */
package org.renbelio.im;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Profile {
private Long id;
    private String name;
    private String customSource;
    private String customIcon;
    /**
     * Stays null until setListOfAssitance is called; toJSON then leaves out the assists key,
     * because org.json's put drops a key whose value is null.
     */
    private List<Long> listOfAssitance = null;
    private List<Attribute> listOfAttributes = new LinkedList<Attribute>();
    private String avatarURL;
    private String chatWelcomeMessage = null;
    private String chatTerminateMessage = null;
    
    /**
     * These default to 1 and are package-visible; Profiles.getProfiles sets each to 0 or 1 for
     * every profile it builds.
     */
    int               outTwitter = 1;
    int               outFacebook = 1;
    int               outEmail = 1;

    /**
     * A null attribute is ignored and duplicates are kept; insertion order becomes the order of
     * the attributes array in toJSON.
     */
    public void addAttribute (Attribute attribute) {
        if (attribute == null) {
            return;
        }
        listOfAttributes.add(attribute);
    }

    public String getChatWelcomeMessage() {
        return chatWelcomeMessage;
    }

    public void setChatWelcomeMessage(String chatWelcomeMessage) {
        this.chatWelcomeMessage = chatWelcomeMessage;
    }

    public String getChatTerminateMessage() {
        return chatTerminateMessage;
    }

    public void setChatTerminateMessage(String chatTerminateMessage) {
        this.chatTerminateMessage = chatTerminateMessage;
    }

    public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCustomSource(String customSource) {
        this.customSource = customSource;
    }

    public void setCustomIcon(String customIcon) {
        this.customIcon = customIcon;
    }

	public List<Long> getListOfAssitance() {
		return listOfAssitance;
	}

	public void setListOfAssitance(List<Long> listOfAssitance) {
		this.listOfAssitance = listOfAssitance;
	}

	public String getAvatarURL() {
		return avatarURL;
	}

	public void setAvatarURL(String avatarURL) {
		this.avatarURL = avatarURL;
	}

    /**
     * Builds a new object on each call: a null id, string or assist list produces no key at all,
     * while the int flags are always written. Any exception, including one thrown by an
     * Attribute's toJSON, makes the whole result null instead of a partial object.
     */
    public JSONObject toJSON() {
        try {
            JSONObject lvJSON = new JSONObject();
            lvJSON.put("id",id);
            lvJSON.put("name",name);
            lvJSON.put("assists",listOfAssitance);
           
            lvJSON.put("customSource",customSource);
            lvJSON.put("customIcon",customIcon);
            lvJSON.put("avatarURL",avatarURL);
            lvJSON.put("chatWelcomeMessage",chatWelcomeMessage);
            lvJSON.put("chatTerminateMessage",chatTerminateMessage);
            
            lvJSON.put("outTwitter",outTwitter);
            lvJSON.put("outFacebook",outFacebook);
            lvJSON.put("outEmail",outEmail);
            JSONArray lvAttributes = new JSONArray();
            
            for (Attribute lvAttribute: listOfAttributes) {
                lvAttributes.put(lvAttribute.toJSON());
            }
            lvJSON.put("attributes",lvAttributes);
            return lvJSON;
        }
        catch (Exception e) {
            return null;
        }
    }

    public void setOutTwitter(int outTwitter1) {
        outTwitter = outTwitter1;
    }

    public void setOutFacebook(int outFacebook1) {
        outFacebook = outFacebook1;
    }

    public void setOutEmail(int outEmail1) {
        outEmail = outEmail1;
    }
}
