/*
 * Carries one container row (profile id, container id, name and unique id) and renders it as a
 * JSON object with keys profileId, containerUniqueId, containerId and name.
 * TelligentDynamicProfiles builds one per database row and stores only this JSON form.
 */
package org.renbelio.im;

import org.json.JSONObject;

public class TelligentContainers
{
    Long profileId;
    String containerId;
    String name;
    String containerUniqueId;
  
    /**
     * Values are stored as given, with no null checks.
     */
    public TelligentContainers(Long profileId, String containerId, String name, String containerUniqueId)
    {
        this.profileId = profileId;
        this.containerId = containerId;
        this.name = name;
        this.containerUniqueId = containerUniqueId;
    }
    
    public JSONObject toJSON()
    {
        try 
        {
            JSONObject lvJSON = new JSONObject();
            lvJSON.put("profileId", profileId);
            lvJSON.put("containerUniqueId", containerUniqueId);
            lvJSON.put("containerId", containerId);
            lvJSON.put("name",name);
            return (lvJSON); 
        }
        catch (Exception e)
        {
            // Returns null on any failure, and that null is then added to the caller's per-tenant
            // array.
            return(null);
        }          
    }
    
    public Long getProfileId() {
        return profileId;
    }
    
    public String getContainerId() {
        return containerId;
    }

    public String getName() {
        return name;
    }

    public String getContainerUniqueId() {
        return containerUniqueId;
    }

}
