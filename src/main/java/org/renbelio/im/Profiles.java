/*
 * Reads a tenant's profile data from a MySQL database through ODBCAccess, and each method runs its
 * queries on its own read connection. Every method keeps the same order: load the JDBC driver
 * class, get a connection from TenantAccessManager, prepare the statement, bind parameters by
 * 1-based index, select, read rows, then disconnect in a finally block. getProfiles builds Profile
 * objects, calls getProfileAssists for each row and merges attributes from Tenants.getAttributes.
 * Failures are logged and turned into a fallback value rather than thrown: null, an empty or
 * partial collection, or a default key, depending on the method.
 */
package org.renbelio.im;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class Profiles {

/**
 * Returns SMTP send settings from the first live mail account of the profile. It returns null when
 * no row matches, when the driver or connection is missing, or on any exception, so callers cannot
 * tell these cases apart. tenantId and profileId must be non-null, because both are turned into
 * strings for the log before anything else runs.
 */
public static MailAccountSendData loadAccountsSendData(Long tenantId, Long profileId) {
    MailAccountSendData lvInfo=null;
    ResultSet r = null;
    
    LoggerI log = Log5jImp.getInstance();
    log.debug ("Profile::loadAccountsSendData tenantId [%s] profileId[%s]",tenantId.toString(), profileId.toString());
    
    try {
        Class.forName("com.mysql.jdbc.Driver");
    }
    catch (java.lang.ClassNotFoundException e) {
            log.exception(e,"Profile::loadAccountsSendData - EXCEPTION drive name");
            return (null);
    }
    
    ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);
    if (odbcAccess == null) return null;
	
    // select
    try {
    	String lvQuery2 = "SELECT id,smtpHost,smtpPort,smtpusername,smtppassword,replyEmailAddress FROM mailaccounts WHERE tenantId = ?  AND profileId = ? AND deletionTime = 0";
    	
    	odbcAccess.CreatePrepareStatement(lvQuery2);
    	odbcAccess.SetField(1,tenantId);
    	odbcAccess.SetField(2,profileId);
    	r = odbcAccess.Select();
    
        // Only the first row is used if several accounts match.
        if (r.next()) {
            lvInfo = new MailAccountSendData(
            		r.getString("id"),
            		r.getString("smtpHost"),
            		r.getInt("smtpPort"),
            		r.getString("smtpusername"),
            		r.getString("smtppassword"),
            		r.getString("replyEmailAddress")
            		);
        }
    }
    catch (Exception e) {
            log.exception(e,"Profile::loadAccountsSendData  - EXCEPTION select");
            return null;
    }
    finally {
        if (odbcAccess != null) odbcAccess.Disconnect();
    }
    return lvInfo;
	
}
/**
 * Returns one JSON object per live profile of the tenant. On a driver, connection or query failure
 * it returns whatever the array holds at that point, which is empty if the failure comes before
 * any row is read.
 */
public static JSONArray getProfiles(String pUsername, Long tenantId) {
    
    ResultSet r = null;
    
    LoggerI log = Log5jImp.getInstance();
    log.debug("Agent[%s]:  getProfiles",pUsername);
    
    JSONArray lvJsonArray = new JSONArray();
    
    try {
        Class.forName("com.mysql.jdbc.Driver");
    }
    catch (java.lang.ClassNotFoundException e) {
            log.exception(e,"Agent[%s]:  getProfiles - EXCEPTION drive name",pUsername);
            return (lvJsonArray);
    }
    
    ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);
    if (odbcAccess == null) return lvJsonArray;
    
    // Loaded before the query, once per call, and keyed by profile id, then by attribute name; a
    // null map just means no attributes are attached.
    Map<Long,Map<String,Attribute>> lvMapOfAttribute = Tenants.getAttributes(tenantId);
    // select
    try {
        // Both joins are left joins, so a profile with no chat profile or no live mail account
        // still appears, with NULL in those columns. A profile with several live mail accounts
        // comes back once per account.
        String lvQuery2 = 
                " SELECT profiles.id,name,customSource,customIcon,avatarUrl,chatprofiles.welcomeMessage,chatprofiles.terminateMessage, outEmail,outTwitter,outFacebook,twitterAccessToken,fbFanPageAccessToken, mailaccounts.enableEmail FROM profiles "+
                "	left JOIN chatprofiles on chatprofiles.id = profiles.id "+
                " left JOIN mailaccounts on mailaccounts.profileId = profiles.id AND mailaccounts.deletionTime = 0 "+
                "  WHERE profiles.tenantId = ? AND profiles.deletionTime = 0 ";
        log.debug("Agent[%s]:  getProfiles query [%s] ",pUsername, lvQuery2);
        
        odbcAccess.CreatePrepareStatement(lvQuery2);
        odbcAccess.SetField(1,tenantId);
        r = odbcAccess.Select();
        
        int   outEmail = 0;
        int   outTwitter = 0;
        int   outFacebook = 0;
        
        while(r.next()) {
            // A failure on one row is logged and that profile is skipped; the loop goes on with
            // the next row.
            try {
            
                Profile lvProfile = new Profile();
                lvProfile.setId(r.getLong("id"));
                lvProfile.setName(r.getString("name"));
                lvProfile.setCustomSource(r.getString("customSource"));
                lvProfile.setCustomIcon(r.getString("customIcon"));
                // Opens a second connection for each row while this method's own connection is
                // still open.
                lvProfile.setListOfAssitance(getProfileAssists(tenantId, pUsername,lvProfile.getId()));
                lvProfile.setAvatarURL(r.getString("avatarUrl"));
                lvProfile.setChatWelcomeMessage(r.getString("welcomeMessage"));
                lvProfile.setChatTerminateMessage(r.getString("terminateMessage"));
                
                outEmail = r.getInt("outEmail");
                outTwitter = r.getInt("outTwitter");
                outFacebook = r.getInt("outFacebook");
                
                log.debug("Agent[%s]:  getProfile name [%s] outEmail[%d] enableEmail [%d]",pUsername, 
                        lvProfile.getName(),outEmail,r.getInt("enableEmail"));
                // getInt reads a NULL enableEmail, as when no mail account joined, as 0, so email
                // is on only when both flags are 1. For example, outEmail 1 with no account gives
                // 0.
                if (outEmail ==1 && r.getInt("enableEmail") == 1)
                    lvProfile.setOutEmail(1);
                else
                    lvProfile.setOutEmail(0);
                
                // A NULL token (no matching row) counts as unset, as does a token of 5
                // characters or fewer.
                if (outTwitter == 1 && r.getString("twitterAccessToken") != null && r.getString("twitterAccessToken").length()>5)
                    lvProfile.setOutTwitter(1);
                else
                    lvProfile.setOutTwitter(0);
                
                if (outFacebook == 1 && r.getString("fbFanPageAccessToken") != null && r.getString("fbFanPageAccessToken").length()>5)
                    lvProfile.setOutFacebook(1);
                else
                    lvProfile.setOutFacebook(0);
                
                // Copies this profile's attributes in the map's iteration order; a profile with no
                // entry gets an empty attributes array.
                if (lvMapOfAttribute != null) {
                    Map<String,Attribute> lvMapOfAttributes = lvMapOfAttribute.get(lvProfile.getId());
                    if (lvMapOfAttributes != null) {
                        for (Map.Entry<String,Attribute> lvAttribute : lvMapOfAttributes.entrySet()) {
                            lvProfile.addAttribute(lvAttribute.getValue());
                        }
                    }
                }
                lvJsonArray.put(lvProfile.toJSON());
            }
            catch (Exception e) {
                log.exception(e,"Agent[%s]:  getProfiles - EXCEPTION in for loop",pUsername);
            }
        }
    
        log.debug("Agent[%s]:  getProfiles got issues ",pUsername);
        return (lvJsonArray);
    }
    catch (SQLException e) {
            log.exception(e,"Agent[%s]:  getProfiles - EXCEPTION select",pUsername);
            return lvJsonArray;
    }
    finally {
        if (odbcAccess != null) odbcAccess.Disconnect();
    }
}
/**
 * Returns the assist ids linked to profileId in result order, matching rows on profileId alone. An
 * empty list means either no rows or a failed driver or connection. An SQLException while reading
 * returns the ids read up to that point.
 */
public static List<Long> getProfileAssists(Long tenantId,  String pUsername,Long profileId) {
    ResultSet r = null;
    
    LoggerI log = Log5jImp.getInstance();
    log.debug("Agent[%s]:  getProfileAssists",pUsername);
    
    List<Long> lvList = new LinkedList<Long>();
    
    try {
        Class.forName("com.mysql.jdbc.Driver");
    }
    catch (java.lang.ClassNotFoundException e) {
            log.exception(e,"Agent[%s]:  getProfileAssists - EXCEPTION drive name",pUsername);
            return (lvList);
    }
    
    ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);
    if (odbcAccess == null) return lvList;
   
    String lvQuery2 = "SELECT assistId FROM profileuserassist WHERE profileId = ?";
    log.debug("Agent[%s]:  getProfileAssists query [%s] ",pUsername, lvQuery2);
    
    odbcAccess.CreatePrepareStatement(lvQuery2);
    odbcAccess.SetField(1,profileId);
    r = odbcAccess.Select();
    
    try {
    
        while(r.next()) {
            Long assistId = r.getLong("assistId");
            lvList.add(assistId);
        }
    
        log.debug("Agent[%s]:  getProfileAssists got issues ",pUsername);
    }
    catch (SQLException e) {
            log.exception(e,"Agent[%s]:  getProfileAssists - EXCEPTION select",pUsername);
            return lvList;
    }
    finally {
        if (odbcAccess != null) odbcAccess.Disconnect();
    }
    return (lvList);
}
/**
 * Returns the stored key for profileId, or the default set below when the driver, connection or
 * query fails or no row matches. A row whose key column is NULL yields null, because getString
 * returns null for SQL NULL.
 */
public static String getProfileMBlastKey(Long tenantId,  String pUsername,Long profileId) {
    ResultSet r = null;
    
    LoggerI log = Log5jImp.getInstance();
    log.debug("Agent[%s]:  getProfileMBlastKey",pUsername);
    
    String lvResult = "";
    
    // default key, used when the profile has none stored
    lvResult = "YOUR_MBLAST_KEY";
    try {
        Class.forName("com.mysql.jdbc.Driver");
    }
    catch (java.lang.ClassNotFoundException e) {
            log.exception(e,"Agent[%s]:  getProfileMBlastKey - EXCEPTION drive name",pUsername);
            return (lvResult);
    }
    
    ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
    if (odbcAccess == null) return lvResult;
   
    // select
    try {
        String lvQuery2 = "SELECT mblastkey FROM profiles WHERE id = ?";
        log.debug("Agent[%s]:  getProfileMBlastKey query [%s] ",pUsername, lvQuery2);
        
        odbcAccess.CreatePrepareStatement(lvQuery2);
        odbcAccess.SetField(1,profileId);
        r = odbcAccess.Select();
        
        if(r.next()) {
            lvResult= r.getString("mblastkey");
        }
    
    
    }
    catch (SQLException e) {
            log.exception(e,"Agent[%s]:  getProfileAssists - EXCEPTION select",pUsername);
            return lvResult;
    }
    finally {
        if (odbcAccess != null) odbcAccess.Disconnect();
    }
    return (lvResult);
}
/**
 * Looks up the id of the tenant's live profile with this exact name and returns the first match,
 * or null for no match or any failure.
 */
public static Long getProfileId(Long tenantId,String profileName) {
       
    LoggerI log = Log5jImp.getInstance();
    log.debug("Profile[%s]:  getProfileId",profileName);
    
            
    try {
        Class.forName("com.mysql.jdbc.Driver");
    }
    catch (java.lang.ClassNotFoundException e) {
            log.exception(e,"Profile[%s]:  getProfileId - EXCEPTION drive name",profileName);
            return (null);
    }
    
    // The connection is requested with -1L, not tenantId; tenantId only filters the rows in the
    // query.
    ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(-1L,TenantAccessManager.READ_CONNECTION);
    if (odbcAccess == null) return null;
   
    try {
        odbcAccess.CreatePrepareStatement("SELECT id from profiles WHERE tenantId = ? AND name = ? AND deletionTime = 0");
        odbcAccess.SetField(1,tenantId);
        odbcAccess.SetField(2,profileName);
        ResultSet r = odbcAccess.Select();
        if (r.next()) {
            return r.getLong("id");
        }
        else return null;
    }
    catch (Exception e) {
        log.exception(e,"Profile[%s]:  getProfileId - EXCEPTION select",profileName);
        return null;
    }
    finally {
        if (odbcAccess != null) odbcAccess.Disconnect();
    }
}
}
