/*
 * Holds one direct message's fields, set by the constructor and read through getters or directly
 * by same-package code, since the fields are package-private. toJSON copies every field into a
 * JSON object under a key spelled like the field.
 */
package org.renbelio.im;

import org.json.JSONObject;

public class DirectMessageInfo {
    String id;
    String conversationId;
    String fromAddress;
    String toAddress;
    Long creationDate;
    String subject;
    String body;
    int type;
    int isRead;
    Long profileId;
    
    public DirectMessageInfo(String id, String conversationId, String fromAddress, String toAddress, Long creationDate,
            String subject, String body, int  type, int isRead, Long profileId)
    {
        this.id = id;
        this.conversationId = conversationId;
        this.fromAddress  = fromAddress;
        this.toAddress = toAddress;
        this.creationDate = creationDate;
        this.subject = subject;
        this.body = body;
        this.type = type;
        this.isRead = isRead;
        this.profileId = profileId;
    }
    
    /**
     * With org.json, putting a null value removes the key, so null fields such as a missing
     * subject are absent from the result instead of being written as null. Any exception makes the
     * method return null, so callers must check for null.
     */
    public JSONObject toJSON()
    {
        try {
            JSONObject lvJSON = new JSONObject();
            lvJSON.put("id", this.id);
            lvJSON.put("conversationId", this.conversationId);
            lvJSON.put("fromAddress", this.fromAddress);
            lvJSON.put("toAddress", this.toAddress);
            lvJSON.put("creationDate", this.creationDate);
            lvJSON.put("subject", this.subject);
            lvJSON.put("body", this.body);
            lvJSON.put("type", this.type);
            lvJSON.put("isRead", this.isRead);
            lvJSON.put("profileId", this.profileId);
            return lvJSON;
        }
        catch (Exception e )
        {
            return null;
        }
    }

    public String getId() {
        return id;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public String getToAddress() {
        return toAddress;
    }

    public Long getCreationDate() {
        return creationDate;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    public int getType() {
        return type;
    }

    public int getIsRead() {
        return isRead;
    }

    public Long getProfileId() {
        return profileId;
    }
    
    
    
    
}
