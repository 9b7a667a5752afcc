/*
 * Accumulates one agent's activity counters, split into social, chat and email channels by a
 * numeric media type, and renders them as JSON with averages. Media types below 1000 go to the
 * social fields, 1000 and 1010 to the chat fields, 2000 to the email fields, and any other value
 * is ignored by every add, check and set method. Callers feed events through addOutreached,
 * addHandleTime, addProgressTime, checkMaxHandleTime and setAssigned. The toJSON methods then read
 * those shared totals, so output reflects whatever has been added up to that moment. Instances
 * sort by name.
 */
package org.renbelio.im;

import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import org.json.JSONObject;

/**
 * Ordering is by name, ignoring case, so name must be set on both objects before sorting or
 * compareTo throws NullPointerException.
 */
public class SupervisorTotals implements Comparable<SupervisorTotals>
{
    long groupId;
    Long userId;
    String name;
    String URLimage;
    String email;
    /**
     * Stays at 5 unless setRole is called.
     */
    int role=5;
    long five9UserId = 0;
    int statusId;
    
    // Social cases
    int outreached = 0;
    /**
     * These counts are the divisors for every average in the JSON output, so they must be
     * incremented once per handled item.
     */
    int chatOutreached=0, emailOutreached=0;
    int assigned = 0;
    int chatAssigned=0, emailAssigned=0;
    
    // Total handle time, progress time included
    long totalHandleTime = 0;
    /**
     * Handle time includes progress time, which is why resolution time is computed as handle minus
     * progress.
     */
    long chatTotalHandleTime=0, emailTotalHandleTime=0;
    long maxHandleTime=0, chatMaxHandleTime=0, emailMaxHandleTime=0;
    long totalProgressTime = 0;
    long chatTotalProgressTime=0, emailTotalProgressTime=0;
    
    // Video
    long videoEnabled=0;
    long onVideo=0;

    /**
     * The Long is unboxed into a primitive field, so a null argument throws NullPointerException.
     */
    public SupervisorTotals(Long groupId) {
        this.groupId = groupId;
    }

    public long getFive9UserId() {
        return five9UserId;
    }

    public void setFive9UserId(long five9UserId) {
        this.five9UserId = five9UserId;
    }

    // Media types below 1000 are social, 1000 and 1010 are chat, 2000 is email
    public void addProgressTime(int mediatype, long progressTime) {
        // Any other media type, such as 1500 or 3000, is dropped without error.
        if (mediatype < 1000)
            totalProgressTime += progressTime;
        else if (mediatype == 1000 || mediatype == 1010)
            chatTotalProgressTime += progressTime;
        else if (mediatype == 2000)
            emailTotalProgressTime += progressTime;
    }
    
    /**
     * A null totalTime throws NullPointerException at toString in the log call, before any total
     * is changed.
     */
    public void addHandleTime(int mediatype, Long totalTime) {
        LoggerI log = Log5jImp.getInstance();
        // The logged total is always the chat total before this call's addition, whatever the
        // media type.
        Long lvTotalChat = chatTotalHandleTime;
        log.debug("SupervisorTotals:: mediatype[%d] totaltime[%s] user [%s] totalhandleTime[%s] ", 
                mediatype, totalTime.toString(), name, lvTotalChat.toString());
        if (mediatype < 1000)
            totalHandleTime += totalTime;
        else if (mediatype == 1000 || mediatype == 1010)
            chatTotalHandleTime += totalTime;
        else if (mediatype == 2000)
            emailTotalHandleTime += totalTime;
    }

    /**
     * Keeps a running maximum per channel; an equal value does not replace it. For example, chat
     * calls with 30, 50 and 40 leave chatMaxHandleTime at 50.
     */
    public void checkMaxHandleTime(int mediatype, long maxHandleTime) {
        if (mediatype < 1000)
        {
            if (maxHandleTime > this.maxHandleTime)
                this.maxHandleTime = maxHandleTime;
        }
        else if (mediatype == 1000 || mediatype == 1010)
        {
            if (maxHandleTime > chatMaxHandleTime)
                chatMaxHandleTime = maxHandleTime;
        }
        else if (mediatype == 2000)
        {
            if (maxHandleTime > emailMaxHandleTime)
                emailMaxHandleTime = maxHandleTime;
        }
    }

    
    /**
     * Averages use integer division and are 0 when nothing was outreached, which avoids division
     * by zero. With a handle total of 125, a progress total of 45 and 4 outreached, avgHandleTime
     * is 31, avgProgressTime is 11 and avgResolutionTime is (125 - 45) / 4 = 20.
     */
    public JSONObject toJSONEmailData() {
        try {
            JSONObject lvJSON = new JSONObject();
            lvJSON.put("outreached", emailOutreached);
            long lvAvgHandleTime = 0;
            if (emailOutreached > 0)
                lvAvgHandleTime = emailTotalHandleTime / emailOutreached;
            lvJSON.put("avgHandleTime", lvAvgHandleTime);
            lvJSON.put("maxHandleTime", emailMaxHandleTime);
            lvJSON.put("assigned", emailAssigned);
            long lvAvgPrgressTime = 0;
            if (emailOutreached > 0)
                    lvAvgPrgressTime = emailTotalProgressTime/ emailOutreached;
            lvJSON.put("avgProgressTime", lvAvgPrgressTime);
            long lvAvgResolutionTime = 0;
            if (emailOutreached > 0)
                lvAvgResolutionTime = (emailTotalHandleTime - emailTotalProgressTime)/ emailOutreached;
            // Resolution time is clamped to 0 when the progress total exceeds the handle total.
            if (lvAvgResolutionTime < 0)
                lvAvgResolutionTime = 0;
            lvJSON.put("avgResolutionTime", lvAvgResolutionTime); 
           return lvJSON;
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * Same calculation as the email version, over the chat fields fed by media types 1000 and
     * 1010.
     */
    public JSONObject toJSONChatData() {
        try {
            Long lvTotalChat = chatTotalHandleTime;
            JSONObject lvJSON = new JSONObject();
            lvJSON.put("outreached", chatOutreached);
            long lvAvgHandleTime = 0;
            if (chatOutreached > 0)
                lvAvgHandleTime = chatTotalHandleTime / chatOutreached;
            lvJSON.put("avgHandleTime", lvAvgHandleTime);
            lvJSON.put("maxHandleTime", chatMaxHandleTime);
            lvJSON.put("assigned", chatAssigned);
            long lvAvgPrgressTime = 0;
            if (chatOutreached > 0)
                    lvAvgPrgressTime = chatTotalProgressTime/ chatOutreached;
            lvJSON.put("avgProgressTime", lvAvgPrgressTime);
            long lvAvgResolutionTime = 0;
            if (chatOutreached > 0)
                lvAvgResolutionTime = (chatTotalHandleTime - chatTotalProgressTime)/ chatOutreached;
            if (lvAvgResolutionTime < 0)
                lvAvgResolutionTime = 0;
            lvJSON.put("avgResolutionTime", lvAvgResolutionTime); 
           return lvJSON;
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * Same calculation over the social fields fed by media types below 1000.
     */
    public JSONObject toJSONSocialData() {
        try {
            JSONObject lvJSON = new JSONObject();
            lvJSON.put("outreached", outreached);
            long lvAvgHandleTime = 0;
            if (outreached > 0)
                lvAvgHandleTime = totalHandleTime / outreached;
            lvJSON.put("avgHandleTime", lvAvgHandleTime);
            lvJSON.put("maxHandleTime", maxHandleTime);
            lvJSON.put("assigned", assigned);
            long lvAvgPrgressTime = 0;
            if (outreached > 0)
                    lvAvgPrgressTime = totalProgressTime/ outreached;
            lvJSON.put("avgProgressTime", lvAvgPrgressTime);
            long lvAvgResolutionTime = 0;
            if (outreached > 0)
                lvAvgResolutionTime = (totalHandleTime - totalProgressTime)/ outreached;
            if (lvAvgResolutionTime < 0)
                lvAvgResolutionTime = 0;
            lvJSON.put("avgResolutionTime", lvAvgResolutionTime); 
           return lvJSON;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Nests the three channel objects under their own keys. org.json drops a key whose value is
     * null, so a failed channel object or an unset userId, name or email simply leaves that key
     * out.
     */
    public JSONObject toJSON() {
        try {
           JSONObject lvJSON = new JSONObject();
           lvJSON.put("groupId", groupId);
           lvJSON.put("userId", userId);
           lvJSON.put("name", name);
           lvJSON.put("URLimage", URLimage);
           lvJSON.put("email", email);
           lvJSON.put("role", role);    
           lvJSON.put("five9UserId", five9UserId);    
           lvJSON.put("statusId", statusId);
           
           lvJSON.put("socialTotals", toJSONSocialData());
           lvJSON.put("chatTotals", toJSONChatData());
           lvJSON.put("emailTotals", toJSONEmailData());
           lvJSON.put("videoEnabled", videoEnabled);
           lvJSON.put("onVideo", onVideo);
           return lvJSON;
        } catch (Exception e) {
            return null;
        }

    }
    /**
     * Flat layout with only the social figures at top level and no chat, email or video data,
     * using the same average and clamping rules as toJSONSocialData.
     */
    public JSONObject toJSONOLD() {
        try {
           JSONObject lvJSON = new JSONObject();
           lvJSON.put("groupId", groupId);
           lvJSON.put("userId", userId);
           lvJSON.put("name", name);
           lvJSON.put("URLimage", URLimage);
           lvJSON.put("email", email);
           lvJSON.put("role", role);    
           lvJSON.put("five9UserId", five9UserId);    
           lvJSON.put("statusId", statusId);
           lvJSON.put("outreached", outreached);
           long lvAvgHandleTime = 0;
           if (outreached > 0)
               lvAvgHandleTime = totalHandleTime / outreached;
           lvJSON.put("avgHandleTime", lvAvgHandleTime);
           lvJSON.put("maxHandleTime", maxHandleTime);
           lvJSON.put("assigned", assigned);
           long lvAvgPrgressTime = 0;
           if (outreached > 0)
                   lvAvgPrgressTime = totalProgressTime/ outreached;
           lvJSON.put("avgProgressTime", lvAvgPrgressTime);
           long lvAvgResolutionTime = 0;
           if (outreached > 0)
                   lvAvgResolutionTime = (totalHandleTime - totalProgressTime)/ outreached;
           if (lvAvgResolutionTime < 0)
               lvAvgResolutionTime = 0;
           lvJSON.put("avgResolutionTime", lvAvgResolutionTime);            
           return lvJSON;
        } catch (Exception e) {
            return null;
        }

    }
    public void setRole(int role) {
        this.role = role;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setURLimage(String URLimage) {
        this.URLimage = URLimage;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Adds one per call, unlike setAssigned, which replaces the value.
     */
    public void addOutreached(int mediatype) {
        if (mediatype < 1000)
            outreached++;
        else if (mediatype == 1000 || mediatype == 1010)
            chatOutreached++;
        else if (mediatype == 2000)
            emailOutreached++;
    }

    /**
     * Overwrites the channel's assigned count with the given value instead of adding to it.
     */
    public void setAssigned(int mediatype, int assigned) {
        if (mediatype < 1000)
            this.assigned = assigned;
        else if (mediatype == 1000 || mediatype == 1010)
            chatAssigned = assigned;
        else if (mediatype == 2000)
            emailAssigned = assigned;
    }

    public long getVideoEnabled() {
        return videoEnabled;
    }

    public void setVideoEnabled(long videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public long getOnVideo() {
        return onVideo;
    }

    public void setOnVideo(long onVideo) {
        this.onVideo = onVideo;
    }

    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }

    public int compareTo(SupervisorTotals totals) {
        return (this.name.compareToIgnoreCase(totals.name));
    }
}
